/*
 * Reads the light mode preference and reports whether it is on while the main activity is not
 * visible.
 */
package app.alteria.android;

import android.content.Context;

final class LightMode {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("lightMode", false);
    }

    static boolean background(Context context) {
        return enabled(context) && !MainActivity.visible;
    }
}
