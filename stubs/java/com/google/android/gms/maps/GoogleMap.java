// Stand-in for play-services-maps' GoogleMap: keeps the markers and lists each one's title and
// position as text in the map fragment's view. No map is drawn.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private TextView mView;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mRefresh);
        mMarkers.add(marker);
        refresh();
        return marker;
    }

    void setView(TextView view) {
        mView = view;
        refresh();
    }

    private void refresh() {
        if (mView == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (Marker marker : mMarkers) {
            builder.append(marker.getTitle()).append(": ")
                    .append(marker.getPosition().latitude).append(", ")
                    .append(marker.getPosition().longitude).append('\n');
        }
        mView.setText(builder.toString().trim());
    }
}
