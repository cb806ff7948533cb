/*
 * Keeps pending MCP OAuth authorization attempts as one JSON map stored through Secrets under a
 * single key, with each entry keyed by its state parameter. register checks an authorization URL
 * and records an attempt as "waiting". accept matches an incoming redirect by state and stores it
 * as "ready". pending reports the oldest attempt that has a callback, claim hands that callback
 * out once and marks it "submitted", and finish deletes the attempt. Each entry carries a SHA-256
 * binding of the profile's connection fields, and an attempt whose binding no longer matches is
 * not honoured.
 */
package app.alteria.android;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONObject;

final class McpOAuth {
    static final String REDIRECT = "app.alteria.android://oauth/mcp";
    private static final String KEY = "mcpOAuthAttempts";
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long MAX_AGE = 60 * 60 * 1000L;

    private static JSONObject load(Context context) throws Exception {
        JSONObject attempts = new JSONObject(Secrets.get(context, KEY, "{}"));
        Iterator<String> keys = attempts.keys();
        long now = System.currentTimeMillis();
        boolean changed = false;
        while (keys.hasNext()) {
            String key = keys.next();
            // An entry with no "created" reads as 0, so its age is huge and it is pruned. A
            // negative age, which happens when the clock moved backwards, is pruned too.
            long age = now - attempts.getJSONObject(key).optLong("created");
            if (age < 0 || age > MAX_AGE) {
                keys.remove();
                changed = true;
            }
        }
        // Storage is rewritten only when pruning removed something, so a plain read costs no
        // write.
        if (changed) {
            save(context, attempts);
        }
        return attempts;
    }

    private static void save(Context context, JSONObject attempts) throws Exception {
        Secrets.setDurable(context, KEY, attempts.toString());
    }

