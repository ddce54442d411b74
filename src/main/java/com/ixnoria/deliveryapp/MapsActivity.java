/*
 * Shows the live positions of a set of drivers on a map. onCreate reads the driver ids and display
 * names from the intent, then asks for the map asynchronously. When the map is ready, onMapReady
 * attaches one database listener per driver. Each update with a complete position goes to
 * showDriver, which creates that driver's marker on the first update and moves it afterwards.
 * onDestroy detaches the listeners, using the reference recorded for each one.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixnoria.deliveryapp.data.LocationMetaData;
import com.ixnoria.deliveryapp.data.LocationMetaDataMain;
import com.ixnoria.deliveryapp.services.CustomLocationService;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one marker per driver at the driver's live location, as CustomLocationService publishes
 * it, and moves it on each new fix. Drivers come from the extras AllDriversIds / AllDriversNames
 * (JSON arrays) or DriverID.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * A LinkedHashMap keeps the intent's order; it maps each id to its marker title, and a
     * repeated id keeps only the last name.
     */
    private Map<String, String> mDriverNames = new LinkedHashMap<>();
    /**
     * Keyed by driver id, so each driver gets at most one marker.
     */
    private Map<String, Marker> mMarkers = new HashMap<>();
    /**
     * Each listener is stored with the node it was added to, so onDestroy can remove it from that
     * node.
     */
    private Map<ValueEventListener, DatabaseReference> mListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intent = getIntent();
        try {
            if (intent.hasExtra("AllDriversIds")) {
                JSONArray ids = new JSONArray(intent.getStringExtra("AllDriversIds"));
                // A missing names extra parses as an empty array, so every driver is labelled with
                // its id.
                JSONArray names = new JSONArray(intent.hasExtra("AllDriversNames") ? intent.getStringExtra("AllDriversNames") : "[]");
                for (int index = 0; index < ids.length(); ++index) {
                    String id = ids.getString(index);
                    // Names are matched to ids by position; for example, ids ["7","9"] with names
                    // ["Driver A"] give 7→Driver A and 9→9.
                    String name = names.optString(index, "");
                    mDriverNames.put(id, name.isEmpty() ? id : name);
                }
            } else if (intent.hasExtra("DriverID")) {
                // The int extra defaults to 0 and becomes a string, because the database nodes are
                // keyed by string ids.
                String id = String.valueOf(intent.getIntExtra("DriverID", 0));
                mDriverNames.put(id, id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners added after onDestroy had run would never be removed.
        if (isFinishing()) {
            return;
        }
        mMap = googleMap;
        for (final String driverId : mDriverNames.keySet()) {
            // This is the same node CustomLocationService writes for that driver id.
            DatabaseReference reference = FirebaseDatabase.getInstance().getReference(CustomLocationService.DRIVER_LOCATIONS).child(driverId);
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LocationMetaDataMain locationMetaDataMain = dataSnapshot.getValue(LocationMetaDataMain.class);
                    if (locationMetaDataMain == null || locationMetaDataMain.locationMetaData == null) {
                        return;
                    }
                    LocationMetaData locationMetaData = locationMetaDataMain.locationMetaData;
                    // An incomplete record is ignored, and the marker stays at its last position.
                    if (locationMetaData.latitude == null || locationMetaData.longitude == null) {
                        return;
                    }
                    // driverId is captured per loop pass, so each listener updates its own driver.
                    showDriver(driverId, new LatLng(locationMetaData.latitude, locationMetaData.longitude));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            reference.addValueEventListener(listener);
            mListeners.put(listener, reference);
        }
    }

    /**
     * The marker title comes from mDriverNames, so the name is fixed when the marker is first
     * created.
     */
    private void showDriver(String driverId, LatLng position) {
        Marker marker = mMarkers.get(driverId);
        if (marker == null) {
            mMarkers.put(driverId, mMap.addMarker(new MarkerOptions().position(position).title(mDriverNames.get(driverId))));
        } else {
            marker.setPosition(position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches each listener from its own node, then empties the map.
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : mListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        mListeners.clear();
    }
}
