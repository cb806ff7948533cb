/*
 * Builds MainActivity under Robolectric, takes the WebView from the content frame's first child,
 * sends the WebView client a made-up GET for the last loaded URL and counts the bytes served, then
 * prints the Native bridge's answers and takes the activity through pause, stop and destroy.
 */
package app.alteria.android;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.alteria.android.device.Device;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the launcher and the device that start the app: Robolectric creates MainActivity
 * with the device stand-ins registered, the WebView client serves https://pocket.local/ from the
 * assets, and what the page would read first is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void start() throws Exception {
        Device.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = findWebView(controller.get());
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        WebResourceResponse served = page.getWebViewClient().shouldInterceptRequest(web, request(url));
        int size = 0;
        try (InputStream body = served.getData()) {
            while (body.read() != -1) size++;
        }
        MainActivity.Bridge bridge = (MainActivity.Bridge) page.getJavascriptInterface("Native");
        System.out.println("loaded: " + url);
        System.out.println("index.html: " + size + " bytes (" + served.getMimeType() + ")");
        System.out.println("Native.appInfo(): " + bridge.appInfo());
        System.out.println("Native.settings(): " + bridge.settings());
        controller.pause().stop().destroy();
    }

    static WebView findWebView(android.app.Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        android.view.ViewGroup frame = (android.view.ViewGroup) content.getChildAt(0);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
        }
        throw new IllegalStateException("no WebView");
    }

    static WebResourceRequest request(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
