package app.alteria.android;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.alteria.android.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's side of the bridge for tests: starts MainActivity the way the launcher does, calls
 * the Bridge object it registered as "Native", and reads replies from the scripts the activity
 * evaluates in the WebView (window.nativeReply and window.nativeReplyChunk), as the page would.
 * Tests that use it run with @Config(shadows = Page.Recorder.class).
 */
final class Page {
    /** Records every script the app evaluates; callbacks get the page's answer, "null" by default. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        static final Map<String, String> answers = new HashMap<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            if (callback != null) callback.onReceiveValue(answers.getOrDefault(script, "null"));
        }
    }

    /** A reply: value is the JSON text (or null), error the message (or null). */
    static final class Reply {
        final String value, error;
        Reply(String value, String error) { this.value = value; this.error = error; }
        @Override public String toString() { return error != null ? "error: " + error : String.valueOf(value); }
    }

    /** The reply's value as JSON; a reply with an error fails the test with that error. */
    static JSONObject ok(Reply reply) throws Exception {
        assertNull(reply.error, reply.error);
        return new JSONObject(reply.value);
    }

    private static final AtomicInteger ids = new AtomicInteger();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge bridge;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = AppHost.findWebView(activity);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
    }

    static Page open() { return open(null); }

    static Page open(Intent intent) {
        Device.install();
        fresh();
        synchronized (Recorder.scripts) { Recorder.scripts.clear(); }
        Recorder.answers.clear();
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /**
     * Each test runs in a new Application, as a new process would: the process-wide terminal
     * and forward managers the update state and the server tasks of an earlier test are closed and made afresh.
     */
    static void fresh() {
        try {
            java.lang.reflect.Field terminal = SshTerminal.class.getDeclaredField("shared");
            terminal.setAccessible(true);
            SshTerminal old = (SshTerminal) terminal.get(null);
            if (old != null) old.closeAll();
            terminal.set(null, null);
            java.lang.reflect.Field forwards = PortForwards.class.getDeclaredField("instance");
            forwards.setAccessible(true);
            PortForwards previous = (PortForwards) forwards.get(null);
            if (previous != null) previous.close();
            forwards.set(null, null);
            java.lang.reflect.Field tasks = SetupTaskService.class.getDeclaredField("records");
            tasks.setAccessible(true);
            ((java.util.Map<?, ?>) tasks.get(null)).clear();
            java.lang.reflect.Field loaded = SetupTaskService.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            loaded.set(null, false);
            for (String name : new String[] {"state", "worker"}) {
                java.lang.reflect.Field update = AppUpdateService.class.getDeclaredField(name);
                update.setAccessible(true);
                update.set(null, null);
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static List<String> scripts() {
        synchronized (Recorder.scripts) { return new ArrayList<>(Recorder.scripts); }
    }

    /** Runs what background work posted to the main thread, until done says so or 20 s pass. */
    static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Calls a bridge method that answers later, with a fresh id, and waits for its reply. */
    Reply call(Consumer<String> call) {
        String id = "t" + ids.incrementAndGet();
        call.accept(id);
        Reply[] reply = new Reply[1];
        idleUntil(() -> (reply[0] = reply(id)) != null);
        return reply[0];
    }

    /** The reply for id among the evaluated scripts, or null while none has come. */
    static Reply reply(String id) {
        StringBuilder chunks = new StringBuilder();
        for (String script : scripts()) {
            if (script.startsWith("window.nativeReply(")) {
                JSONTokener tokens = new JSONTokener(script.substring("window.nativeReply(".length()));
                try {
                    if (!id.equals(tokens.nextValue())) continue;
                    tokens.next(',');
                    String value = null;
                    if (tokens.nextClean() == 'J') {
                        tokens.skipTo('(');
                        tokens.next('(');
                        value = (String) tokens.nextValue();
                        tokens.next(')');
                    } else tokens.next(3);
                    tokens.next(',');
                    if (tokens.nextClean() == 'n') return new Reply(value, null);
                    tokens.back();
                    return new Reply(value, (String) tokens.nextValue());
                } catch (Exception e) { throw new AssertionError(script, e); }
            } else if (script.startsWith("window.nativeReplyChunk(")) {
                JSONTokener tokens = new JSONTokener(script.substring("window.nativeReplyChunk(".length()));
                try {
                    if (!id.equals(tokens.nextValue())) continue;
                    tokens.next(',');
                    chunks.append((String) tokens.nextValue());
                    tokens.next(',');
                    if (tokens.nextValue().equals(Boolean.TRUE)) return new Reply(chunks.toString(), null);
                } catch (Exception e) { throw new AssertionError(script, e); }
            }
        }
        return null;
    }
}
