/*
 * Holds unread completion events in one JSON object keyed by profile and session id, so a newer
 * event for the same session replaces the older one; the inbox is built from a JSON string and
 * written back through toString, and the notification title and text are derived from the stored
 * entries ordered by receive time.
 */
package app.alteria.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CompletionInbox {
    private final JSONObject entries;

    CompletionInbox(String json) throws JSONException {
        entries = new JSONObject(json);
    }

    void add(String profile, JSONObject event, long receivedAt) throws JSONException {
        // The event is copied through its JSON text, so adding profile and receivedAt leaves the
        // caller's object unchanged.
        JSONObject stored = new JSONObject(event.toString())
                .put("profile", profile)
                .put("receivedAt", receivedAt);
        entries.put(profile + ":" + event.getString("session_id"), stored);
    }

    boolean read(String profile, String sessionId, long seq) {
        String key = profile + ":" + sessionId;
        JSONObject event = entries.optJSONObject(key);
        // An entry whose seq is newer than the read marker stays; e.g. stored seq 7 read at seq 5
        // returns false, while an entry without seq reads as 0 and is cleared.
        if (event == null || event.optLong("seq") > seq) return false;
        entries.remove(key);
        return true;
    }

    int size() { return entries.length(); }

    String notificationTitle() throws JSONException {
        JSONObject latest = latest();
        if (latest == null) return "任务已完成";
        String title = latest.optString("title").trim();
        if (title.isEmpty()) title = "远端会话";
        // With several entries the title is the count prefix plus the latest title; with one entry
        // it is the single-completion prefix plus that title.
        return (size() > 1 ? size() + " 个会话已完成 · " : "已完成 · ") + title;
    }

    String notificationText() throws JSONException {
        List<JSONObject> values = new ArrayList<>();
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) values.add(entries.getJSONObject(keys.next()));
        values.sort((left, right) -> Long.compare(
                right.optLong("receivedAt"), left.optLong("receivedAt")));
        StringBuilder text = new StringBuilder();
        // Lists at most the five newest titles, one per line, then adds a line with how many more
        // remain, e.g. eight entries give five lines plus "3".
        for (int index = 0; index < Math.min(5, values.size()); index++) {
            if (index > 0) text.append('\n');
            String title = values.get(index).optString("title").trim();
            if (title.isEmpty()) title = "远端会话";
            text.append(title).append(" · 任务已完成");
        }
        if (values.size() > 5) {
            text.append("\n另有 ").append(values.size() - 5).append(" 个会话已完成");
        }
        return text.toString();
    }

    JSONObject latest() throws JSONException {
        Iterator<String> keys = entries.keys();
        JSONObject latest = null;
        while (keys.hasNext()) {
            JSONObject candidate = entries.getJSONObject(keys.next());
            // With >=, a later-iterated entry wins when receivedAt values tie.
            if (latest == null || candidate.optLong("receivedAt")
                    >= latest.optLong("receivedAt")) latest = candidate;
        }
        return latest;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
