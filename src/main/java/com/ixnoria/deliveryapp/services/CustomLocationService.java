/*
 * Runs as a started service that tracks the driver's location. onStartCommand checks the location
 * permission and registers the service once for GPS and network updates. Each fix goes through
 * onLocationChanged, which adds to the covered distance stored in PreferenceData while Manager
 * marks an order as started. It then refreshes Manager.driverCoveredKM, broadcasts the fix and
 * overwrites the driver's database node. onDestroy unregisters the updates and clears the static
 * instance. Both the covered distance and the KM text survive the service, through the shared
 * preferences and the Manager singleton.
 */
package com.ixnoria.deliveryapp.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.database.FirebaseDatabase;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.LocationMetaData;
import com.ixnoria.deliveryapp.data.LocationMetaDataMain;
import com.ixnoria.deliveryapp.data.PreferenceData;
import com.ixnoria.deliveryapp.utils.location.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tracks the driver's location from the GPS and network providers. Each fix is broadcast locally
 * as LOCATION_CHANGED_ACTION, added to the covered distance while an order is started, and
 * published to the database under DRIVER_LOCATIONS/driver id for the tracking map.
 */
public class CustomLocationService extends Service implements LocationListener {

    /**
     * MapsActivity reads from this node name too.
     */
    public static final String DRIVER_LOCATIONS = "DriverLocations";

    /**
     * Set in onCreate and cleared in onDestroy, so isInstanceCreated tells whether a service
     * instance is alive.
     */
    private static CustomLocationService sInstance = null;

    private LocationManager mLocationManager;
    /**
     * Stops a repeated startService call from registering the listener again.
     */
    private boolean mIsRequestingUpdates = false;
    /**
     * Null means the next fix starts a new segment and adds no distance.
     */
    private Location mPreviousLocation = null;

    public static boolean isInstanceCreated() {
        return sInstance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops only when both fine and coarse location are denied; START_NOT_STICKY
        // keeps the system from restarting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission stop, so HomeActivity starts the service again once granted
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!mIsRequestingUpdates && mLocationManager != null) {
            // A 0 ms and 0 m minimum asks for every fix; a provider that fails is skipped, and the
            // flag is set when at least one provider registers.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                    mIsRequestingUpdates = true;
                } catch (IllegalArgumentException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            // removeUpdates unregisters this listener from every provider it was added to.
            mLocationManager.removeUpdates(this);
        }
        sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Manager manager = Manager.getInstance();
        PreferenceData preferenceData = manager.getPreferenceData();
        String driverId = preferenceData.getUserID();
        if (manager.mIsAlreadyOrderStarted) {
            // The stored distance belongs to one driver id, so a different logged-in user starts
            // again from 0.
            if (!driverId.equals(preferenceData.getDriverIDForSavedCoveredDistance())) {
                preferenceData.setDriverCoveredDistance(0f);
                preferenceData.setDriverIDForSavedCoveredDistance(driverId);
            }
            if (mPreviousLocation != null) {
                // Adds the metres between the previous fix and this one; the total is stored in
                // metres as a float.
                preferenceData.setDriverCoveredDistance(preferenceData.getDriverCoveredDistance()
                        + (float) LocationUtils.distanceBetweenInMetres(mPreviousLocation.getLatitude(), mPreviousLocation.getLongitude(), location.getLatitude(), location.getLongitude()));
            }
            mPreviousLocation = location;
            // For example, 1240 m gives "1.2 KM".
            manager.driverCoveredKM = String.format(Locale.US, "%.1f KM", preferenceData.getDriverCoveredDistance() / 1000f);
        } else {
            // Outside an order only the segment resets; the stored distance and the KM text keep
            // their last values.
            mPreviousLocation = null;
        }

        // The broadcast goes out for every fix, whether or not an order is running.
        Intent intent = new Intent(Constants.LOCATION_CHANGED_ACTION);
        intent.putExtra("Latitude", location.getLatitude());
        intent.putExtra("Longitude", location.getLongitude());
        intent.putExtra("Accuracy", location.getAccuracy());
        intent.putExtra("speed", (double) location.getSpeed());
        intent.putExtra("message", "Location from " + location.getProvider() + ", covered " + manager.driverCoveredKM);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // An empty user id skips the database write but not the broadcast.
        if (!driverId.isEmpty()) {
            // A local-time timestamp with US digits.
            String currentDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // setValue replaces the whole node, so readers only ever see the latest fix.
            FirebaseDatabase.getInstance().getReference(DRIVER_LOCATIONS).child(driverId).setValue(
                    new LocationMetaDataMain(driverId, new LocationMetaData(location.getLatitude(), location.getLongitude(),
                            location.getAccuracy(), String.valueOf(location.getSpeed()), currentDatetime, manager.driverCoveredKM)));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
