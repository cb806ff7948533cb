package app.alteria.android;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server profiles, kept as one JSON document {"active": id, "profiles": [...]} in Secrets under
 * "serverProfiles", written durably because profiles hold passwords, keys and tokens. Every
 * method is static synchronized, so a load, change and save never interleave with another.
 */
final class ServerProfiles {
    /** Left out of list, which goes to the page. */
    private static final String[] SECRETS = {"password", "privateKey", "passphrase", "token"};

    /**
     * With nothing stored, one default profile exists and is active. Its id is fixed, so repeated
     * loads before the first save agree on it.
     */
    private static JSONObject load(Context context) throws Exception {
        return settle(new JSONObject(Secrets.get(context, "serverProfiles", "{}")));
    }

    /** Supplies the default profile when none is left and an active id when it is gone. */
    private static JSONObject settle(JSONObject stored) throws Exception {
        JSONArray profiles = stored.optJSONArray("profiles");
        if (profiles == null || profiles.length() == 0) {
            profiles = new JSONArray().put(new JSONObject().put("id", "default")
                    .put("name", "默认服务器").put("apiUrl", Api.DEFAULT_SERVER).put("token", ""));
            stored = new JSONObject().put("active", "default").put("profiles", profiles);
        }
        if (find(profiles, stored.optString("active")) == null) {
            stored.put("active", profiles.getJSONObject(0).getString("id"));
        }
        return stored;
    }

    private static void store(Context context, JSONObject stored) throws Exception {
        Secrets.setDurable(context, "serverProfiles", stored.toString());
    }

    private static JSONObject find(JSONArray profiles, String id) throws Exception {
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profile.getString("id").equals(id)) return profile;
        }
        return null;
    }

    private static JSONObject require(JSONObject stored, String id) throws Exception {
        JSONObject profile = find(stored.getJSONArray("profiles"), id);
        if (profile == null) throw new IOException("服务器不存在");
        return profile;
    }

    /** Each profile without its secrets, plus "paired" for a non-empty token. */
    static synchronized JSONObject list(Context context) throws Exception {
        JSONObject stored = load(context);
        JSONArray profiles = stored.getJSONArray("profiles"), visible = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject copy = new JSONObject(profiles.getJSONObject(i).toString());
            for (String secret : SECRETS) copy.remove(secret);
            visible.put(copy.put("paired",
                    !profiles.getJSONObject(i).optString("token").isEmpty()));
        }
        return new JSONObject().put("active", stored.getString("active")).put("profiles", visible);
    }

    /** A full copy, secrets included, or null for an unknown id. */
    static synchronized JSONObject get(Context context, String id) throws Exception {
        JSONObject profile = find(load(context).getJSONArray("profiles"), id);
        return profile == null ? null : new JSONObject(profile.toString());
    }

    static synchronized String activeId(Context context) throws Exception {
        return load(context).getString("active");
    }

    static synchronized JSONObject active(Context context) throws Exception {
        JSONObject stored = load(context);
        return new JSONObject(require(stored, stored.getString("active")).toString());
    }

    /**
     * An empty id creates a profile under a new id; a known id has the given fields merged over
     * the stored ones, so absent fields are kept.
     */
    static synchronized void save(Context context, JSONObject body) throws Exception {
        JSONObject stored = load(context);
        String id = body.optString("id");
        JSONObject profile;
        if (id.isEmpty()) {
            profile = new JSONObject().put("id", UUID.randomUUID().toString());
            stored.getJSONArray("profiles").put(profile);
        } else profile = require(stored, id);
        for (Iterator<String> fields = body.keys(); fields.hasNext();) {
            String field = fields.next();
            if (!field.equals("id")) profile.put(field, body.get(field));
        }
        if (profile.optString("name").trim().isEmpty()) {
            profile.put("name", "服务器 " + stored.getJSONArray("profiles").length());
        }
        store(context, stored);
    }

    static synchronized void update(Context context, String id, String field, Object value) throws Exception {
        JSONObject stored = load(context);
        require(stored, id).put(field, value);
        store(context, stored);
    }

    static synchronized void activate(Context context, String id) throws Exception {
        JSONObject stored = load(context);
        require(stored, id);
        store(context, stored.put("active", id));
    }

    /** Another profile becomes active; deleting the last one leaves the default profile. */
    static synchronized void delete(Context context, String id) throws Exception {
        JSONObject stored = load(context);
        JSONArray profiles = stored.getJSONArray("profiles"), kept = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            if (!profiles.getJSONObject(i).getString("id").equals(id)) kept.put(profiles.getJSONObject(i));
        }
        store(context, settle(stored.put("profiles", kept)));
    }

    /** Points the profile at the connector reached through its SSH tunnel (see SshAgent). */
    static synchronized void connectAgent(Context context, String id, String port, String token,
            String projectRoot) throws Exception {
        JSONObject stored = load(context);
        require(stored, id).put("apiUrl", "ssh://" + id).put("agentPort", Integer.parseInt(port))
                .put("token", token).put("projectRoot", projectRoot);
        store(context, stored);
    }

    /** Switches the profile to key login with the stored key. */
    static synchronized void setKey(Context context, String id, JSONObject key) throws Exception {
        JSONObject stored = load(context);
        require(stored, id).put("auth", "key").put("keyId", key.getString("id"))
                .put("privateKey", key.getString("privateKey"))
                .put("passphrase", key.optString("passphrase"));
        store(context, stored);
    }
}
