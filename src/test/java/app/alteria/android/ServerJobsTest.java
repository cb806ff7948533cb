/*
 * Drives the page bridge against the connector process from ConnectorTest, through its shared
 * connector and token. It covers pairing and logout, profile requests and their error format,
 * renames, model gateway and sharing calls, tmux sessions, probes and diagnoses, and the MCP OAuth
 * round trip. Most tests start from paired(), which opens a page whose active profile is already
 * paired. Each bridge call goes through page.call, which hands the bridge a callback id and
 * returns the reply's value or error. The OAuth tests chain request, open, callback, pending,
 * submit and finish in that order.
 */
package app.alteria.android;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static app.alteria.android.Page.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pairing, requests, renames, probes, MCP OAuth and logout against the connector stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class ServerJobsTest extends ConnectorTest {
    /**
     * Opens a fresh page and pairs its active profile with the shared token, so each test begins
     * from a paired page without going through the pairing code.
     */
    private static Page paired() throws Exception {
        Page page = Page.open();
        connector.pairedProfile(page.activity, token);
        return page;
    }

    @Test public void pairTheActiveProfileThenLogOut() throws Exception {
        try (Connector fresh = new Connector()) {
            Page page = Page.open();
            // A plain http address is refused with "HTTPS required" even when the pairing code is
            // valid.
            assertEquals("HTTPS required", page.call(id -> page.bridge.pair(id, "http://127.0.0.1:1", fresh.code)).error);
            assertEquals("配对码无效或已使用", page.call(id -> page.bridge.pair(id, fresh.url(), "000000x")).error);
            // The address is given with a trailing slash, yet settings report fresh.url() without
            // it, so pairing stores the address with the slash trimmed.
            assertEquals("{\"ok\":true}", page.call(id -> page.bridge.pair(id, fresh.url() + "/", fresh.code)).value);
            JSONObject settings = new JSONObject(page.bridge.settings());
            assertTrue(settings.getBoolean("paired"));
            assertEquals(fresh.url(), settings.getString("server"));
            assertEquals("1.0.0-stand-in", new JSONObject(page.bridge.appInfo()).getString("connectorVersion"));
            page.bridge.logout();
            assertFalse(new JSONObject(page.bridge.settings()).getBoolean("paired"));
        }
    }

    @Test public void pairAndUnpairAProfile() throws Exception {
        try (Connector fresh = new Connector()) {
            Page page = Page.open();
            JSONObject saved = ok(page.call(id -> page.bridge.profiles(id, "save",
                    "{\"name\":\"新主机\",\"apiUrl\":\"" + fresh.url() + "\"}")));
            // The new profile comes second in the list, after the profile that was already there.
            String profile = saved.getJSONArray("profiles").getJSONObject(1).getString("id");
            String body = "{\"id\":\"" + profile + "\",\"code\":\"" + fresh.code + "\"}";
            assertTrue(ok(page.call(id -> page.bridge.profiles(id, "pair", body)))
                    .getJSONArray("profiles").getJSONObject(1).getBoolean("paired"));
            // The stored token is read through ServerProfiles.get because the listing leaves
            // secrets out.
            assertFalse(ServerProfiles.get(page.activity, profile).getString("token").isEmpty());
            assertFalse(ok(page.call(id -> page.bridge.profiles(id, "unpair", body)))
                    .getJSONArray("profiles").getJSONObject(1).getBoolean("paired"));
        }
    }

    @Test public void requestsForTheActiveOrANamedProfile() throws Exception {
        Page page = paired();
        Page.Reply projects = page.call(id -> page.bridge.request(id, "GET", "/projects", ""));
        assertEquals("demo", new JSONArray(projects.value).getJSONObject(0).getString("name"));
        String profile = ServerProfiles.activeId(page.activity);
        JSONObject created = ok(page.call(id -> page.bridge.requestForProfile(id, profile, "POST", "/sessions", "{\"title\":\"问答\"}")));
        assertEquals("问答", created.getString("title"));

        // A failed request comes back as the POCKET_REQUEST_ERROR: prefix followed by JSON with
        // the HTTP status, the message and the exception type; for /missing that is 404 and
        // HttpError.
        String missing = page.call(id -> page.bridge.request(id, "GET", "/missing", "")).error;
        assertTrue(missing, missing.startsWith("POCKET_REQUEST_ERROR:"));
        JSONObject detail = new JSONObject(missing.substring("POCKET_REQUEST_ERROR:".length()));
        assertEquals(404, detail.getInt("status"));
        assertEquals("接口不存在", detail.getString("message"));
        assertEquals("HttpError", detail.getString("exception"));
        // An unknown profile id fails with its own message before any request is made.
        assertEquals("原服务器已移除，请重新选择服务器",
                page.call(id -> page.bridge.requestForProfile(id, "gone", "GET", "/projects", "")).error);
        // Cancelling an answered request changes nothing.
        page.bridge.cancelRequest("unknown");
    }

    @Test public void renameGatewaySharingAndTmux() throws Exception {
        Page page = paired();
        String profile = ServerProfiles.activeId(page.activity);
        String project = connector.projectId(token);
        // A rename of kind "projects" with id "abc" is refused as an invalid target, while
        // renaming a real session returns the updated session.
        assertEquals("改名目标无效", page.call(id -> page.bridge.renameRemote(id, profile, "projects", "abc", "x")).error);
        String session = connector.session(token, "旧标题").getString("id");
        assertEquals("新标题", ok(page.call(id -> page.bridge.renameRemote(id, profile, "sessions", session, "新标题"))).getString("title"));

        JSONObject key = ok(page.call(id -> page.bridge.modelGateway(id, profile, "POST", "/host/model-gateway/keys", "{\"label\":\"主密钥\"}")));
        String keyId = key.getString("id");
        assertEquals("主密钥", ok(page.call(id -> page.bridge.modelGateway(id, profile, "GET", "/host/model-gateway/keys/" + keyId, ""))).getString("label"));
        // Key creation and lookup under /host/model-gateway/keys are accepted; a PUT on the
        // configuration path and any path outside the gateway get the same "Unsupported gateway
        // operation" error.
        assertEquals("Unsupported gateway operation", page.call(id -> page.bridge.modelGateway(id, profile, "PUT", "/host/model-gateway/configuration", "{}")).error);
        assertEquals("Unsupported gateway operation", page.call(id -> page.bridge.modelGateway(id, profile, "GET", "/host/other", "")).error);

        ok(page.call(id -> page.bridge.sharingConfig(id, profile, "PUT", "{\"enabled\":true}")));
        assertTrue(ok(page.call(id -> page.bridge.sharingConfig(id, profile, "GET", ""))).getBoolean("enabled"));
        assertEquals("Unsupported sharing configuration operation", page.call(id -> page.bridge.sharingConfig(id, profile, "DELETE", "")).error);
        // Appending "/old" to the address makes the sharing call fail with the update-connector
        // message; the next step restores the address so the tmux and later calls reach the
        // connector again.
        ServerProfiles.update(page.activity, profile, "apiUrl", connector.url() + "/old");
        assertEquals("请先更新此主机的连接服务，再配置会话共享", page.call(id -> page.bridge.sharingConfig(id, profile, "GET", "")).error);
        ServerProfiles.update(page.activity, profile, "apiUrl", connector.url());

        // "../x" is refused as an invalid session id before the connector is asked.
        assertEquals("会话 ID 无效", page.call(id -> page.bridge.agentSessionRequest(id, profile, "../x")).error);
        // The tmux session is named "pocket-" plus the session id and created with TMUX_TMPDIR set
        // to the connector's root, so its server socket lives where the listing in the next steps
        // finds it.
        ProcessBuilder tmux = new ProcessBuilder("tmux", "new-session", "-d", "-s", "pocket-" + session, "sleep 60");
        tmux.environment().put("TMUX_TMPDIR", connector.root.getPath());
        assertEquals(0, tmux.start().waitFor());
        // An empty session id lists the sessions instead of acting on one.
        JSONObject listed = ok(page.call(id -> page.bridge.agentSessionRequest(id, profile, "")));
        assertEquals(session, listed.getJSONArray("sessions").getJSONObject(0).getString("session"));
        assertTrue(ok(page.call(id -> page.bridge.agentSessionRequest(id, profile, session))).getBoolean("ok"));
        // Asking for the same session a second time fails with the not-found message, so the first
        // call removed the tmux session.
        assertEquals("tmux 会话不存在", page.call(id -> page.bridge.agentSessionRequest(id, profile, session)).error);
    }

    @Test public void probeAndDiagnoseTheAgent() throws Exception {
        Page page = paired();
        String profile = ServerProfiles.activeId(page.activity);
        JSONObject probe = ok(page.call(id -> page.bridge.serverProbe(id, profile)));
        assertEquals("online", probe.getString("agent"));
        assertEquals("demo", probe.getJSONArray("projects").getJSONObject(0).getString("name"));
        // The agent-address diagnosis returns two checks, and both must pass for a working paired
        // profile.
        JSONArray address = ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "agent-address"))).getJSONArray("checks");
        assertEquals("passed", address.getJSONObject(0).getString("state"));
        assertEquals("passed", address.getJSONObject(1).getString("state"));
        JSONObject agent = ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "agent"))).getJSONArray("checks").getJSONObject(0);
        assertEquals("passed", agent.getString("state"));
        assertTrue(agent.getString("detail").endsWith("1.0.0-stand-in"));
        // A diagnosis kind the bridge does not know gives the generic "diagnosis not finished"
        // error.
        assertEquals("诊断未完成，请检查服务器配置后重试", page.call(id -> page.bridge.serverDiagnose(id, profile, "other")).error);

        // With the token emptied the probe reports "unpaired" and the agent diagnosis reports code
        // "pairing".
        ServerProfiles.update(page.activity, profile, "token", "");
        assertEquals("unpaired", ok(page.call(id -> page.bridge.serverProbe(id, profile))).getString("agent"));
        assertEquals("pairing", ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "agent")))
                .getJSONArray("checks").getJSONObject(0).getString("code"));
        // A non-empty token with an address whose port 1 has no listener makes the probe report
        // "offline" and the diagnosis classify the failure as "refused".
        ServerProfiles.update(page.activity, profile, "token", "stale");
        ServerProfiles.update(page.activity, profile, "apiUrl", "https://127.0.0.1:1");
        assertEquals("offline", ok(page.call(id -> page.bridge.serverProbe(id, profile))).getString("agent"));
        assertEquals("refused", ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "agent")))
                .getJSONArray("checks").getJSONObject(0).getString("code"));
    }

    /**
     * Starts authentication for the MCP server "docs" in the given session, then registers the
     * returned attempt with "open", which launches the browser on the authorization URL. The
     * returned object carries attempt_id, authorization_url and state, which callers use for the
     * callback and for later pending and submit calls.
     */
    private static JSONObject openOAuth(Page page, String profile, String session) throws Exception {
        String authenticate = new JSONObject().put("profile", profile).put("session", session)
                .put("action", "mcp-authenticate").put("body", new JSONObject().put("name", "docs")).toString();
        JSONObject started = ok(page.call(id -> page.bridge.mcpOAuth(id, "request", authenticate)));
        JSONObject open = new JSONObject().put("profile", profile).put("session", session).put("name", "docs")
                .put("attempt", started.getString("attempt_id")).put("url", started.getString("authorization_url"));
        assertEquals("{\"automatic\":true}", page.call(id -> page.bridge.mcpOAuth(id, "open", open.toString())).value);
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(started.getString("authorization_url"), browser.getDataString());
        return started;
    }

    /**
     * Builds the app-scheme redirect the browser would deliver, with the code "granted" and the
     * URI-encoded state, so the state matches the registered attempt.
     */
    private static Intent callback(String state) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("app.alteria.android://oauth/mcp?code=granted&state=" + Uri.encode(state)));
    }

    @Test public void mcpOAuthOnARunningActivity() throws Exception {
        Page page = paired();
        String profile = ServerProfiles.activeId(page.activity);
        String session = connector.session(token, "OAuth").getString("id");
        JSONObject started = openOAuth(page, profile, session);
        String attempt = started.getString("attempt_id");
        String payload = new JSONObject().put("profile", profile).put("attempt", attempt).toString();
        // Before any callback arrives, "pending" gives an empty object.
        assertEquals(0, ok(page.call(id -> page.bridge.mcpOAuth(id, "pending", payload))).length());

        // Delivering the callback to the running activity injects the resume script and makes the
        // attempt "ready".
        page.controller.newIntent(callback(started.getString("state")));
        assertTrue(Page.scripts().contains("window.resumeMcpOAuth&&window.resumeMcpOAuth()"));
        assertEquals("ready", ok(page.call(id -> page.bridge.mcpOAuth(id, "pending", payload))).getString("delivery"));
        // The first submit sends the code and authenticates; a second submit is refused with a
        // message saying the code will not be sent again.
        assertTrue(ok(page.call(id -> page.bridge.mcpOAuth(id, "submit", payload))).getBoolean("authenticated"));
        assertEquals("授权结果暂未确认，请刷新服务状态；不会重复提交授权码。",
                page.call(id -> page.bridge.mcpOAuth(id, "submit", payload)).error);
        String state = new JSONObject().put("profile", profile).put("session", session)
                .put("action", "mcp-auth-state").put("body", new JSONObject().put("name", "docs")).toString();
        assertTrue(ok(page.call(id -> page.bridge.mcpOAuth(id, "request", state))).getBoolean("authenticated"));
        // "finish" returns "{}" and drops the attempt, so "pending" is empty again afterwards.
        assertEquals("{}", page.call(id -> page.bridge.mcpOAuth(id, "finish", payload)).value);
        assertEquals(0, ok(page.call(id -> page.bridge.mcpOAuth(id, "pending", payload))).length());
        // A pending query for a profile that does not own the attempt fails with the recovery-info
        // error.
        assertEquals("无法处理授权恢复信息，请重新打开认证面板",
                page.call(id -> page.bridge.mcpOAuth(id, "pending", "{\"profile\":\"other\"}")).error);
    }

    @Test public void mcpOAuthCallbackStartsANewActivity() throws Exception {
        Page first = paired();
        String profile = ServerProfiles.activeId(first.activity);
        String session = connector.session(token, "OAuth 2").getString("id");
        JSONObject started = openOAuth(first, profile, session);
        // The first activity is torn down before the callback arrives, so the callback has to
        // start a new one.
        first.controller.pause().stop().destroy();

        Page page = Page.open(callback(started.getString("state")));
        // The new activity clears the callback data from its intent once it has taken it.
        assertNull(page.activity.getIntent().getData());
        // onPageFinished is called by hand because the resume script is only injected after the
        // page has loaded.
        shadowOf(page.web).getWebViewClient().onPageFinished(page.web, "https://pocket.local/index.html");
        assertTrue(Page.scripts().contains("window.resumeMcpOAuth&&window.resumeMcpOAuth()"));
        String payload = new JSONObject().put("profile", profile).put("attempt", started.getString("attempt_id")).toString();
        assertEquals("ready", ok(page.call(id -> page.bridge.mcpOAuth(id, "pending", payload))).getString("delivery"));
    }
}
