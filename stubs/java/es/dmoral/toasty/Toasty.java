// Stand-in for the Toasty library: each call returns a plain Toast with the given text; the
// colours set through Config are kept.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

    static int errorColor, infoColor, successColor, warningColor, textColor, textSize;
    static boolean tintIcon;

    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static class Config {
        private int errorColor, infoColor, successColor, warningColor, textColor, textSize;
        private boolean tintIcon;

        public static Config getInstance() {
            return new Config();
        }

        public Config setErrorColor(int color) { errorColor = color; return this; }

        public Config setInfoColor(int color) { infoColor = color; return this; }

        public Config setSuccessColor(int color) { successColor = color; return this; }

        public Config setWarningColor(int color) { warningColor = color; return this; }

        public Config setTextColor(int color) { textColor = color; return this; }

        public Config tintIcon(boolean tint) { tintIcon = tint; return this; }

        public Config setTextSize(int size) { textSize = size; return this; }

        public void apply() {
            Toasty.errorColor = errorColor;
            Toasty.infoColor = infoColor;
            Toasty.successColor = successColor;
            Toasty.warningColor = warningColor;
            Toasty.textColor = textColor;
            Toasty.textSize = textSize;
            Toasty.tintIcon = tintIcon;
        }
    }
}
