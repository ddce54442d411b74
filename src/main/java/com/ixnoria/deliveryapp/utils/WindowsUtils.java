/*
 * Hides the soft keyboard and reports the display size in pixels.
 */
package com.ixnoria.deliveryapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard and screen size helpers.
 */
public class WindowsUtils {

    public static void hideSoftKeyboard(Activity activity) {
        // With nothing focused, the decor view supplies the window token instead.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getWidth(Context context) {
        // Both sizes come from the current resources' display metrics, in pixels.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
