/*
 * Tests the app-info, settings, profile and share-token bridge methods on a freshly opened Page,
 * which starts with one default profile. Profile operations answer later through page.call, and
 * the helper turns each reply into JSON or fails on an error. Each step builds on the last: a
 * profile is saved, edited, activated, paired, unpaired and deleted in order.
 */
package app.alteria.android;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** App info, settings, profiles (local operations) and share tokens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class ProfileJobsTest {
    /**
     * Fails the test with the bridge's error message, so later steps never parse an error reply.
     */
    private static JSONObject profiles(Page page, String operation, JSONObject body) throws Exception {
        Page.Reply reply = page.call(id -> page.bridge.profiles(id, operation, body.toString()));
        assertNull(reply.error, reply.error);
        return new JSONObject(reply.value);
    }

    /**
     * Newly saved profiles come last in the list, so this reads the one just saved or edited.
     */
    private static JSONObject last(JSONObject list) throws Exception {
        JSONArray profiles = list.getJSONArray("profiles");
        return profiles.getJSONObject(profiles.length() - 1);
    }

    @Test public void appInfoAndSettingsDescribeTheActiveProfile() throws Exception {
        Page page = Page.open();
        JSONObject info = new JSONObject(page.bridge.appInfo());
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(1, info.getInt("versionCode"));
        assertTrue(info.has("connectorVersion"));
        JSONObject settings = new JSONObject(page.bridge.settings());
        assertFalse(settings.getBoolean("paired"));
        // The unpaired default profile points at Api.DEFAULT_SERVER.
        assertEquals(Api.DEFAULT_SERVER, settings.getString("server"));
        assertEquals(ServerProfiles.activeId(page.activity), settings.getString("profileId"));
    }

    @Test public void listSaveActivateUnpairAndDelete() throws Exception {
        Page page = Page.open();
        assertEquals(1, profiles(page, "list", new JSONObject()).getJSONArray("profiles").length());
        // A save without an id creates a profile, and the reply omits the password.
        JSONObject created = last(profiles(page, "save", new JSONObject().put("name", "办公室")
                .put("apiUrl", "https://127.0.0.1:9/pocket").put("host", "127.0.0.1").put("password", "pw")));
        String id = created.getString("id");
        assertFalse(created.has("password"));
        // A save with the id edits only the given fields: name changes, host stays 127.0.0.1.
        JSONObject edited = last(profiles(page, "save", new JSONObject().put("id", id).put("name", "家里")));
        assertEquals("家里", edited.getString("name"));
        assertEquals("127.0.0.1", edited.getString("host"));
        assertEquals(id, profiles(page, "activate", new JSONObject().put("id", id)).getString("active"));
        // After activation, settings report the saved apiUrl as the server.
        assertEquals("https://127.0.0.1:9/pocket", new JSONObject(page.bridge.settings()).getString("server"));
        // A token written directly marks the profile paired; unpair clears it.
        ServerProfiles.update(page.activity, id, "token", "tk");
        assertTrue(last(profiles(page, "list", new JSONObject())).getBoolean("paired"));
        assertFalse(last(profiles(page, "unpair", new JSONObject().put("id", id))).getBoolean("paired"));
        JSONObject left = profiles(page, "delete", new JSONObject().put("id", id));
        assertEquals(1, left.getJSONArray("profiles").length());
        // Deleting the active profile leaves one profile and makes another one active.
        assertNotEquals(id, left.getString("active"));
        Page.Reply bad = page.call(reply -> page.bridge.profiles(reply, "rename", "{}"));
        assertEquals("服务器操作无效", bad.error);
    }

    @Test public void shareTokensAreKeptPerProfileAndToken() throws Exception {
        Page page = Page.open();
        String profile = ServerProfiles.activeId(page.activity);
        // set answers "ok", and get returns the stored value.
        assertEquals("ok", page.bridge.shareToken(profile, "abc_1", "set", "value-1"));
        assertEquals("value-1", page.bridge.shareToken(profile, "abc_1", "get", ""));
        // Unknown tokens and unknown profiles both read as the empty string.
        assertEquals("", page.bridge.shareToken(profile, "other", "get", ""));
        assertEquals("", page.bridge.shareToken("unknown", "abc_1", "get", ""));
        // A token name with a space and "!" is rejected, as is a value longer than 2 048
        // characters.
        assertEquals("", page.bridge.shareToken(profile, "bad token!", "set", "x"));
        assertEquals("", page.bridge.shareToken(profile, "abc_1", "set", "x".repeat(2049)));
        // The rejected writes left the earlier value in place.
        assertEquals("value-1", page.bridge.shareToken(profile, "abc_1", "get", ""));
    }
}
