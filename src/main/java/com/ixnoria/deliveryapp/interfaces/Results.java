package com.ixnoria.deliveryapp.interfaces;

import com.ixnoria.deliveryapp.net.utils.NWResultBundle;

/**
 * Receives the result of a request on the UI thread.
 */
public interface Results {

    void onResult(NWResultBundle nwResultBundle);
}
