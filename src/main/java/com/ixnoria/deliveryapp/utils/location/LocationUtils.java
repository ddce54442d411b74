/*
 * Wraps Location.distanceBetween and returns its first result slot: the distance in metres,
 * widened from float.
 */
package com.ixnoria.deliveryapp.utils.location;

import android.location.Location;

/**
 * Distance helpers.
 */
public class LocationUtils {

    public static double distanceBetweenInMetres(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }
}
