/*
 * Production endpoints as constants: the API base ending in "/api/", the bare https root, the same
 * root again and the host name without a scheme.
 */
package com.ixnoria.deliveryapp.data;

/**
 * Setup urls for production mode
 */


public class ProductionUrls {
    public static final String CONTEXT_URL = "https://backend.example/api/";
    public static final String SUPER_CONTEXT_URL = "https://backend.example";
    public static final String HOST_MAIN ="backend.example";
    public static final String HOST_MAIN_URL = "https://backend.example";


}
