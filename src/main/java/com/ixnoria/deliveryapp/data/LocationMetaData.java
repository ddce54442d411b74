/*
 * Holds one location fix: coordinates, accuracy, speed, timestamp and covered distance. Speed,
 * time and distance are kept as strings.
 */
package com.ixnoria.deliveryapp.data;

public class LocationMetaData {
    public float accuracy;
    public String speed;
    public Double latitude;
    public Double longitude;
    public String currentDatetime;
    public String driverCoveredKM;

    /**
     * Leaves every reference field null and accuracy at 0.
     */
    public LocationMetaData() {

    }
    /**
     * Argument order differs from field order: accuracy comes third, after latitude and longitude.
     */
    public LocationMetaData(Double latitude, Double longitude, float accuracy, String speed, String currentDatetime, String driverCoveredKM) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.currentDatetime = currentDatetime;
        this.driverCoveredKM = driverCoveredKM;
    }
}
