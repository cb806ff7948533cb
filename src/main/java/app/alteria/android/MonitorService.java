package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorService extends Service {
    /**
     * The running instance, set near the end of onCreate and cleared in onDestroy; refresh reads
     * it, so static callers reach the live service or do nothing. It is volatile so threads other
     * than the creating one see the write.
     */
    private static volatile MonitorService current;
    /**
     * Single id for the grouped completion summary. String.hashCode is fixed by the language spec,
     * so the id is identical across process restarts and hasCompletionNotification can find a
     * notice posted by an earlier instance.
     */
    private static final int COMPLETION_ID = "pocket:completion-summary".hashCode();

    /**
     * One poll policy per profile id. It is created lazily by pollDueProfiles or by pollProfile's
     * finally block, and removed when the profile drops out of the listing.
     */
    private final Map<String, MonitorPollPolicy> schedules = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile boolean stopped;
    /**
     * Signature of the last summary that updateSummary posted; an equal signature skips the
     * repost. A computed signature always contains newline separators, so the first call can never
     * match this empty start value and always posts.
     */
    private String summarySignature = "";
    /**
     * Profile ids with a poll queued or running. Set.add returning false blocks a second
     * submission until pollProfile's finally block removes the id.
     */
    private final Set<String> polling = ConcurrentHashMap.newKeySet();
    /**
     * Latest sessions array per profile from the activity endpoint, read together with
     * profileNames when TaskNotificationSummary builds the summary.
     */
    private final Map<String, JSONArray> snapshots = new ConcurrentHashMap<>();
    private final Map<String, String> profileNames = new ConcurrentHashMap<>();
    /**
     * Completion events awaiting confirmation, keyed "profileId:sessionId"; a newer completion for
     * the same session replaces the older entry.
     */
    private final Map<String, PendingCompletion> completions = new ConcurrentHashMap<>();
    /**
     * Attention notification ids posted per profile, so pollProfile can cancel the ones whose
     * session no longer reports waiting work.
     */
    private final Map<String, Set<Integer>> attentionIds = new ConcurrentHashMap<>();
    /**
     * Built in onCreate from the persisted last alert time and count; completionAlert and
     * stageAlert both consult it and write its state back to prefs.
     */
    private CompletionAlertPolicy completionPolicy;

    /**
     * Static entry used by onStartCommand and the network-available callback. It resets every
     * profile's policy, then queues a summary refresh and a due check on the pool. If no instance
     * is running it does nothing, and a RejectedExecutionException from a pool shut down between
     * the check and the submit is swallowed.
     */
    static void refresh() {
        MonitorService service = current;
        if (service == null || service.executor == null || service.stopped) return;
        for (MonitorPollPolicy policy : service.schedules.values()) policy.reset();
        try {
            service.executor.execute(() -> {
                service.updateSummary();
                service.pollDueProfiles();
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Scheduled every three seconds and also run from refresh. It decides which profiles to poll
     * and drops state for profiles that are gone or have lost their token.
     */
    private void pollDueProfiles() {
        if (stopped) return;
        try {
            // The listing supplies only ids; ServerProfiles.get reloads each full profile so the
            // apiUrl and token captured for pollProfile are current.
            JSONArray profiles = ServerProfiles.list(this).getJSONArray("profiles");
            Set<String> active = new HashSet<>();
            boolean removedProfile = false;
            
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject listed = profiles.getJSONObject(i);
                final JSONObject planned = ServerProfiles.get(this, listed.getString("id"));
                String profileId = planned.getString("id");
                // Profiles without a token are skipped and never added to active, so the stale
                // sweep below clears their snapshot, name, schedule and agent entry.
                if (planned.optString("token").isEmpty()) continue;
                active.add(profileId);
                MonitorPollPolicy schedule = schedules.computeIfAbsent(profileId, key -> new MonitorPollPolicy());
                boolean hasCompletion = false;
                // True when any pending completion key belongs to this profile; the flag is passed
                // to due together with the background light-mode state.
                for (String key : completions.keySet()) {
                    if (key.startsWith(profileId + ":")) {
                        hasCompletion = true;
                    }
                }
                // polling.add runs only when due is true, and it succeeds only for the first
                // caller, so a profile whose previous poll has not finished is not submitted
                // again.
                if (schedule.due(SystemClock.elapsedRealtime(), LightMode.background(this), hasCompletion)
                        && polling.add(profileId)) {
                    executor.execute(() -> pollProfile(planned));
                }
            }
            
            // The sweep walks snapshot keys, so a profile that never completed a poll has nothing
            // to clear. Removing entries while iterating is allowed because ConcurrentHashMap key
            // sets are weakly consistent.
            for (String stale : snapshots.keySet()) {
                if (!active.contains(stale)) {
                    snapshots.remove(stale);
                    profileNames.remove(stale);
                    schedules.remove(stale);
                    SshAgent.close(stale);
                    removedProfile = true;
                }
            }
            // The summary is rebuilt here only when a profile was dropped, because each successful
            // poll already calls updateSummary.
            if (removedProfile) {
                updateSummary();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the boolean "notice:<name>" from prefs; for example option(context, "sound", true)
     * reads "notice:sound" and falls back to true when it is unset.
     */
    static boolean option(Context context, String name, boolean fallback) {
        return context.getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("notice:" + name, fallback);
    }

    /**
     * Converts the current local time to minutes of the day, for example 23:30 becomes 23*60+30 =
     * 1410. QuietHours.active compares that value with the start and end parsed by
     * QuietHours.minutes, which default to "23:00" and "08:00" and are disabled unless
     * "notice:quietEnabled" is set.
     */
    static boolean quietHours(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("prefs", MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        return QuietHours.active(preferences.getBoolean("notice:quietEnabled", false),
                QuietHours.minutes(preferences.getString("notice:quietStart", "23:00")),
                QuietHours.minutes(preferences.getString("notice:quietEnd", "08:00")),
                calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    /**
     * Lazily creates a low-importance channel with no sound or vibration. During quiet hours, base
     * and postCompletions reroute notifications here.
     */
    private static String quietChannel(Context context) {
        String id = "night_quiet_v1";
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(
                    id, "夜间勿扰 · 静默通知", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifications.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Builds the notification-settings JSON for the UI. The completion and monitor channels are
     * created first so the getNotificationChannel lookups below do not return null on a fresh
     * install.
     */
    static JSONObject settings(Context context) throws Exception {
        JSONObject json = new JSONObject();
        for (String name : new String[]{"complete", "completeBanner", "completeSound", "attention", "failure",
                "live", "persistentIcon", "lockscreen", "sound", "vibration"}) {
            // Ten toggles default to true; "stage" alone defaults to false.
            json.put(name, option(context, name, true));
        }
        json.put("stage", option(context, "stage", false));
        createCompletionChannels(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // This is the completion channel chosen by the current banner, sound and vibration
        // options, so the reported importance, sound and lockscreen values reflect what a real
        // completion would use.
        NotificationChannel channel = notifications.getNotificationChannel(completionChannel(context));
        json.put("systemAllowed", notifications.areNotificationsEnabled());
        json.put("completionImportance", channel.getImportance());
        json.put("completionSound", channel.getSound() != null);
        createMonitorChannels(context);
        json.put("monitorImportance", notifications.getNotificationChannel(monitorChannel(context)).getImportance());
        json.put("completionLockscreen", channel.getLockscreenVisibility());
        // Reports the system-wide lockscreen notification setting, or -1 when it is unset or
        // reading it throws SecurityException.
        try {
            json.put("systemLockscreen", Settings.Secure.getInt(context.getContentResolver(),
                    "lock_screen_show_notifications", -1));
        } catch (SecurityException ignored) {
            json.put("systemLockscreen", -1);
        }
        json.put("completionTone", NotificationSounds.selected(context));
        json.put("completionTones", NotificationSounds.choices());
        SharedPreferences preferences = context.getSharedPreferences("prefs", MODE_PRIVATE);
        json.put("quietEnabled", preferences.getBoolean("notice:quietEnabled", false));
        json.put("quietStart", preferences.getString("notice:quietStart", "23:00"));
        json.put("quietEnd", preferences.getString("notice:quietEnd", "08:00"));
        json.put("quietActive", quietHours(context));
        return json;
    }

    /**
     * The request code is the hash of "profileId:sessionId", so each session gets its own
     * PendingIntent instead of all sharing one whose extras FLAG_UPDATE_CURRENT would overwrite.
     * Empty ids leave their extra out; the summary passes "" and "", hashes ":", and opens
     * MainActivity with no target.
     */
    private static PendingIntent open(Context context, String profileId, String sessionId) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!sessionId.isEmpty()) intent.putExtra("session", sessionId);
        if (!profileId.isEmpty()) intent.putExtra("profileId", profileId);
        return PendingIntent.getActivity(context, (profileId + ":" + sessionId).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent open(String profileId, String sessionId) {
        return open(this, profileId, sessionId);
    }

    /**
     * Key for the highest sequence marked read, for example "notice:read:p1:s7", or
     * "notice:read:p1:group-g2" for a group.
     */
    private static String readKey(String profileId, String session) {
        return "notice:read:" + profileId + ":" + session;
    }

    /**
     * Scans active notifications for COMPLETION_ID. A false result tells callers that the stored
     * inbox is no longer on screen.
     */
    private static boolean hasCompletionNotification(Context context) {
        for (StatusBarNotification notification : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (notification.getId() == COMPLETION_ID) return true;
        }
        return false;
    }

    /**
     * Synchronized on the class, which is the same lock alert() takes, so marking read and posting
     * an alert never interleave. This does nothing unless MainActivity is visible. The session
     * argument is the session id or "group-<groupId>", matching the pocket.session extra.
     */
    static synchronized void markRead(Context context, String profileId, String session,
                                      long sequence) {
        // Empty ids, a non-positive sequence, or a hidden MainActivity all leave the read marker
        // and notifications untouched.
        if (profileId.isEmpty() || session.isEmpty() || sequence <= 0 || !MainActivity.visible) return;
        SharedPreferences preferences = context.getSharedPreferences("prefs", MODE_PRIVATE);
        // Taking the max keeps the marker monotonic: marking sequence 5 after 9 leaves 9 stored,
        // so a late call cannot resurrect older alerts.
        long updated = Math.max(sequence, preferences.getLong(readKey(profileId, session), 0));
        preferences.edit().putLong(readKey(profileId, session), updated).apply();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Cancels notices for this profile and session whose sequence is at or below the marker. A
        // notice without the sequence extra reads as Long.MAX_VALUE and is never cancelled here.
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            Bundle extras = notification.getNotification().extras;
            if (profileId.equals(extras.getString("pocket.profile")) && session.equals(extras.getString("pocket.session")) &&
                    extras.getLong("pocket.sequence", Long.MAX_VALUE) <= updated) {
                notifications.cancel(notification.getId());
            }
        }
        try {
            // When the completion summary has already been dismissed, the stored inbox is dropped
            // so old entries cannot reappear on the next completion.
            if (!hasCompletionNotification(context)) {
                preferences.edit().remove("notice:unreadComplete").apply();
                return;
            }
            CompletionInbox inbox = new CompletionInbox(
                    preferences.getString("notice:unreadComplete", "{}"));
            // read returns true only when entries were removed; the inbox is then reposted with
            // banner, sound and alert off, and an emptied inbox makes postCompletions cancel the
            // summary.
            if (inbox.read(profileId, session, updated)) {
                preferences.edit().putString("notice:unreadComplete", inbox.toString()).apply();
                postCompletions(context, inbox, false, false, false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shared builder for task notifications. The lockscreen option decides both visibility and
     * whether the public version shows the real title and text or a generic replacement. The
     * content intent comes from open for the given profile and session.
     */
    private Notification.Builder base(String channel, String title, String text,
                                      String profileId, String sessionId) {
        // 夜间勿扰统一开启后，只有常驻任务总览除外；其余通知一律降为静默。
        if (!channel.equals("monitor") && !channel.startsWith("monitor_") && quietHours(this)) {
            channel = quietChannel(this);
        }
        Notification publicVersion = NotificationIcons.apply(this, new Notification.Builder(
                this, channel)).setContentTitle(option(this, "lockscreen", true) ? title : "Pocket Agent")
                .setContentText(option(this, "lockscreen", true) ? text : "远端任务状态已更新")
                .setStyle(new Notification.BigTextStyle().bigText(option(this, "lockscreen", true)
                        ? text : "远端任务状态已更新")).build();
        // Each notice built here joins the "pocket.tasks" group; updateSummary clears the group on
        // its ongoing notice.
        return NotificationIcons.apply(this, new Notification.Builder(this, channel))
                .setContentTitle(title).setContentText(text).setStyle(
                new Notification.BigTextStyle().bigText(text)).setContentIntent(open(profileId, sessionId))
                .setGroup("pocket.tasks").setVisibility(option(this, "lockscreen", true)
                ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET)
                .setPublicVersion(publicVersion);
    }

    /**
     * Takes the class lock that static synchronized markRead also holds, so a read-marker update
     * and the check against it in alertUnread run one at a time.
     */
    private void alert(String profileId, JSONObject signal, String type) {
        synchronized (MonitorService.class) {
            alertUnread(profileId, signal, type);
        }
    }

    /**
     * Drops a signal whose seq is not above the stored read marker. For example, seq 12 with
     * marker 12 is skipped. A missing seq reads as 0 and never exceeds the default marker of 0.
     */
    private void alertUnread(String profileId, JSONObject signal, String type) {
        if (stopped) return;
        long sequence = signal.optLong("seq");
        long read = getSharedPreferences("prefs", MODE_PRIVATE).getLong(readKey(profileId,
                type.equals("group") ? "group-" + signal.optString("groupId")
                : signal.optString("session_id")), 0);
        if (sequence <= read) return;
        // Stage and group signals go to stageAlert; groups are additionally gated on the attention
        // option, and stages on the "stage" option inside stageAlert.
        if (type.equals("stage") || type.equals("group")) {
            if (type.equals("group") && !option(this, "attention", true)) return;
            stageAlert(profileId, signal);
            return;
        }
        // Maps the type to its toggle: complete and failure have their own, and question and
        // approval both fall under attention.
        String option = type.equals("complete") ? "complete" :
                type.equals("failure") ? "failure" : "attention";
        if (!option(this, option, true)) return;
        if (type.equals("complete")) {
            completionAlert(profileId, signal);
            return;
        }
        String sessionId = signal.optString("session_id");
        String title = signal.optString("title", "远端任务");
        String text = type.equals("failure") ? "任务或消息发送失败，请打开会话检查"
                : type.equals("approval") ? "等待你的审批" : "等待你的回答";
        String kind = type.equals("failure") ? "failures" :
                type.equals("approval") ? "approvals" : "questions";
        // The channel comes from alertChannel for the kind, so it follows the current sound and
        // vibration options; the notice auto-cancels and carries an open-session action.
        Notification.Builder builder = base(alertChannel(this, kind), title, text, profileId, sessionId)
                .addExtras(noticeExtras(profileId, signal)).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
                .addAction(new Notification.Action.Builder(null, "打开会话",
                        open(profileId, sessionId)).build());
        // One id per session and class, so a newer question or approval replaces the previous one.
        // The attention form matches the id pollProfile computes for waiting sessions, which lets
        // it cancel the notice once the wait ends.
        String id = (option.equals("attention") ? "attention:" : "event:") + profileId + ":" + sessionId;
        int notificationId = id.hashCode();
        getSystemService(NotificationManager.class).notify(notificationId, builder.build());
        if (option.equals("attention")) {
            attentionIds.computeIfAbsent(profileId, key -> ConcurrentHashMap.newKeySet()).add(notificationId);
        }
    }

    /**
     * The extras markRead matches against: profile id, session id or "group-<groupId>", and
     * sequence.
     */
    private static Bundle noticeExtras(String profileId, JSONObject signal) {
        Bundle extras = new Bundle();
        extras.putString("pocket.profile", profileId);
        extras.putString("pocket.session", signal.optString("notificationType").equals("group")
                ? "group-" + signal.optString("groupId") : signal.optString("session_id"));
        extras.putLong("pocket.sequence", signal.optLong("seq"));
        return extras;
    }

    /**
     * Returns a channel id that encodes kind, sound and vibration, for example
     * "questions_v2_silent_vibrate". Android fixes a channel's sound and vibration once it exists,
     * so each combination gets its own channel, created on first use. Failures use default
     * importance and the other kinds high importance.
     */
    static String alertChannel(Context context, String kind) {
        boolean sound = option(context, "sound", true);
        boolean vibration = option(context, "vibration", true);
        String id = kind + "_v2_" + (sound ? "sound" : "silent") + (vibration ? "_vibrate" : "_still");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications.getNotificationChannel(id) == null) {
            String label = kind.equals("questions") ? "等待回答" :
                    kind.equals("approvals") ? "等待审批" : kind.equals("stages") ? "阶段进展" :
                            kind.equals("groups") ? "群聊提醒" : "失败与异常";
            NotificationChannel channel = new NotificationChannel(id,
                    label + (sound ? " · 提示音" : " · 静音") + (vibration ? " · 振动" : ""),
                    kind.equals("failures") ? NotificationManager.IMPORTANCE_DEFAULT
                            : NotificationManager.IMPORTANCE_HIGH);
            if (!sound) channel.setSound(null, null);
            channel.enableVibration(vibration);
            if (vibration) channel.setVibrationPattern(new long[]{0, 250, 150, 350});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifications.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Derives the completion channel id; for example banner on, sound on, vibration off and tone
     * "classic" give "complete_banner_sound_v4_still". A non-classic tone is appended only when
     * sound is on, so silent channels do not multiply per tone.
     */
    private static String completionChannel(Context context, boolean banner,
                                            boolean sound, boolean vibration) {
        String id = banner ? (sound ? "complete_banner_sound_v4" : "complete_banner_silent_v4") :
                (sound ? "complete_sound_v4" : "complete_quiet_v4");
        id += vibration ? "_vibrate" : "_still";
        String tone = NotificationSounds.selected(context);
        if (sound && !tone.equals("classic")) id += "_" + tone;
        return id;
    }

    static String completionChannel(Context context) {
        return completionChannel(context, option(context, "completeBanner", true),
                option(context, "completeSound", true), option(context, "vibration", true));
    }

    /**
     * Creates all eight banner, sound and vibration combinations for the selected tone. Banner
     * channels are high importance, silent and still non-banner channels are low, and the rest are
     * default. Because the tone is part of the id, picking a new tone yields new channels carrying
     * that sound.
     */
    static void createCompletionChannels(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (boolean banner : new boolean[]{false, true}) {
            for (boolean sound : new boolean[]{false, true}) {
                for (boolean vibration : new boolean[]{false, true}) {
                    String name = "任务完成 · " + (banner ? "横幅" : "通知栏") +
                            (sound ? " · " + NotificationSounds.name(context) : " · 静音") +
                            (vibration ? " · 振动" : "");
                    NotificationChannel channel = new NotificationChannel(
                            completionChannel(context, banner, sound, vibration), name,
                            banner ? NotificationManager.IMPORTANCE_HIGH
                                    : (!sound && !vibration ? NotificationManager.IMPORTANCE_LOW
                                    : NotificationManager.IMPORTANCE_DEFAULT));
                    channel.setSound(sound ? NotificationSounds.uri(context,
                            NotificationSounds.selected(context)) : null, NotificationSounds.attributes());
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.enableVibration(vibration);
                    if (vibration) channel.setVibrationPattern(new long[]{0, 250, 150, 350});
                    notifications.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Synchronized on the instance and run under alert's class lock. It first cancels the
     * session's stage notice so progress and completion do not both show, then asks the policy
     * whether to alert, with banner, sound and vibration forced off during quiet hours.
     */
    private synchronized void completionAlert(String profileId, JSONObject signal) {
        getSystemService(NotificationManager.class).cancel(("stage:" + profileId + ":" + signal.optString("session_id")).hashCode());
        boolean quiet = quietHours(this);
        CompletionAlertPolicy.Decision decision = completionPolicy.completed(
                System.currentTimeMillis(), MainActivity.visible,
                !quiet && option(this, "completeBanner", true),
                !quiet && option(this, "completeSound", true),
                !quiet && option(this, "vibration", true));
        // Persists the policy state so a restarted service rebuilds CompletionAlertPolicy with the
        // same last alert time and count.
        getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .putLong("notice:lastCompleteAlert", completionPolicy.lastAlertAt())
                .putInt("notice:completeCount", completionPolicy.count()).apply();
        try {
            SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
            // The inbox restarts from "{}" when no completion summary is showing, so completions
            // the user dismissed do not pile up again.
            CompletionInbox inbox = new CompletionInbox(hasCompletionNotification(this) ?
                    preferences.getString("notice:unreadComplete", "{}") : "{}");
            inbox.add(profileId, signal, System.currentTimeMillis());
            preferences.edit().putString("notice:unreadComplete", inbox.toString()).apply();
            // The raw banner and sound options are passed here; postCompletions applies quiet
            // hours itself, switching channel and suppressing the alert.
            postCompletions(this, inbox, option(this, "completeBanner", true),
                    option(this, "completeSound", true), decision.alert);
        } catch (Exception ignored) {}
    }

    /**
     * Posts one notice per stage or group message. The key is "profile:sessionOrGroup:stageKey",
     * and keys already in the persisted seen list are skipped. Signals without a stageKey are
     * ignored, as are non-group stages while the stage option is off.
     */
    private void stageAlert(String profileId, JSONObject signal) {
        boolean group = signal.optString("notificationType").equals("group");
        if ((!group && !option(this, "stage", false)) || signal.optString("stageKey").isEmpty()) return;
        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        String key = profileId + ":" + (group ? signal.optString("groupId") : signal.optString("session_id"))
                + ":" + signal.optString("stageKey");
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        try {
            JSONArray saved = new JSONArray(preferences.getString("notice:stagesSeen", "[]"));
            for (int i = 0; i < saved.length(); i++) seen.add(saved.getString(i));
            if (seen.contains(key)) return;
            boolean quiet = quietHours(this);
            // Shares the completion policy with completionAlert, so stage alerts and completion
            // alerts are counted and rate-decided together.
            CompletionAlertPolicy.Decision decision = completionPolicy.completed(
                    System.currentTimeMillis(), MainActivity.visible, !quiet,
                    !quiet && option(this, "sound", true), !quiet && option(this, "vibration", true));
            // When the policy declines to alert, the notice still posts, but on the quiet channel
            // and with only-alert-once set.
            String channel = decision.alert ? alertChannel(this, group ? "groups" : "stages") : quietChannel(this);
            Notification.Builder builder = base(channel, (group ? "群聊提醒 · " :
                            "阶段进展 · ") + signal.optString("title", "远端任务"),
                    signal.optString("stageText", "子任务已完成"), profileId, group ?
                            "group-" + signal.optString("groupId") : signal.optString("session_id"))
                    .addExtras(noticeExtras(profileId, signal))
                    .setOnlyAlertOnce(!decision.alert).setAutoCancel(true).setCategory(
                    group ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_PROGRESS);
            int notificationId = ((group ? "group:" : "stage:") + profileId + ":" + (group
                    ? signal.optString("groupId") : signal.optString("session_id"))).hashCode();
            NotificationManager notifications = getSystemService(NotificationManager.class);
            // Cancelling before notify makes the post a fresh notification, so it alerts even when
            // an earlier stage notice for the same session or group is still showing.
            if (decision.alert) notifications.cancel(notificationId);
            notifications.notify(notificationId, builder.build());
            seen.add(key);
            while (seen.size() > 256) seen.remove(seen.iterator().next());
            // Seen keys are kept in insertion order and trimmed from the oldest down to 256 before
            // being saved with the policy state.
            preferences.edit().putString("notice:stagesSeen", new JSONArray(seen).toString())
                    .putLong("notice:lastCompleteAlert", completionPolicy.lastAlertAt())
                    .putInt("notice:completeCount", completionPolicy.count()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Renders the completion inbox as a single group-summary notification under COMPLETION_ID.
     * Quiet hours force no alert and the quiet channel, and an empty inbox cancels the notice. The
     * newest entry decides where a tap opens, and setNumber shows the entry count.
     */
    private static void postCompletions(Context context, CompletionInbox inbox,
                                        boolean banner, boolean allowSound,
                                        boolean shouldAlert) throws Exception {
        boolean quiet = quietHours(context);
        if (quiet) {
            shouldAlert = false;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (inbox.size() == 0) {
            notifications.cancel(COMPLETION_ID);
            return;
        }
        JSONObject latest = inbox.latest();
        String profileId = latest.getString("profile");
        String sessionId = latest.getString("session_id");
        String title = inbox.notificationTitle();
        String detail = inbox.notificationText();

        // Cancelling first when alerting makes Android treat the notice as new; otherwise it is
        // updated in place and only-alert-once keeps it silent.
        if (shouldAlert) notifications.cancel(COMPLETION_ID);
        String channel = quiet ? quietChannel(context)
                : completionChannel(context, banner, allowSound, option(context, "vibration", true));
        // Recreate the completion channels when the selected one is missing.
        if (!quiet && notifications.getNotificationChannel(channel) == null) createCompletionChannels(context);
        Notification.Builder builder = NotificationIcons.apply(context, new Notification.Builder(
                context, channel)).setContentTitle(title).setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(open(context, profileId, sessionId))
                .setVisibility(option(context, "lockscreen", true) ? Notification.VISIBILITY_PUBLIC
                        : Notification.VISIBILITY_SECRET)
                .setPublicVersion(NotificationIcons.apply(context, new Notification.Builder(
                        context, channel)).setContentTitle(option(context, "lockscreen", true)
                        ? title : "Pocket Agent").setContentText(
                        option(context, "lockscreen", true) ? detail : "远端任务状态已更新")
                        .setStyle(new Notification.BigTextStyle().bigText(
                                option(context, "lockscreen", true) ? detail : "远端任务状态已更新"))
                        .build())
                .setGroup("pocket.completions").setGroupSummary(true)
                .setGroupAlertBehavior(shouldAlert
                        ? Notification.GROUP_ALERT_SUMMARY : Notification.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true).setNumber(inbox.size())
                .setOnlyAlertOnce(!shouldAlert).setCategory(Notification.CATEGORY_MESSAGE)
                .addAction(new Notification.Action.Builder(null, "打开会话",
                        open(context, profileId, sessionId)).build());
        notifications.notify(COMPLETION_ID, builder.build());
    }

    /**
     * Posts a sample completion under the fixed id 902, so repeated tests replace each other. It
     * throws IOException with a user-facing message when notifications are disabled or the chosen
     * channel is blocked. The prompt is trimmed, falls back to a sample label when null or blank,
     * and is cut to 200 characters.
     */
    static void testCompletion(Context context, String recentPrompt) throws Exception {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (!notifications.areNotificationsEnabled()) {
            throw new IOException("系统通知权限未开启，请先在系统设置中允许通知");
        }
        createCompletionChannels(context);
        String channel = quietHours(context) ? quietChannel(context) : completionChannel(context);
        if (notifications.getNotificationChannel(channel).getImportance() == NotificationManager.IMPORTANCE_NONE) {
            throw new IOException("当前通知类别已关闭，请在通知类别中开启");
        }
        String prompt = recentPrompt == null ? "示例会话" : recentPrompt.trim();
        if (prompt.isEmpty()) prompt = "示例会话";
        if (prompt.length() > 200) prompt = prompt.substring(0, 200);
        String title = "完成通知测试 · " + prompt;
        boolean lockscreen = option(context, "lockscreen", true);
        String detail = "这是一条测试通知，可锁屏查看显示效果，不代表实际任务完成。";
        notifications.notify(902, NotificationIcons.apply(context, new Notification.Builder(
                context, channel)).setContentTitle(title).setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setVisibility(lockscreen ? Notification.VISIBILITY_PUBLIC
                        : Notification.VISIBILITY_SECRET)
                .setPublicVersion(NotificationIcons.apply(context, new Notification.Builder(
                        context, channel)).setContentTitle(lockscreen ? title : "Pocket Agent")
                        .setContentText(lockscreen ? detail : "通知测试").build())
                .setContentIntent(PendingIntent.getActivity(context, 902, new Intent(
                        context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(Notification.CATEGORY_MESSAGE).setAutoCancel(true).build());
    }

    /**
     * Fetches /activity after the stored cursor with a 15000 ms timeout and processes sessions and
     * events. A cursor of -1 means no poll has succeeded yet: that poll only records snapshots and
     * the cursor, and raises no alerts for past events.
     */
    private void pollProfile(final JSONObject scheduled) {
        boolean changed = false;
        boolean success = false;
        String profileId = scheduled.optString("id");
        long polledAt = SystemClock.elapsedRealtime();
        try {
            String cursorName = "noticeCursor:" + profileId;
            long cursor = getSharedPreferences("prefs", MODE_PRIVATE).getLong(cursorName, -1);
            JSONObject response = new JSONObject(Api.requestAt(this,
                    scheduled.getString("apiUrl"), "GET",
                    "/activity?after=" + cursor, "", null, scheduled.getString("token"), 15000));
            JSONArray sessions = response.optJSONArray("sessions");
            // Checked after the network call; returning here still runs the finally block, so the
            // polling slot is released.
            if (stopped) return;
            if (sessions == null) sessions = new JSONArray();
            profileNames.put(profileId, scheduled.optString("name", profileId));
            snapshots.put(profileId, sessions);
            Map<String, JSONObject> sessionMap = new HashMap<>();
            Set<Integer> currentAttention = new HashSet<>();
            NotificationManager notifications = getSystemService(NotificationManager.class);
            for (int sessionIndex = 0; sessionIndex < sessions.length(); sessionIndex++) {
                JSONObject session = sessions.getJSONObject(sessionIndex);
                String sessionId = session.getString("id");
                String status = session.optString("status");
                sessionMap.put(sessionId, session);
                int attentionId = ("attention:" + profileId + ":" + sessionId).hashCode();
                // A session with waiting work keeps its attention id; any other session has its
                // attention notice cancelled right away.
                if (session.optInt("waiting") > 0) currentAttention.add(attentionId);
                else notifications.cancel(attentionId);
                // changed becomes true when any session is running or starting, has queued work,
                // or has an active non-native goal; finish receives it along with the outcome.
                boolean active = status.equals("running") || status.equals("starting");
                if (active || session.optInt("queued") > 0 ||
                        (session.optBoolean("goalActive") && !session.optBoolean("goalNative"))) {
                    changed = true;
                }
            }
            Set<Integer> previousAttention = attentionIds.get(profileId);
            if (previousAttention != null) {
                // Iterates over a copy so ids can be removed from the shared set, cancelling
                // notices recorded earlier whose session is no longer waiting or no longer listed.
                for (Integer old : new HashSet<>(previousAttention)) {
                    if (!currentAttention.contains(old)) {
                        notifications.cancel(old);
                        previousAttention.remove(old);
                    }
                }
            }
            JSONArray events = response.getJSONArray("events");
            if (cursor >= 0) {
                for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
                    JSONObject event = events.getJSONObject(eventIndex);
                    JSONObject session = sessionMap.get(event.optString("session_id"));
                    // Events take the session's title when it is not blank; question and approval
                    // events with a group context use that context as title instead.
                    if (session != null && !session.optString("title").trim().isEmpty()) {
                        event.put("title", session.getString("title"));
                    }
                    String eventType = event.optString("notificationType", "");
                    if ((eventType.equals("question") || eventType.equals("approval")) &&
                            !event.optString("groupContext").isEmpty()) {
                        event.put("title", event.optString("groupContext"));
                    }
                    String sessionKey = profileId + ":" + event.optString("session_id");
                    boolean complete = eventType.equals("complete");
                    // Completions are not alerted immediately but parked for confirmation on a
                    // later poll.
                    if (complete) completions.put(sessionKey, new PendingCompletion(event));
                    else if (eventType.equals("group")) {
                        JSONObject message = event.optJSONObject("payload");
                        if (message != null) {
                            // The stage key prefers notificationKey, then root, then messageId,
                            // with a "group:" prefix, so stageAlert shows each group message once.
                            event.put("stageKey", "group:" + message.optString("notificationKey",
                                    message.optString("root", message.optString("messageId"))));
                            event.put("groupId", message.optString("groupId"));
                            event.put("stageText", message.optString("text"));
                            event.put("title", message.optString("groupName", "Agent 群聊"));
                            alert(profileId, event, "group");
                        }
                    }
                    else if (eventType.equals("question") || eventType.equals("approval") ||
                            eventType.equals("failure") || eventType.equals("stage")) {
                        alert(profileId, event, eventType);
                    }
                }
            }
            for (Map.Entry<String, PendingCompletion> pendingItem : completions.entrySet()) {
                if (!pendingItem.getKey().startsWith(profileId + ":")) continue;
                PendingCompletion pending = pendingItem.getValue();
                JSONObject session = sessionMap.get(pending.event.optString("session_id"));
                // A pending completion is dropped if the session is gone, not completionReady, or
                // has a start_seq or completed_seq above the event's seq, meaning a newer run or
                // completion superseded it. For example, event seq 40 with start_seq 35 and
                // completed_seq 40 survives.
                if (session == null || !session.optBoolean("completionReady") ||
                        session.optLong("start_seq") > pending.event.optLong("seq") ||
                        session.optLong("completed_seq") > pending.event.optLong("seq")) {
                    completions.remove(pendingItem.getKey(), pending);
                } else if (SystemClock.elapsedRealtime() - pending.time >= 3000) {
                    String completedKey = "lastComplete:" + pendingItem.getKey();
                    long runId = session.optLong("start_seq");
                    // Alerts once per run: the session's start_seq is stored under
                    // "lastComplete:profile:session", so a repeat completion event for run 35 is
                    // not alerted twice.
                    if (getSharedPreferences("prefs", MODE_PRIVATE).getLong(completedKey, -1) != runId) {
                        alert(profileId, pending.event, "complete");
                        getSharedPreferences("prefs", MODE_PRIVATE).edit().putLong(completedKey, runId).apply();
                    }
                    // The two-argument remove deletes the entry only if it is still this object,
                    // so a newer completion stored meanwhile is kept.
                    completions.remove(pendingItem.getKey(), pending);
                }
            }
            // The cursor advances only after every event is handled; any earlier exception leaves
            // it unchanged, and the same events are fetched again next time.
            getSharedPreferences("prefs", MODE_PRIVATE).edit().putLong(cursorName, response.getLong("cursor")).apply();
            updateSummary();
            success = true;
            try {
                // Passes 60_000 in background light mode and 15_000 otherwise; a failure here does
                // not undo success.
                HostManagement.syncPending(this, profileId,
                        LightMode.background(this) ? 60_000 : 15_000);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit path, including exceptions and the stopped return: it reports the
            // poll time, outcome and activity flag, then frees the profile for the next due check.
            schedules.computeIfAbsent(profileId, key -> new MonitorPollPolicy())
                    .finish(polledAt, success, changed);
            polling.remove(profileId);
        }
    }

    /**
     * Rebuilds the ongoing summary notification and the widget prefs from snapshots. The signature
     * covers the counts, cards, lockscreen and live options, monitor channel and details, so a
     * change in any of them reposts, while an unchanged state costs nothing.
     */
    private synchronized void updateSummary() {
        if (stopped) return;
        TaskNotificationSummary model = new TaskNotificationSummary(snapshots, profileNames);
        JSONArray cards = model.cards;
        String summary = model.counts();
        String signature = snapshots.size() + "\n" + summary + "\n" + cards.toString() +
                "\n" + option(this, "lockscreen", true) + "\n" + option(this, "live", true) +
                "\n" + monitorChannel(this) + "\n" + model.details();
        if (signature.equals(summarySignature)) return;
        getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("widgetSummary", summary)
                .putString("widgetTasks", cards.toString()).putLong("widgetUpdated", System.currentTimeMillis()).apply();
        // The title shows the active task count when there is one, otherwise the number of
        // profiles with a snapshot.
        String title = model.active > 0 ? "Pocket Agent · " + model.active + " 个任务" :
                "Pocket Agent · " + snapshots.size() + " 台服务器";
        String text = option(this, "live", true) ? summary + "\n" + model.details() : summary;
        createMonitorChannels(this);
        // Id 1 matches startForeground, so this replaces the foreground notice. setContentText
        // overrides the collapsed line with the counts, while the big text from base keeps the
        // details when live is on.
        getSystemService(NotificationManager.class).notify(1,
                base(monitorChannel(this), title, text, "", "")
                        .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                        .setGroup(null).setCategory(Notification.CATEGORY_SERVICE)
                        .setContentText(summary).build());
        TaskWidget.updateAll(this);
        summarySignature = signature;
    }

    /** 常驻通知渠道按图标可见性选择。 */
    static String monitorChannel(Context context) {
        // persistentIcon true picks the default-importance status channel; false picks the
        // IMPORTANCE_MIN channel, which Android shows without a status bar icon.
        return option(context, "persistentIcon", true)
                ? "monitor_status_v1" : "monitor_minimal_v1";
    }

    /**
     * Creates both summary channels only when missing, leaving any existing channel and the user's
     * changes to it as they are.
     */
    static void createMonitorChannels(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (boolean status : new boolean[]{true, false}) {
            String id = status ? "monitor_status_v1" : "monitor_minimal_v1";
            if (notifications.getNotificationChannel(id) != null) continue;
            NotificationChannel channel = new NotificationChannel(id,
                    status ? "任务总览 · 状态栏常驻" : "任务总览 · 静默",
                    status ? NotificationManager.IMPORTANCE_DEFAULT
                            : NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifications.createNotificationChannel(channel);
        }
    }

    /**
     * Setup order matters: channels exist before startForeground posts on one, the executor exists
     * before current is published, and polling is scheduled last.
     */
    @Override public void onCreate() {
        super.onCreate();
        SshTerminal.shared(getApplicationContext()).powerMode(LightMode.background(this));
        SshAgent.powerMode(LightMode.background(this));
        completionPolicy = new CompletionAlertPolicy(
                getSharedPreferences("prefs", MODE_PRIVATE).getLong("notice:lastCompleteAlert", -1),
                getSharedPreferences("prefs", MODE_PRIVATE).getInt("notice:completeCount", 0));
        createCompletionChannels(this);
        createMonitorChannels(this);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // 清除 live 渠道的通知，以及任务组中仍为 ongoing 的进度通知。
        for (StatusBarNotification active : notifications.getActiveNotifications()) {
            Notification notification = active.getNotification();
            if ("live".equals(notification.getChannelId()) || ("progress".equals(notification.category)
                    && "pocket.tasks".equals(notification.getGroup())
                    && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)) {
                notifications.cancel(active.getId());
            }
        }
        String[][] channels = {
                {"questions", "等待回答"}, {"approvals", "等待审批"},
                {"failures", "失败与异常"}, {"live", "实时任务卡片"},
                {"monitor", "常驻任务总览"}
        };
        for (String[] channelData : channels) {
            // Questions and approvals get high importance, live and monitor low, and failures
            // default; vibration is enabled only at default importance or above.
            int importance = (channelData[0].equals("questions") || channelData[0].equals("approvals")) ?
                    NotificationManager.IMPORTANCE_HIGH :
                    (channelData[0].equals("live") || channelData[0].equals("monitor")) ?
                            NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelData[0], channelData[1], importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(importance >= NotificationManager.IMPORTANCE_DEFAULT);
            notifications.createNotificationChannel(channel);
        }
        // Android requires a started foreground service to call startForeground promptly; id 1 is
        // later reused by updateSummary.
        startForeground(1, base(monitorChannel(this), "Pocket Agent",
                "正在同步远端任务状态", "", "").setOngoing(true).setGroup(null)
                .setShowWhen(false).setOnlyAlertOnce(true).setCategory(
                        Notification.CATEGORY_SERVICE).build());
        executor = Executors.newScheduledThreadPool(4);
        current = this;
        try {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { MonitorService.refresh(); }
            };
            // Each time a network becomes available, refresh resets the schedules and polls. If
            // registration throws, the callback is nulled so onDestroy skips unregistering.
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
        // An initial delay of 0 polls at once; fixed delay leaves three seconds between the end of
        // one run and the start of the next.
        executor.scheduleWithFixedDelay(this::pollDueProfiles, 0, 3, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command refreshes immediately; START_STICKY asks Android to recreate the
        // service after it is killed.
        refresh(); return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // stopped is set first so queued or running tasks bail out at their checks, then
        // shutdownNow interrupts the pool and rejects new submissions, which refresh swallows.
        stopped = true;
        current = null;
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
        }
        if (executor != null) executor.shutdownNow();
        TaskWidget.updateAll(this);
        super.onDestroy();
    }

    /**
     * Holds a completion event and when it was first seen; elapsedRealtime is monotonic, so the
     * 3000 ms wait is unaffected by wall-clock changes.
     */
    private static class PendingCompletion {
        final JSONObject event;
        final long time = SystemClock.elapsedRealtime();

        PendingCompletion(JSONObject event) { this.event = event; }
    }
}
