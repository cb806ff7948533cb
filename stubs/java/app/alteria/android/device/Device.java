package app.alteria.android.device;

import java.security.Security;

import org.robolectric.Robolectric;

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
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }
}
