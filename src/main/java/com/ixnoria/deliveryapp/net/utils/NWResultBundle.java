package com.ixnoria.deliveryapp.net.utils;

/**
 * Result of one request: flag true on success, message for the user, object the parsed reply,
 * exceptionCode the exception code when the request itself failed.
 */
public class NWResultBundle {

    public String message = "";
    public boolean flag;
    public Object object;
    public int exceptionCode;
}
