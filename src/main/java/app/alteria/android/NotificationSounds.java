/*
 * Defines the fixed set of notification tones as parallel id and display-name arrays. The chosen
 * id is read from the "prefs" shared preferences, with "classic" as the fallback. Ids map to raw
 * resource URIs. Previews play through one shared MediaPlayer, and starting a new preview releases
 * the previous one.
 */
package app.alteria.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationSounds {
    /**
     * IDS and NAMES must keep the same length and order, because choices and name pair them by
     * index.
     */
    private static final String[] IDS = {
            "classic", "bell", "marimba", "kalimba", "glass", "celesta", "chimes"
    };
    private static final String[] NAMES = {
            "经典三音", "清铃", "木琴", "拇指琴", "水晶敲击", "钢片琴", "双音风铃"
    };
    private static MediaPlayer preview;

    static boolean valid(String id) {
        for (String item : IDS) {
            if (item.equals(id)) {
                return true;
            }
        }
        return false;
    }

    static String selected(Context context) {
        String id = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("notice:tone", "classic");
        // An unknown or stale stored id falls back to "classic" instead of reaching uri, which
        // would throw.
        return valid(id) ? id : "classic";
    }

    static JSONArray choices() throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            result.put(new JSONObject().put("id", IDS[i]).put("name", NAMES[i]));
        }
        return result;
    }

    static String name(Context context) {
        String id = selected(context);
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) {
                return NAMES[i];
            }
        }
        return NAMES[0];
    }

    static Uri uri(Context context, String id) {
        if (!valid(id)) {
            throw new IllegalArgumentException("未知提示音");
        }
        // "classic" maps to raw/task_complete_v3, and any other id such as "bell" maps to
        // raw/task_tone_bell.
        String raw = id.equals("classic") ? "task_complete_v3" : "task_tone_" + id;
        return Uri.parse("android.resource://" + context.getPackageName()
                + "/raw/" + raw);
    }

    static AudioAttributes attributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    static synchronized void stopPreview() {
        if (preview == null) {
            return;
        }
        preview.release();
        preview = null;
    }

    static synchronized void preview(Context context, String id) {
        stopPreview();
        // The URI's last segment is the raw resource name. It is resolved to a resource id, where
        // 0 means the app has no such resource.
        String raw = uri(context, id).getLastPathSegment();
        int resource = context.getResources().getIdentifier(raw, "raw", context.getPackageName());
        if (resource == 0) {
            throw new IllegalStateException("提示音资源缺失");
        }
        MediaPlayer player = MediaPlayer.create(context, resource, attributes(), 0);
        if (player == null) {
            throw new IllegalStateException("无法播放提示音");
        }
        preview = player;
        // Both listeners check that the finished player is still the current preview, so a late
        // callback from a replaced player cannot release the newer one.
        player.setOnCompletionListener(completed -> {
            synchronized (NotificationSounds.class) {
                if (preview == completed) {
                    stopPreview();
                }
            }
        });
        player.setOnErrorListener((failed, ignoredWhat, ignoredExtra) -> {
            synchronized (NotificationSounds.class) {
                if (preview == failed) {
                    stopPreview();
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.start();
    }
}
