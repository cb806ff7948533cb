/*
 * Checks what opening MainActivity does. The web view loads its page from the virtual host
 * pocket.local, served out of the app's assets, and the task widget's component gets enabled. The
 * monitor service starts only when the "monitor" preference is true. serve() calls the
 * WebViewClient's shouldInterceptRequest directly with a request built by AppHost.request, so
 * asset serving is tested without any network.
 */
package app.alteria.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class AppStartTest {
    /**
     * Reads the stream to its end and closes it.
     */
    private static byte[] read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (input) { input.transferTo(out); }
        return out.toByteArray();
    }

    private static WebResourceResponse serve(Page page, String url) {
        return shadowOf(page.web).getWebViewClient().shouldInterceptRequest(page.web, AppHost.request(url));
    }

    @Test public void servesThePageFromAssetsAndEnablesTheWidget() throws Exception {
        Page page = Page.open();
        // The root path must return index.html byte for byte as text/html, and the asset must
        // contain window.nativeReply.
        assertEquals("https://pocket.local/index.html", shadowOf(page.web).getLastLoadedUrl());
        byte[] asset = read(page.activity.getAssets().open("index.html"));
        WebResourceResponse root = serve(page, "https://pocket.local/");
        assertEquals("text/html", root.getMimeType());
        assertArrayEquals(asset, read(root.getData()));
        assertTrue(new String(asset, "UTF-8").contains("window.nativeReply"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, page.activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(page.activity, TaskWidget.class)));
        // Nothing started the monitor: its preference is off.
        assertNull(shadowOf(page.activity).getNextStartedService());
    }

    /**
     * Another host and an unknown asset both get an empty text/plain response, while a path
     * climbing out with ".." gets null.
     */
    @Test public void servesOnlyAssetsOfTheVirtualHost() throws Exception {
        Page page = Page.open();
        WebResourceResponse other = serve(page, "https://example.org/index.html");
        assertEquals("text/plain", other.getMimeType());
        assertEquals(0, read(other.getData()).length);
        assertNull(serve(page, "https://pocket.local/../secret"));
        WebResourceResponse missing = serve(page, "https://pocket.local/missing.js");
        assertEquals("text/plain", missing.getMimeType());
        assertEquals(0, read(missing.getData()).length);
    }

    @Test public void restartsTheMonitorWhenItWasOn() {
        // commit writes synchronously, so the preference is already set when Page.open starts the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("monitor", true).commit();
        Page page = Page.open();
        Intent started = shadowOf(page.activity).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
    }
}
