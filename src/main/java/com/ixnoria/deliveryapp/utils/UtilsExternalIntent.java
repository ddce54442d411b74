package com.ixnoria.deliveryapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents to other apps.
 */
public class UtilsExternalIntent {

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dialNow(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }
}