    /**
     * Returns the decoded value of the named parameter, "" when it appears without '=', or null
     * when absent. For example, "a=1&state=x%20y" gives "x y" for "state". A repeated name throws,
     * so "state=a&state=b" cannot be read two ways.
     */
    private static String query(URI uri, String name) throws Exception {
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String value = null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!URLDecoder.decode(kv[0], "UTF-8").equals(name)) {
                continue;
            }
            if (value != null) {
                throw new IOException("授权参数重复");
            }
            value = kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
        }
        return value;
    }

    static URI authorization(String value) throws Exception {
        URI uri = new URI(value);
        String scheme = uri.getScheme();
        // The limit is 16 × 1024 = 16,384 characters. The URL must also have a host, carry no user
        // info and use http or https.
        if (value.length() > 16 * 1024 || uri.getHost() == null || uri.getRawUserInfo() != null
                || (!"https".equals(scheme) && !"http".equals(scheme))) {
            throw new IOException("授权地址无效");
        }
        return uri;
    }

    private static String binding(Context context, String profileId) throws Exception {
        JSONObject profile = ServerProfiles.get(context, profileId);
        StringBuilder value = new StringBuilder();
        // Each field is length-prefixed so the concatenation cannot be ambiguous: "ab","c" gives
        // "2:ab1:c" while "a","bc" gives "1:a2:bc". A missing field contributes "0:".
        for (String field : new String[]{"apiUrl", "token", "host", "port", "username"}) {
            String part = profile.optString(field);
            value.append(part.length()).append(':').append(part);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : digest) {
            // Masking with 255 stops negative bytes from sign-extending, so the 32-byte digest
            // becomes exactly 64 hex characters.
            result.append(String.format("%02x", item & 255));
        }
        return result.toString();
    }

    /**
     * Returns false when the redirect is not this app's, and true once the attempt is recorded or
     * was already recorded with identical details. Every other mismatch throws.
     */
    static synchronized boolean register(Context context, JSONObject value) throws Exception {
        URI uri = authorization(value.getString("url"));
        String callback = query(uri, "redirect_uri");
        // The explicit redirectUri wins, and the URL's redirect_uri is the fallback. If neither
        // exists the fallback is null and the method returns false.
        if (!REDIRECT.equals(value.optString("redirectUri", callback))) {
            return false;
        }
        if (callback != null && !REDIRECT.equals(callback)) {
            throw new IOException("授权回调地址不匹配");
        }
        String urlState = query(uri, "state");
        String state = value.optString("state", urlState);
        // An explicit state must equal the one embedded in the URL, or an attempt could be stored
        // under a key the provider never echoes back.
        if (urlState != null && !urlState.equals(state)) {
            throw new IOException("授权状态不匹配");
        }
        if (state == null || state.isEmpty() || state.length() > 2048) {
            throw new IOException("授权状态参数无效");
        }
        String profile = value.getString("profile");
        if (!profile.equals(ServerProfiles.activeId(context))) {
            throw new IOException("服务器已切换");
        }
        // Each of session, name and attempt must be non-empty and at most 256 characters.
        for (String field : new String[]{"session", "name", "attempt"}) {
            if (value.optString(field).isEmpty() || value.optString(field).length() > 256) {
                throw new IOException("授权会话信息无效");
            }
        }
        if (!value.getString("session").matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IOException("授权会话无效");
        }
        JSONObject attempts = load(context);
        JSONObject existing = attempts.optJSONObject(state);
        // Registering the same state again with identical details is idempotent and keeps the
        // original created time. Any differing field throws instead of overwriting.
        if (existing != null) {
            if (!existing.getString("attempt").equals(value.getString("attempt"))
                    || !existing.getString("profile").equals(profile)
                    || !existing.getString("session").equals(value.getString("session"))
                    || !existing.getString("name").equals(value.getString("name"))
                    || !existing.getString("binding").equals(binding(context, profile))) {
                throw new IOException("授权状态与会话不匹配");
            }
            return true;
        }
        // A new attempt replaces older ones for the same profile, session and name, so only the
        // latest can receive a callback.
        Iterator<String> keys = attempts.keys();
        while (keys.hasNext()) {
            JSONObject attempt = attempts.getJSONObject(keys.next());
            if (profile.equals(attempt.getString("profile"))
                    && value.getString("session").equals(attempt.getString("session"))
                    && value.getString("name").equals(attempt.getString("name"))) {
                keys.remove();
            }
        }
        // After pruning and replacement, at most 16 attempts may be pending, so the 17th is
        // refused.
        if (attempts.length() >= 16) {
            throw new IOException("待处理授权过多，请先完成已有授权");
        }
        // "created" drives both the one-hour expiry in load and the oldest-first choice in
        // pending.
        attempts.put(state, new JSONObject()
                .put("profile", profile)
                .put("session", value.getString("session"))
                .put("name", value.getString("name"))
                .put("attempt", value.getString("attempt"))
                .put("state", state)
                .put("binding", binding(context, profile))
                .put("created", System.currentTimeMillis())
                .put("delivery", "waiting"));
        save(context, attempts);
        return true;
    }

    /**
     * Returns the matched attempt's profile id, or null for anything that is not a well-formed
     * redirect for a known, still-bound attempt.
     */
    static synchronized String accept(Context context, String value) throws Exception {
        if (value == null || value.length() > 16 * 1024) {
            return null;
        }
        URI uri = new URI(value);
        // Each part of REDIRECT is compared exactly: scheme, authority "oauth", path "/mcp", and
        // no fragment.
        if (!"app.alteria.android".equals(uri.getScheme()) || !"oauth".equals(uri.getRawAuthority())
                || !"/mcp".equals(uri.getRawPath()) || uri.getRawFragment() != null) {
            return null;
        }
        String state = query(uri, "state");
        // A redirect needs a state plus either a code or an error to count as a result.
        if (state == null || (query(uri, "code") == null && query(uri, "error") == null)) {
            return null;
        }
        JSONObject attempts = load(context);
        JSONObject attempt = attempts.optJSONObject(state);
        if (attempt == null
                || !attempt.getString("binding").equals(binding(context, attempt.getString("profile")))) {
            return null;
        }
        // Only the first callback is stored. Later redirects for the same state still return the
        // profile, but they cannot replace a ready or submitted callback.
        if (attempt.getString("delivery").equals("waiting")) {
            attempt.put("callback", value).put("delivery", "ready");
            save(context, attempts);
        }
        return attempt.getString("profile");
    }

    /**
     * Returns the non-secret fields of the oldest attempt for this profile that is ready or
     * submitted, or an empty object when there is none. The callback itself is never included.
     */
    static synchronized JSONObject pending(Context context, String profile) throws Exception {
        JSONObject attempts = load(context);
        Iterator<String> keys = attempts.keys();
        JSONObject selected = null;
        while (keys.hasNext()) {
            JSONObject attempt = attempts.getJSONObject(keys.next());
            if (profile.equals(attempt.getString("profile"))
                    && !attempt.getString("delivery").equals("waiting")
                    && attempt.getString("binding").equals(binding(context, profile))
                    && (selected == null || attempt.getLong("created") < selected.getLong("created"))) {
                selected = attempt;
            }
        }
        if (selected == null) {
            return new JSONObject();
        }
        JSONObject result = new JSONObject();
        for (String field : new String[]{"profile", "session", "name", "attempt", "delivery"}) {
            result.put(field, selected.getString(field));
        }
        return result;
    }

    /**
     * Matches the caller's attempt id against the "attempt" field. The callback is handed out once,
     * then removed and marked submitted, so a second claim gets an empty object.
     */
    static synchronized JSONObject claim(Context context, String profile, String attemptId) throws Exception {
        JSONObject attempts = load(context);
        Iterator<String> keys = attempts.keys();
        while (keys.hasNext()) {
            JSONObject attempt = attempts.getJSONObject(keys.next());
            if (profile.equals(attempt.getString("profile")) && attemptId.equals(attempt.getString("attempt"))) {
                if (!attempt.getString("binding").equals(binding(context, profile))) {
                    throw new IOException("服务器配置已更改");
                }
                // A waiting or already submitted attempt yields an empty object, which is how a
                // second claim gets nothing.
                if (!attempt.getString("delivery").equals("ready")) {
                    return new JSONObject();
                }
                String callback = attempt.getString("callback");
                // The callback is removed from storage before it is returned, so it cannot be read
                // again.
                attempt.remove("callback");
                attempt.put("delivery", "submitted");
                save(context, attempts);
                return new JSONObject()
                        .put("callback", callback)
                        .put("session", attempt.getString("session"))
                        .put("name", attempt.getString("name"))
                        .put("attempt", attemptId);
            }
        }
        return new JSONObject();
    }

    /**
     * Removes every stored entry with this profile and attempt id, and saves even when nothing
     * matched.
     */
    static synchronized void finish(Context context, String profile, String attemptId) throws Exception {
        JSONObject attempts = load(context);
        Iterator<String> keys = attempts.keys();
        while (keys.hasNext()) {
            JSONObject attempt = attempts.getJSONObject(keys.next());
            if (profile.equals(attempt.getString("profile")) && attemptId.equals(attempt.getString("attempt"))) {
                keys.remove();
            }
        }
        save(context, attempts);
    }
}
