package com.ixnoria.deliveryapp.data;

/**
 * URL constants, also readable through Constants. Values from DevUrls (ProductionUrls holds the
 * release ones).
 */
public class Urls {

    public static final String CONTEXT_URL = DevUrls.CONTEXT_URL;
    public static final String SUPER_CONTEXT_URL = DevUrls.SUPER_CONTEXT_URL;
    public static final String HOST_MAIN = DevUrls.HOST_MAIN;
    public static final String HOST_MAIN_URL = DevUrls.HOST_MAIN_URL;
}
