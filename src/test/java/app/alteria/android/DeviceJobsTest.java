/*
 * Tests bridge jobs that reach system services under Robolectric. Light mode reposts the test
 * completion notification (id 902) with other icons. The theme preference is sent to the page as a
 * script. The bottom inset follows the navigation bar and keyboard. The tests also cover
 * permission settings screens and the keyboard, haptics, clipboard, browser and home actions.
 * started() returns the next activity started once pending work has run, or null, so each call
 * checks one start.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Light mode, theme and insets, permissions, and the small system services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class DeviceJobsTest {
    /**
     * Idles with an always-true condition, then takes the next started activity; get consumes it,
     * so a later call sees only later starts.
     */
    private static Intent started(Page page) {
        Page.idleUntil(() -> true);
        return shadowOf(page.activity).getNextStartedActivity();
    }

    @Test public void lightModeReiconsPostedNotifications() throws Exception {
        Page page = Page.open();
        // Posts the completion notification checked under id 902 below.
        page.call(id -> page.bridge.testCompletionNotification(id, "任务"));
        NotificationManager manager = page.activity.getSystemService(NotificationManager.class);
        assertEquals(android.R.drawable.stat_notify_sync,
                shadowOf(manager).getNotification(902).getSmallIcon().getResId());
        // Turning light mode on reposts the notification already shown, with the leaf badge icon,
        // the colour asserted here and a large icon; turning it off restores the system sync icon.
        assertFalse(page.bridge.lightMode());
        assertEquals("{}", page.call(id -> page.bridge.setLightMode(id, true)).value);
        assertTrue(page.bridge.lightMode());
        Notification reposted = shadowOf(manager).getNotification(902);
        assertEquals(R.drawable.notification_leaf_badge, reposted.getSmallIcon().getResId());
        assertEquals(0xff239b56, reposted.color);
        assertNotNull(reposted.getLargeIcon());
        page.call(id -> page.bridge.setLightMode(id, false));
        assertEquals(android.R.drawable.stat_notify_sync,
                shadowOf(manager).getNotification(902).getSmallIcon().getResId());
    }

    @Test public void themeIsStoredAndSentToThePage() {
        Page page = Page.open();
        // Starts as "system"; "dark" is stored and sent to the page as setSystemTheme(true).
        assertEquals("system", page.bridge.themePreference());
        page.bridge.setTheme("dark");
        Page.idleUntil(() -> Page.scripts().contains("window.setSystemTheme && window.setSystemTheme(true)"));
        assertEquals("dark", page.bridge.themePreference());
        assertTrue(page.bridge.systemDark());
        // An unknown theme name is ignored, and the stored value stays "dark".
        page.bridge.setTheme("purple");
        assertEquals("dark", page.bridge.themePreference());
        page.bridge.setTheme("light");
        // After "light", systemDark turning false is waited for rather than asserted at once.
        Page.idleUntil(() -> !page.bridge.systemDark());
    }

    @Test public void bottomInsetFollowsTheNavigationBarAndKeyboard() {
        Page page = Page.open();
        View content = (View) page.web.getParent();
        float density = page.activity.getResources().getDisplayMetrics().density;
        // A 48 px navigation bar is reported to the page in dp (48 / density, 16 at density 3) and
        // adds no padding to the content view.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        assertEquals(48 / density, page.bridge.bottomInset(), 0.001);
        assertEquals(0, content.getPaddingBottom());
        // Once a 300 px keyboard is visible, the reported inset drops to 0, the content view is
        // padded by 300 px instead, and the page is told through terminalInsetsChanged(true).
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(0, page.bridge.bottomInset(), 0.001);
        assertEquals(300, content.getPaddingBottom());
        assertTrue(Page.scripts().stream().anyMatch(s -> s.contains("window.terminalInsetsChanged(true)")));
    }

    @Test public void permissionsAndTheirSettingsScreens() throws Exception {
        Page page = Page.open();
        JSONObject permissions = new JSONObject(page.bridge.permissions());
        // In this environment notifications read as granted and batteryUnrestricted as false.
        assertTrue(permissions.getBoolean("notifications"));
        assertFalse(permissions.getBoolean("batteryUnrestricted"));
        // Each known key opens its own screen: notification settings with the package extra, the
        // battery-optimisation list, and app details via a package: URI. An unknown key such as
        // "camera" starts nothing.
        page.bridge.openPermissionSettings("notifications");
        Intent notifications = started(page);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("app.alteria.android", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.bridge.openPermissionSettings("battery");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started(page).getAction());
        page.bridge.openPermissionSettings("app");
        assertEquals("package:app.alteria.android", started(page).getDataString());
        page.bridge.openPermissionSettings("camera");
        assertNull(started(page));
    }

    @Test public void keyboardHapticsClipboardBrowserAndHome() {
        Page page = Page.open();
        InputMethodManager input = page.activity.getSystemService(InputMethodManager.class);
        // Each effect below is waited for with Page.idleUntil rather than checked at once.
        page.bridge.showKeyboard();
        Page.idleUntil(() -> shadowOf(input).isSoftInputVisible());
        page.bridge.hideKeyboard();
        Page.idleUntil(() -> !shadowOf(input).isSoftInputVisible());

        // refreshHaptic uses the web view's KEYBOARD_TAP feedback; navigationHaptic vibrates for
        // 30 ms once the device reports a vibrator.
        page.bridge.refreshHaptic();
        Page.idleUntil(() -> shadowOf(page.web).lastHapticFeedbackPerformed() == HapticFeedbackConstants.KEYBOARD_TAP);
        Vibrator vibrator = page.activity.getSystemService(Vibrator.class);
        shadowOf(vibrator).setHasVibrator(true);
        page.bridge.navigationHaptic();
        Page.idleUntil(() -> shadowOf(vibrator).getMilliseconds() == 30);

        page.bridge.copy("复制的文字");
        assertEquals("复制的文字", page.bridge.clipboardText());
        // Copying 65537 characters leaves clipboardText empty.
        page.bridge.copy("x".repeat(65537));
        assertEquals("", page.bridge.clipboardText());

        // javascript: and file: addresses start nothing, while an https address opens ACTION_VIEW
        // with that address as its data.
        page.bridge.openBrowser("javascript:alert(1)");
        page.bridge.openBrowser("file:///sdcard/a.html");
        assertNull(started(page));
        page.bridge.openBrowser("https://example.org/docs");
        Intent browser = started(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/docs", browser.getDataString());

        // Home is opened as a new task with the HOME category.
        page.bridge.openHome();
        Intent home = started(page);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
