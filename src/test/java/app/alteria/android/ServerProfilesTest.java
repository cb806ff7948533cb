/*
 * Checks the stored server profile rules directly against the application context: the default
 * profile that exists when nothing is stored, merging saves, listings without secrets, activation
 * and deletion that keep one profile active, and rewrites made by agent linking and key login.
 * Tests build profiles through create, which saves one with a password and token and returns the
 * id of the newest listed profile.
 */
package app.alteria.android;

import android.content.Context;

import app.alteria.android.device.Device;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The profile rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerProfilesTest {
    private Context context;

    @Before public void setUp() {
        Device.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * New profiles are appended, so the last entry in the listing is the one just saved.
     */
    private String create(String name) throws Exception {
        ServerProfiles.save(context, new JSONObject().put("name", name).put("host", "h-" + name)
                .put("password", "secret").put("token", "tk"));
        JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
        return profiles.getJSONObject(profiles.length() - 1).getString("id");
    }

    @Test public void defaultProfileIsActiveWhenNothingIsStored() throws Exception {
        JSONObject active = ServerProfiles.active(context);
        assertEquals("默认服务器", active.getString("name"));
        assertEquals(Api.DEFAULT_SERVER, active.getString("apiUrl"));
        assertEquals(active.getString("id"), ServerProfiles.activeId(context));
        assertNull(ServerProfiles.get(context, "unknown"));
    }

    @Test public void saveCreatesThenMergesOverStoredFields() throws Exception {
        String id = create("a");
        assertNotEquals("default", id);
        // Saving with an existing id merges: port changes to 2222 while host and password stay as
        // first saved.
        ServerProfiles.save(context, new JSONObject().put("id", id).put("port", 2222));
        JSONObject stored = ServerProfiles.get(context, id);
        assertEquals(2222, stored.getInt("port"));
        assertEquals("h-a", stored.getString("host"));
        assertEquals("secret", stored.getString("password"));
        // A profile saved without a name still receives a non-empty one.
        ServerProfiles.save(context, new JSONObject().put("host", "nameless"));
        JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
        assertFalse(profiles.getJSONObject(profiles.length() - 1).getString("name").isEmpty());
        try {
            // Saving with an id that is not stored throws IOException instead of creating a
            // profile.
            ServerProfiles.save(context, new JSONObject().put("id", "gone").put("name", "x"));
            fail();
        } catch (IOException expected) {}
    }

    @Test public void listLeavesSecretsOut() throws Exception {
        String id = create("b");
        ServerProfiles.update(context, id, "privateKey", "KEY");
        ServerProfiles.update(context, id, "passphrase", "pass");
        JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            for (String secret : new String[] {"password", "privateKey", "passphrase", "token"})
                assertFalse(secret, profile.has(secret));
            // Only the profile created here holds a token ("tk"), so it is the only one listed as
            // paired.
            assertEquals(profile.getString("id").equals(id), profile.getBoolean("paired"));
        }
        assertEquals("KEY", ServerProfiles.get(context, id).getString("privateKey"));
    }

    @Test public void activateAndDeleteKeepOneActiveProfile() throws Exception {
        String a = create("a"), b = create("b");
        ServerProfiles.activate(context, b);
        assertEquals(b, ServerProfiles.activeId(context));
        try { ServerProfiles.activate(context, "unknown"); fail(); } catch (IOException expected) {}
        // Deleting the active profile hands the active role to another profile.
        ServerProfiles.delete(context, b);
        assertNull(ServerProfiles.get(context, b));
        assertNotEquals(b, ServerProfiles.activeId(context));
        ServerProfiles.delete(context, a);
        // Even after "default" is deleted one profile remains, and it carries the default name
        // again.
        ServerProfiles.delete(context, "default");
        JSONObject left = ServerProfiles.list(context);
        assertEquals(1, left.getJSONArray("profiles").length());
        assertEquals("默认服务器", ServerProfiles.active(context).getString("name"));
    }

    @Test public void agentLinkAndKeyLoginRewriteTheProfile() throws Exception {
        String id = create("c");
        ServerProfiles.connectAgent(context, id, "18870", "fresh", "/home/u/projects");
        JSONObject linked = ServerProfiles.get(context, id);
        assertEquals("ssh://" + id, linked.getString("apiUrl"));
        assertEquals(18870, linked.getInt("agentPort"));
        assertEquals("fresh", linked.getString("token"));
        assertEquals("/home/u/projects", linked.getString("projectRoot"));
        ServerProfiles.setKey(context, id, new JSONObject().put("id", "k1").put("privateKey", "PK")
                .put("passphrase", "pp"));
        JSONObject keyed = ServerProfiles.get(context, id);
        assertEquals("key", keyed.getString("auth"));
        assertEquals("k1", keyed.getString("keyId"));
        assertEquals("PK", keyed.getString("privateKey"));
    }
}
