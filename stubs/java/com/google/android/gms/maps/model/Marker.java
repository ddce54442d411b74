// Stand-in for play-services-maps' Marker: one marker of the stand-in GoogleMap, which redraws its
// list when the marker moves or is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final List<Marker> mMarkers;
    private final Runnable mOnChange;
    private LatLng mPosition;
    private String mTitle;

    public Marker(MarkerOptions options, List<Marker> markers, Runnable onChange) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mMarkers = markers;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mMarkers.remove(this);
        mOnChange.run();
    }
}
