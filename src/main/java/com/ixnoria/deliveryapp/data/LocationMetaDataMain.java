/*
 * Pairs a driver id with one LocationMetaData fix. The no-arg constructor leaves both null.
 */
package com.ixnoria.deliveryapp.data;

public class LocationMetaDataMain {
    public LocationMetaData locationMetaData;
    public String driverId;

    public LocationMetaDataMain() {

    }

    public LocationMetaDataMain(String driverId,LocationMetaData locationMetaData) {
        this.driverId = driverId;
        this.locationMetaData = locationMetaData;
    }
}
