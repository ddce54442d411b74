/*
 * Two network helpers: one turns an exception code into text for the user, the other reports
 * whether the device has an active connection.
 */
package com.ixnoria.deliveryapp.net.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnoria.deliveryapp.data.Constants;

/**
 * Network helpers: connection state and the user message for each exception code.
 */
public class NWUtils {

    /**
     * IO and EOF share one message, and any other code, 0 included, gets the generic text.
     */
    public static String getMessage(int code) {
        switch (code) {
            case Constants.EXCEPTION_CODE_FOR_NW_UNAVAILABLE:
                return "No network connection. Please check your connection and try again.";
            case Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT:
                return "The server took too long to respond. Please try again.";
            case Constants.EXCEPTION_CODE_FOR_JSON:
                return "Unexpected reply from the server.";
            case Constants.EXCEPTION_CODE_FOR_IO:
            case Constants.EXCEPTION_CODE_FOR_EOF:
                return "Could not reach the server. Please try again.";
            case Constants.EXCEPTION_CODE_FOR_SERVER_DOWN:
                return "The server is not available right now. Please try again later.";
            case Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS:
                return "Your session has expired. Please log in again.";
            case Constants.EXCEPTION_CODE_FOR_REQUEST_ERROR:
                return "The request could not be processed.";
            default:
                return "Something went wrong. Please try again.";
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as disconnected.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
