package com.ixnoria.deliveryapp.utils.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * Address text to coordinates through the platform Geocoder.
 */
public class ReverseGeoParser {

    /**
     * Returns null when nothing is found or the Geocoder fails.
     */
    public static LatLng getLocationFromAddress(Context context, String address) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
