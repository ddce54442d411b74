package com.ixnoria.deliveryapp.data;

/**
 * Setup urls for Dev mode
 */


public class DevUrls {

    /**
     * Over https, on the same host as ProductionUrls.
     */
    public static final String CONTEXT_URL = "https://backend.example/api/";
    public static final String SUPER_CONTEXT_URL = "https://backend.example";
    public static final String HOST_MAIN ="backend.example";
    public static final String HOST_MAIN_URL = "https://backend.example";

}
