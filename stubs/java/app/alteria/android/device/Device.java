package app.alteria.android.device;

import java.security.Security;

import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Registers the device stand-ins for one Robolectric run: the AndroidKeyStore provider and the
 * media store. Called before the app's code runs, in each test and by AppHost.
 */
public final class Device {
    private Device() {}

    public static void install() {
        // Replaced each time, so the provider always comes from the current sandbox's classes.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        // Registered once a test: a second activity in the same test sees the same media.
        if (!(ShadowContentResolver.getProvider(Uri.parse("content://media")) instanceof MediaStoreStandIn)) {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        }
    }
}
