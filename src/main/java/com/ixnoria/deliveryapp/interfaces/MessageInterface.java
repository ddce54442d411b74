package com.ixnoria.deliveryapp.interfaces;

/**
 * Passes a picked value (or an error) back to the caller.
 */
public interface MessageInterface {

    void sendMessage(String message);

    void sendError(String message);
}
