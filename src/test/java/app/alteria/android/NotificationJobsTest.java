/*
 * Checks read markers and notification settings through the bridge of a freshly opened Page, which
 * resets process-wide state for each test. Some bridge methods return JSON directly, such as
 * conversationReads and notificationSettings. Others answer later and go through page.call with a
 * reply id. Tests read stored values back through notificationSettings, so they check what was
 * kept as well as what was returned.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Read markers and notification settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class NotificationJobsTest {
    /**
     * Returns the platform manager; tests wrap it with shadowOf to read posted notifications.
     */
    private static NotificationManager notifications(Page page) {
        return page.activity.getSystemService(NotificationManager.class);
    }

    @Test public void readMarkersAreKeptForTheActiveProfileWhileVisible() throws Exception {
        Page page = Page.open();
        String active = ServerProfiles.activeId(page.activity);
        // A lower marker for the same session (5 after 7) does not lower the stored value, and the
        // other profile's marker is not stored at all, so one entry remains.
        page.bridge.conversationRead(active, "s1", 7);
        page.bridge.conversationRead(active, "s1", 5);
        page.bridge.conversationRead("other", "s2", 9);
        JSONObject reads = new JSONObject(page.bridge.conversationReads());
        assertEquals(1, reads.length());
        // Keys are "conversation-read:" followed by the JSON array of profile id and session id.
        assertEquals(7, reads.getLong("conversation-read:[\"" + active + "\",\"s1\"]"));
        // Once the activity is paused and stopped, markers are ignored, so s3 never adds a second
        // entry.
        page.controller.pause().stop();
        page.bridge.conversationRead(active, "s3", 9);
        assertEquals(1, new JSONObject(page.bridge.conversationReads()).length());
    }

    @Test public void optionsAndQuietHoursAreStoredAndValidated() throws Exception {
        Page page = Page.open();
        JSONObject settings = new JSONObject(page.bridge.notificationSettings());
        // Defaults: stage alerts off, completion alerts on, tone "classic".
        assertFalse(settings.getBoolean("stage"));
        assertTrue(settings.getBoolean("complete"));
        assertEquals("classic", settings.getString("completionTone"));
        page.bridge.notificationOption("stage", true);
        // Unknown option names are dropped, not stored.
        page.bridge.notificationOption("unknown", true);
        settings = new JSONObject(page.bridge.notificationSettings());
        assertTrue(settings.getBoolean("stage"));
        assertFalse(settings.has("unknown"));

        // A successful quiet-hours call replies with the stored settings, read here as
        // quietEnabled and quietStart.
        Page.Reply quiet = page.call(id -> page.bridge.notificationQuietHours(id, true, "22:30", "07:00"));
        JSONObject stored = new JSONObject(quiet.value);
        assertTrue(stored.getBoolean("quietEnabled"));
        assertEquals("22:30", stored.getString("quietStart"));
        // Equal start and end times are rejected, since such a window would never be active.
        assertEquals("开始时间和结束时间不能相同",
                page.call(id -> page.bridge.notificationQuietHours(id, true, "08:00", "08:00")).error);
        // Hour 24 is out of range, so the call fails with the invalid-time message.
        assertEquals("请选择有效时间",
                page.call(id -> page.bridge.notificationQuietHours(id, true, "24:10", "08:00")).error);
        // Both failed calls left the earlier 22:30 start in place.
        assertEquals("22:30", new JSONObject(page.bridge.notificationSettings()).getString("quietStart"));
    }

    @Test public void tonePreviewPlaysTheRawToneAndSavingRecreatesChannels() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 300 ms length so ShadowMediaPlayer can prepare and start; the
        // create listener collects each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Page page = Page.open();
        // With preview true, the tone plays once, and the stored tone below stays "classic".
        assertNull(page.call(id -> page.bridge.notificationTone(id, "bell", true)).error);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("classic", new JSONObject(page.bridge.notificationSettings()).getString("completionTone"));

        // With preview false, the tone is saved and the reply carries the new settings.
        JSONObject saved = new JSONObject(page.call(id -> page.bridge.notificationTone(id, "bell", false)).value);
        assertEquals("bell", saved.getString("completionTone"));
        assertNotNull(notifications(page).getNotificationChannel(MonitorService.completionChannel(page.activity)));
        // The completion channel id ends with the tone name, so a saved tone yields a new channel
        // that must exist.
        assertTrue(MonitorService.completionChannel(page.activity).endsWith("_bell"));
        // Names outside the known tones are rejected, even for a preview.
        assertEquals("未知提示音", page.call(id -> page.bridge.notificationTone(id, "drum", true)).error);
    }

    @Test public void testNotificationFollowsQuietHours() throws Exception {
        Page page = Page.open();
        // The test notification always uses id 902, and the title "  修复登录  " is trimmed.
        assertEquals("{}", page.call(id -> page.bridge.testCompletionNotification(id, "  修复登录  ")).value);
        Notification posted = shadowOf(notifications(page)).getNotification(902);
        assertEquals("完成通知测试 · 修复登录", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MonitorService.completionChannel(page.activity), posted.getChannelId());

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A window from one hour before to one hour after now, so quiet hours are active when the
        // notification is posted.
        String start = String.format("%02d:00", (hour + 23) % 24), end = String.format("%02d:00", (hour + 1) % 24);
        page.call(id -> page.bridge.notificationQuietHours(id, true, start, end));
        page.call(id -> page.bridge.testCompletionNotification(id, ""));
        posted = shadowOf(notifications(page)).getNotification(902);
        assertEquals("night_quiet_v1", posted.getChannelId());
        // An empty title falls back to "示例会话".
        assertEquals("完成通知测试 · 示例会话", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void channelSettingsOpenForKnownKindsOnly() throws Exception {
        Page page = Page.open();
        page.bridge.notificationChannel("questions");
        // An always-true condition drains the main looper once, so the posted start of the
        // settings screen is recorded.
        Page.idleUntil(() -> true);
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        String channel = opened.getStringExtra(Settings.EXTRA_CHANNEL_ID);
        assertEquals(MonitorService.alertChannel(page.activity, "questions"), channel);
        // The channel is created before its settings open, so the screen never points at a missing
        // channel.
        assertNotNull(notifications(page).getNotificationChannel(channel));
        // Unknown kinds start no activity.
        page.bridge.notificationChannel("secret");
        Page.idleUntil(() -> true);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
