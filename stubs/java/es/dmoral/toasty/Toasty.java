// Stand-in for the Toasty library: each call returns a plain Toast with the given text. A plain
// Toast has no colours or icon to style, so Config takes the styling and keeps none of it.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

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

        public static Config getInstance() {
            return new Config();
        }

        public Config setErrorColor(int color) { return this; }

        public Config setInfoColor(int color) { return this; }

        public Config setSuccessColor(int color) { return this; }

        public Config setWarningColor(int color) { return this; }

        public Config setTextColor(int color) { return this; }

        public Config tintIcon(boolean tint) { return this; }

        public Config setTextSize(int size) { return this; }

        public void apply() {
        }
    }
}
