/*
 * Drives the task monitor end to end. A page opened through Page pairs a profile with the
 * connector inherited from ConnectorTest and switches monitoring on, and the test runs
 * MonitorService from the intent the activity started. Each step changes the connector over HTTP,
 * then waits in poll, which moves the shadow clock and nudges the service until the expected
 * notification is posted under the hash of its key. The app's "prefs" preferences and the shadow
 * NotificationManager are the state the checks read. Order matters: the notice cursor must exist
 * before any event, and quiet hours are set just before the last failure so only that one goes to
 * the quiet channel.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The task monitor against the connector stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class MonitorJobTest extends ConnectorTest {
    /** Lets polls run: the clock moves on and the monitor is nudged, as a network change would. */
    private static void poll(BooleanSupplier done) {
        // One-element array so the lambda can update the time of the last nudge; starting at 0
        // makes the first pass nudge at once.
        long[] nudged = {0};
        Page.idleUntil(() -> {
            // Nudges are at least 200 ms apart, so main-thread work can drain between refreshes.
            // Each nudge moves the shadow clock one second, so the monitor sees time pass.
            if (System.currentTimeMillis() - nudged[0] > 200) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
                MonitorService.refresh();
                nudged[0] = System.currentTimeMillis();
            }
            // The condition is checked on every pass, whether or not it nudged; idleUntil fails
            // with "timed out" after its 20 s limit.
            return done.getAsBoolean();
        });
    }

    /**
     * Notifications are posted with the hashCode of their string key as id. Null means nothing is
     * posted under that key, including after a cancel.
     */
    private static Notification posted(ShadowNotificationManager shadow, String key) {
        return shadow.getNotification(key.hashCode());
    }

    /**
     * put changes fields in place and returns it, so the posted body is the caller's fields plus
     * notificationType and session_id, sent with the paired token.
     */
    private static void event(String type, String session, JSONObject fields) throws Exception {
        connector.call("POST", "/activity", fields.put("notificationType", type).put("session_id", session).toString(), token);
    }

    @Test public void monitorPostsTheNotificationsOfTheSessions() throws Exception {
        Page page = Page.open();
        // The returned profile id is embedded in every per-session key below, as in "attention:" +
        // profile + ":" + session.
        String profile = connector.pairedProfile(page.activity, token);
        page.bridge.monitor(true);
        // monitor(true) takes effect asynchronously; waiting on monitoring() ensures the service
        // start was requested before the started intent is read.
        Page.idleUntil(() -> page.bridge.monitoring());
        Intent started = shadowOf(page.activity).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // Stage alerts are off by default, so without this the stage notification further down
        // would never be posted.
        page.bridge.notificationOption("stage", true);
        // Robolectric only records startService, so the service is built from that intent and
        // taken through create and one start command by hand.
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(page.activity.getSystemService(NotificationManager.class));
        Context context = page.activity;
        // The first poll sets the baseline.
        poll(() -> context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("noticeCursor:" + profile, -1) >= 0);

        // The session title "修复登录" is what the completion, stage and overview titles below show.
        String session = connector.session(token, "修复登录").getString("id");
        connector.call("POST", "/sessions/" + session + "/queue", "{\"text\":\"检查日志\"}", token);
        poll(() -> posted(notifications, "pocket:completion-summary") != null);
        Notification summary = posted(notifications, "pocket:completion-summary");
        assertEquals("已完成 · 修复登录", summary.extras.getString(Notification.EXTRA_TITLE));
        JSONArray messages = new JSONObject(connector.call("GET", "/sessions/" + session, null, token)).getJSONArray("messages");
        // The connector's reply to the queued "检查日志" is the second message, and starts with "已完成："
        // followed by that text reversed.
        assertTrue(messages.getJSONObject(1).getString("text").startsWith("已完成：志日查检"));

        // Questions and approvals share one attention key per session, so the approval below takes
        // the place of the question notification.
        event("question", session, new JSONObject());
        poll(() -> posted(notifications, "attention:" + profile + ":" + session) != null);
        assertEquals("等待你的回答", posted(notifications, "attention:" + profile + ":" + session).extras.getString(Notification.EXTRA_TEXT));
        connector.call("POST", "/sessions/" + session + "/respond", "{\"answer\":\"好\"}", token);
        // Answering through /respond must withdraw the question alert; waiting for null checks
        // that it was cancelled.
        poll(() -> posted(notifications, "attention:" + profile + ":" + session) == null);
        event("approval", session, new JSONObject());
        poll(() -> posted(notifications, "attention:" + profile + ":" + session) != null);
        assertEquals("等待你的审批", posted(notifications, "attention:" + profile + ":" + session).extras.getString(Notification.EXTRA_TEXT));

        event("failure", session, new JSONObject());
        // Failures use the "event:" key, which the quiet-hours step reuses.
        poll(() -> posted(notifications, "event:" + profile + ":" + session) != null);
        event("stage", session, new JSONObject().put("stageKey", "build").put("stageText", "构建完成"));
        poll(() -> posted(notifications, "stage:" + profile + ":" + session) != null);
        assertEquals("阶段进展 · 修复登录", posted(notifications, "stage:" + profile + ":" + session).extras.getString(Notification.EXTRA_TITLE));
        // Group alerts are keyed by groupId rather than session, and show groupName in the title
        // and text as the body.
        event("group", session, new JSONObject().put("payload", new JSONObject().put("groupId", "g1")
                .put("groupName", "发布群").put("text", "准备上线").put("messageId", "m1")));
        poll(() -> posted(notifications, "group:" + profile + ":g1") != null);
        Notification group = posted(notifications, "group:" + profile + ":g1");
        assertEquals("群聊提醒 · 发布群", group.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("准备上线", group.extras.getString(Notification.EXTRA_TEXT));

        // The overview and the widget follow the sessions: one waiting for approval.
        poll(() -> notifications.getNotification(1) != null
                && "Pocket Agent · 1 个任务".equals(notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        // Same format as TaskNotificationSummary.counts: pending is 1 because the approval is
        // still unanswered.
        assertEquals("执行 0 · 待处理 1 · 排队 0",
                context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("widgetSummary", ""));

        // Quiet hours move alerts to the silent channel.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window runs from the hour before now to the hour after: at 14:xx it is 13:00 to
        // 15:00, at 00:xx it is 23:00 to 01:00, across midnight. page.call waits for the reply, so
        // the setting is stored before the next event.
        page.call(id -> page.bridge.notificationQuietHours(id, true,
                String.format("%02d:00", (hour + 23) % 24), String.format("%02d:00", (hour + 1) % 24)));
        event("failure", session, new JSONObject());
        // The earlier failure is dismissed; the new one comes in quietly.
        page.activity.getSystemService(NotificationManager.class).cancel(("event:" + profile + ":" + session).hashCode());
        poll(() -> posted(notifications, "event:" + profile + ":" + session) != null);
        assertEquals("night_quiet_v1", posted(notifications, "event:" + profile + ":" + session).getChannelId());

        page.bridge.monitor(false);
        Page.idleUntil(() -> !page.bridge.monitoring());
        // Switching off must stop MonitorService, which Robolectric records as a stopped-service
        // intent.
        assertEquals(MonitorService.class.getName(), shadowOf(page.activity).getNextStoppedService().getComponent().getClassName());
        // The hand-built service is destroyed by hand too, since nothing else ends its lifecycle.
        service.destroy();
    }
}
