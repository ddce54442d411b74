/*
 * Answers whether a language code, a locale or a view reads right to left. The first two are
 * looked up in a fixed set of language codes; the view is judged by its resolved layout direction.
 */
package com.ixnoria.deliveryapp.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RTLUtils {
    /**
     * Includes the old codes iw and ji, which Locale.getLanguage has returned for Hebrew and
     * Yiddish. Matching is exact and case-sensitive, so ar-SA or AR gives false.
     */
    private static final Set<String> RTL;

    static {
        Set<String> rtl = new HashSet<>();
        rtl.add("ar");
        rtl.add("dv");
        rtl.add("fa");
        rtl.add("ha");
        rtl.add("he");
        rtl.add("iw");
        rtl.add("ji");
        rtl.add("ps");
        rtl.add("ur");
        rtl.add("yi");
        RTL = Collections.unmodifiableSet(rtl);
    }

    public static boolean isRTL(final String language) {
        if (language == null) {
            return false;
        }
        return RTL.contains(language);
    }

    public static boolean isRTL(final Locale locale) {
        if (locale == null) {
            return false;
        }
        return RTL.contains(locale.getLanguage());
    }

    public static boolean isRTL(final View view) {
        if (view == null) {
            return false;
        }
        return (ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL);
    }
}
