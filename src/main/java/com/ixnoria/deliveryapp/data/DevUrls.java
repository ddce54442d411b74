package com.ixnoria.deliveryapp.data;

/**
 * Setup urls for Dev mode
 */


public class DevUrls {

    /**
     * Plain http, on the same host that ProductionUrls reaches over https.
     */
    public static final String CONTEXT_URL = "http://backend.example/api/";
    public static final String SUPER_CONTEXT_URL = "http://backend.example";
    public static final String HOST_MAIN ="backend.example";
    public static final String HOST_MAIN_URL = "http://backend.example";

}
