/*
 * Tests the pure rules beneath the server jobs: API path and scheme checks, request dispatch and
 * its limits, reconciling management tasks with host jobs, binding MCP OAuth states to profiles,
 * and classifying connection failures into codes. Each test drives its class directly without a
 * page; only the OAuth test installs Device and uses stored profiles.
 */
package app.alteria.android;

import android.content.Context;

import app.alteria.android.device.Device;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The rules the server jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    @Test public void apiRefusesBadPathsPlainHttpAndUnparsableQueueBodies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each path is refused: one lacks the leading slash, one has a ".." segment, one has a
        // backslash.
        for (String path : new String[] {"projects", "/a/../b", "/a\\b"}) {
            try { Api.requestAt(context, "https://127.0.0.1:1", "GET", path, "", null); fail(path); }
            catch (IOException expected) { assertEquals("Invalid API path", expected.getMessage()); }
        }
        // Plain http is refused even for a valid path.
        try { Api.requestAt(context, "http://127.0.0.1:1", "GET", "/projects", "", null); fail(); }
        catch (IOException expected) { assertEquals("HTTPS required", expected.getMessage()); }
        // Only a queue POST is parsed for its replay id, before anything is sent.
        try { Api.requestAt(context, "ssh://p", "POST", "/sessions/s/queue", "not json", null); fail(); }
        catch (JSONException expected) {}
    }

    @Test public void dispatcherSortsRejectsAndCancels() throws Exception {
        // Queue POSTs and agent group message POSTs count as admissions; a GET on the same queue
        // path does not.
        assertTrue(RequestDispatcher.isAdmission("POST", "/sessions/s1/queue"));
        assertTrue(RequestDispatcher.isAdmission("POST", "/agent-groups/g/messages"));
        assertFalse(RequestDispatcher.isAdmission("GET", "/sessions/s1/queue"));
        // Deleting a queue entry and posting a respond count as control, while a rename POST does
        // not.
        assertTrue(RequestDispatcher.isControl("DELETE", "/sessions/s1/queue/q1"));
        assertTrue(RequestDispatcher.isControl("POST", "/sessions/s1/respond"));
        assertFalse(RequestDispatcher.isControl("POST", "/sessions/s1/rename"));

        RequestDispatcher dispatcher = new RequestDispatcher();
        CountDownLatch release = new CountDownLatch(1);
        Runnable block = () -> { try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} };
        Runnable none = () -> fail("timed out");
        // "a" and "b" block on the latch, so later admissions have to wait.
        dispatcher.execute("a", "POST", "/sessions/s/queue", block, none);
        dispatcher.execute("b", "POST", "/sessions/s/queue", block, none);
        // An id already in flight is refused whatever its method or path.
        try { dispatcher.execute("a", "GET", "/projects", () -> {}, none); fail(); }
        catch (RejectedExecutionException expected) { assertEquals("请求已在处理", expected.getMessage()); }
        AtomicBoolean ran = new AtomicBoolean();
        dispatcher.execute("queued", "POST", "/sessions/s/queue", () -> ran.set(true), none);
        // After "queued" and 63 more waiting admissions the next admission is refused, so 64
        // waiting entries behind "a" and "b" fill the queue.
        for (int i = 0; i < 63; i++) dispatcher.execute("fill" + i, "POST", "/sessions/s/queue", () -> {}, none);
        try { dispatcher.execute("over", "POST", "/sessions/s/queue", () -> {}, none); fail(); }
        catch (RejectedExecutionException expected) {}
        // Queries have their own pool, so the full admission queue does not block them.
        CountDownLatch query = new CountDownLatch(1);
        // The id "over" is accepted again here, so a refused admission does not keep its id.
        dispatcher.execute("over", "GET", "/projects", query::countDown, none);
        assertTrue(query.await(5, TimeUnit.SECONDS));
        // "queued" is cancelled while it still waits behind the blocked tasks, so after the latch
        // opens and the dispatcher shuts down it never runs.
        dispatcher.cancel("queued");
        release.countDown();
        dispatcher.shutdown();
        Thread.sleep(200);
        assertFalse(ran.get());
    }

    @Test public void managementTasksReconcileWithTheirJobs() throws Exception {
        // A remotePending task with a long command id counts as unfinished.
        JSONObject task = new JSONObject().put("profile", "p").put("status", "remotePending")
                .put("managementCommandId", "cmd-0123456789abcdef");
        assertTrue(ManagementTaskState.unfinished(task));
        // Of the four tasks only one id comes back: the copy repeats the id, one belongs to
        // profile "q", and "short" is not accepted as a command id.
        assertEquals(1, ManagementTaskState.pendingIds(List.of(task,
                new JSONObject(task.toString()), new JSONObject(task.toString()).put("profile", "q"),
                new JSONObject(task.toString()).put("managementCommandId", "short")), "p").length());
        JSONArray running = new JSONArray().put(new JSONObject().put("id", "cmd-0123456789abcdef")
                .put("status", "running").put("progress", new JSONObject().put("percent", 40).put("label", "安装中")));
        // A running job copies its percent into "percent" and its label into "detail", and
        // reconcile returns false because the task is not finished.
        assertFalse(ManagementTaskState.reconcile(task, "p", running, new JSONArray()));
        assertEquals(40, task.getInt("percent"));
        assertEquals("安装中", task.getString("detail"));
        // A different profile leaves the task unchanged.
        assertFalse(ManagementTaskState.reconcile(task, "q", new JSONArray(), new JSONArray()));
        // An id named in the second array, with no job reported, sets the status to "unknown".
        assertFalse(ManagementTaskState.reconcile(task, "p", new JSONArray(), new JSONArray().put("cmd-0123456789abcdef")));
        assertEquals("unknown", task.getString("status"));
        JSONArray done = new JSONArray().put(new JSONObject().put("id", "cmd-0123456789abcdef")
                .put("status", "completed").put("updated", 10));
        // A completed job finishes the task and returns true; its "updated" of 10 becomes
        // "finished" 10_000, so seconds are stored as milliseconds.
        assertTrue(ManagementTaskState.reconcile(task, "p", done, new JSONArray()));
        assertEquals(10_000, task.getLong("finished"));
        assertFalse(ManagementTaskState.unfinished(task));
        JSONObject cancelled = new JSONObject(task.toString()).put("status", "remotePending");
        // A cancelled job sets the task to "cancelled" and returns false.
        assertFalse(ManagementTaskState.reconcile(cancelled, "p", new JSONArray().put(new JSONObject()
                .put("id", "cmd-0123456789abcdef").put("status", "cancelled")), new JSONArray()));
        assertEquals("cancelled", cancelled.getString("status"));
    }

    @Test public void mcpOAuthStatesAreBoundToTheirProfile() throws Exception {
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        String profile = ServerProfiles.activeId(context);
        String url = "https://auth.example/authorize?redirect_uri=" + McpOAuth.REDIRECT + "&state=S1";
        JSONObject attempt = new JSONObject().put("profile", profile).put("session", "s1").put("name", "docs")
                .put("attempt", "a1").put("url", url);
        // An authorization URL without the app's redirect_uri is not registered, but no error is
        // thrown.
        assertFalse(McpOAuth.register(context, new JSONObject(attempt.toString())
                .put("url", "https://auth.example/authorize?state=S1")));
        // Each of these throws: a non-HTTPS URL, a state that differs from the URL's S1, a session
        // id with a slash, and an unknown profile.
        for (JSONObject bad : new JSONObject[] {
                new JSONObject(attempt.toString()).put("url", "ftp://auth.example/x"),
                new JSONObject(attempt.toString()).put("state", "other"),
                new JSONObject(attempt.toString()).put("session", "a/b"),
                new JSONObject(attempt.toString()).put("profile", "elsewhere")}) {
            try { McpOAuth.register(context, bad); fail(bad.toString()); } catch (IOException expected) {}
        }
        // Registering the same attempt twice succeeds both times.
        assertTrue(McpOAuth.register(context, attempt));
        assertTrue(McpOAuth.register(context, attempt));
        // Another attempt reusing state S1 is refused.
        try { McpOAuth.register(context, new JSONObject(attempt.toString()).put("attempt", "a2").put("name", "x")
                .put("url", url)); fail(); } catch (IOException expected) {}

        // A callback on another scheme or without a code is ignored, while a repeated code
        // parameter is an error.
        assertNull(McpOAuth.accept(context, "https://oauth/mcp?state=S1&code=c"));
        assertNull(McpOAuth.accept(context, "app.alteria.android://oauth/mcp?state=S1"));
        try { McpOAuth.accept(context, "app.alteria.android://oauth/mcp?state=S1&code=c&code=d"); fail(); }
        catch (IOException expected) { assertEquals("授权参数重复", expected.getMessage()); }
        // Changing the profile's connection orphans its attempts.
        ServerProfiles.update(context, profile, "token", "changed");
        assertNull(McpOAuth.accept(context, "app.alteria.android://oauth/mcp?state=S1&code=c"));
        // Putting the token back to empty makes the attempt acceptable again, and accept returns
        // the owning profile id.
        ServerProfiles.update(context, profile, "token", "");
        assertEquals(profile, McpOAuth.accept(context, "app.alteria.android://oauth/mcp?state=S1&code=c"));
        // claim hands out the stored callback once; a second claim gives an empty object.
        assertEquals("app.alteria.android://oauth/mcp?state=S1&code=c", McpOAuth.claim(context, profile, "a1").getString("callback"));
        assertEquals(0, McpOAuth.claim(context, profile, "a1").length());
    }

    @Test public void connectionFailuresAreClassified() {
        assertEquals("dns", ConnectionFailure.code(new IOException("x", new UnknownHostException("h"))));
        assertEquals("timeout", ConnectionFailure.code(new SocketTimeoutException()));
        assertEquals("refused", ConnectionFailure.code(new ConnectException("Connection refused")));
        assertEquals("route", ConnectionFailure.code(new ConnectException("Network is unreachable")));
        assertEquals("tls", ConnectionFailure.code(new SSLHandshakeException("bad")));
        // A message holding both "HostKey" and "Auth fail" is classified as "host-key", so that
        // check wins over "ssh-auth".
        assertEquals("host-key", ConnectionFailure.code(new IOException("HostKey has been changed; Auth fail")));
        assertEquals("ssh-auth", ConnectionFailure.code(new IOException("Auth fail")));
        assertEquals("credentials", ConnectionFailure.code(new IOException("invalid privatekey")));
        assertEquals("forwarding", ConnectionFailure.code(new IOException("administratively prohibited")));
        assertEquals("connection", ConnectionFailure.code(new IOException("something else")));
        // Causes deeper than eight levels are not looked at.
        Throwable deep = new UnknownHostException("h");
        // Eight wrappers put the UnknownHostException past the depth that is examined, while one
        // wrapper, as in the first case, still gives "dns".
        for (int i = 0; i < 8; i++) deep = new IOException("wrap", deep);
        assertEquals("connection", ConnectionFailure.code(deep));
    }
}
