/*
 * Tests the app lock through the JavaScript bridge under Robolectric, with the keyguard reporting
 * a secure device only after secured() sets it. answerCredential works the prompt: if a biometric
 * prompt appears it fails it, then it answers the confirm-device-credential screen with the given
 * result. The tests read the bridge's appSecurity JSON ("available", "enabled", "locked"), the
 * reply error texts, FLAG_SECURE on the window, and the web view's visibility across stop and
 * start. Requests started without Page.call are awaited through Page.reply by their request id.
 */
package app.alteria.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app lock, through the device-credential path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class AppLockJobTest {
    /**
     * A fresh page whose KeyguardManager reports a secure device; a page from Page.open alone
     * reports none, which enablingNeedsASecureDevice relies on.
     */
    private static Page secured() {
        Page page = Page.open();
        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        return page;
    }

    /** No biometrics: the prompt falls back to the credential screen, which answers result. */
    private static void answerCredential(Page page, int result) {
        // The biometric prompt or the credential activity may come first, so the wait ends on
        // whichever appears.
        Page.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null
                || shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // Failing the prompt with no biometrics must lead on to the credential screen; idling
            // with an always-true condition comes before that screen is read.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "no biometrics");
            Page.idleUntil(() -> true);
        }
        // get, unlike peek, consumes the started activity, so the unlock step further on finds
        // only the screen it starts.
        org.robolectric.shadows.ShadowActivity.IntentForResult screen =
                shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, screen.intent.getAction());
        // Delivers the result to the activity as if the credential screen had finished with it.
        shadowOf(page.activity).receiveResult(screen.intent, result, null);
    }

    /**
     * Depth-first search for the first Button under view, or null; the test uses it on the web
     * view's parent to reach the unlock button.
     */
    private static Button find(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean secure(Page page) {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Without a secure device the lock is unavailable, and enabling it fails with the
     * unchanged-settings error while "enabled" stays false.
     */
    @Test public void enablingNeedsASecureDevice() throws Exception {
        Page page = Page.open();
        JSONObject state = new JSONObject(page.bridge.appSecurity());
        assertFalse(state.getBoolean("available"));
        assertEquals("验证未完成，安全设置未更改", page.call(id -> page.bridge.setAppLock(id, true)).error);
        assertFalse(new JSONObject(page.bridge.appSecurity()).getBoolean("enabled"));
    }

    @Test public void enableLockOnStopAndUnlockFromTheLockScreen() throws Exception {
        Page page = secured();
        String request = "lock";
        // Called directly rather than through Page.call, because the credential has to be answered
        // before any reply can arrive.
        page.bridge.setAppLock(request, true);
        answerCredential(page, Activity.RESULT_OK);
        Page.idleUntil(() -> Page.reply(request) != null);
        assertNull(Page.reply(request).error);
        JSONObject state = new JSONObject(page.bridge.appSecurity());
        assertTrue(state.getBoolean("enabled"));
        assertFalse(state.getBoolean("locked"));
        // With the lock on and screenshots not yet allowed, the window is secure.
        assertTrue(secure(page));

        // Screenshots while unlocked can be allowed once the lock is on.
        assertNull(page.call(id -> page.bridge.setAppLockScreenshots(id, true)).error);
        assertFalse(secure(page));

        // Stopping the activity locks the app: the web view is hidden, MainActivity.visible is
        // cleared and the window is secure again, even though screenshots were allowed.
        page.controller.pause().stop();
        assertTrue(new JSONObject(page.bridge.appSecurity()).getBoolean("locked"));
        assertEquals(View.INVISIBLE, page.web.getVisibility());
        assertFalse(MainActivity.visible);
        assertTrue(secure(page));
        // While locked, the screenshot setting can't be changed.
        assertEquals("截图设置未保存，请解锁应用后重试",
                page.call(id -> page.bridge.setAppLockScreenshots(id, false)).error);

        // After the restart, the page stays hidden until the unlock button is clicked and a second
        // credential is accepted.
        page.controller.start().resume();
        find((View) page.web.getParent()).performClick();
        answerCredential(page, Activity.RESULT_OK);
        Page.idleUntil(() -> page.web.getVisibility() == View.VISIBLE);
        assertFalse(new JSONObject(page.bridge.appSecurity()).getBoolean("locked"));
        assertTrue(MainActivity.visible);
    }

    /**
     * A cancelled credential gives the same error as an unsecured device and enables nothing.
     */
    @Test public void cancelledCredentialLeavesTheSettingAlone() throws Exception {
        Page page = secured();
        page.bridge.setAppLock("lock", true);
        answerCredential(page, Activity.RESULT_CANCELED);
        Page.idleUntil(() -> Page.reply("lock") != null);
        assertEquals("验证未完成，安全设置未更改", Page.reply("lock").error);
        assertFalse(new JSONObject(page.bridge.appSecurity()).getBoolean("enabled"));
    }
}
