/*
 * Tests the pure rules behind monitoring and notifications, with times passed in as plain numbers,
 * minutes of the day or milliseconds, so no clock or service is involved. Each test builds its
 * rule object and feeds it a scripted series of calls, checking each decision in turn.
 */
package app.alteria.android;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The rules the monitor and notification jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    @Test public void quietHoursParseAndWrapMidnight() {
        // 07:30 is 7 × 60 + 30 = 450 minutes.
        assertEquals(450, QuietHours.minutes("07:30"));
        // Rejected: hour 24, a one-digit hour, minute 60, and null.
        for (String bad : new String[] {"24:00", "7:30", "07:60", null}) {
            try { QuietHours.minutes(bad); fail(bad); } catch (IllegalArgumentException expected) {}
        }
        // 23:00 to 08:00 wraps midnight: 00:30 (30) is inside, but 08:00 (480) is outside, so the
        // end is exclusive.
        assertTrue(QuietHours.active(true, 1380, 480, 30));
        assertFalse(QuietHours.active(true, 1380, 480, 480));
        // The start is inclusive: 60 is inside 60 to 120, while 23:00 (1380) is outside.
        assertTrue(QuietHours.active(true, 60, 120, 60));
        assertFalse(QuietHours.active(true, 60, 120, 1380));
        assertFalse(QuietHours.active(false, 1380, 480, 30));
        // Equal start and end is never active.
        assertFalse(QuietHours.active(true, 60, 60, 60));
    }

    @Test public void completionAlertsAggregateWithinTheCooldown() {
        CompletionAlertPolicy policy = new CompletionAlertPolicy(-1, 0);
        // The first completion alerts with banner and sound but no vibration, counting 1.
        CompletionAlertPolicy.Decision first = policy.completed(0, false, true, true);
        assertTrue(first.banner && first.sound && !first.vibration);
        assertEquals(1, first.count);
        assertFalse(policy.completed(4_000, false, true, true).alert);
        // Completions during the cooldown add up: those at 0, 4 000 and 9 000 ms give a count of
        // 3.
        assertEquals(3, policy.completed(9_000, false, true, true).count);
        // By 10 000 ms an alert fires again, with vibration when the fifth argument is true, and
        // the count restarts at 1.
        CompletionAlertPolicy.Decision again = policy.completed(10_000, false, true, true, true);
        assertTrue(again.alert && again.vibration);
        assertEquals(1, again.count);
        // Focused or all-off completions count but never restart the cooldown.
        assertFalse(policy.completed(25_000, true, true, true).alert);
        assertEquals(10_000, policy.lastAlertAt());
        assertFalse(policy.completed(40_000, false, false, false).alert);
        // A time earlier than lastAlertAt alerts at once.
        assertTrue(policy.completed(5_000, false, true, false).alert);
    }

    @Test public void completionInboxKeepsTheNewestPerSession() throws Exception {
        CompletionInbox inbox = new CompletionInbox("{}");
        assertEquals("任务已完成", inbox.notificationTitle());
        // Same session s1: seq 5 replaces seq 3, so the inbox keeps two sessions.
        inbox.add("p", new JSONObject().put("session_id", "s1").put("seq", 3).put("title", "旧"), 1);
        inbox.add("p", new JSONObject().put("session_id", "s1").put("seq", 5).put("title", "新"), 2);
        inbox.add("p", new JSONObject().put("session_id", "s2").put("seq", 1).put("title", " "), 3);
        assertEquals(2, inbox.size());
        // A blank title falls back to "远端会话". The title counts sessions and names the newest, and
        // the text lists the newest first.
        assertEquals("2 个会话已完成 · 远端会话", inbox.notificationTitle());
        assertEquals("远端会话 · 任务已完成\n新 · 任务已完成", inbox.notificationText());
        // A read with seq 4 is below the kept seq 5 and does nothing; seq 5 removes s1, leaving
        // one session after the round trip through toString.
        assertFalse(inbox.read("p", "s1", 4));
        assertTrue(inbox.read("p", "s1", 5));
        assertEquals("已完成 · 远端会话", new CompletionInbox(inbox.toString()).notificationTitle());
        for (int i = 0; i < 7; i++) inbox.add("q", new JSONObject().put("session_id", "m" + i), 10 + i);
        // Eight sessions are kept, but the text shows five lines and sums up the other 3.
        assertTrue(inbox.notificationText().endsWith("\n另有 3 个会话已完成"));
        // An entry without session_id throws.
        try { inbox.add("p", new JSONObject(), 1); fail(); } catch (org.json.JSONException expected) {}
    }

    @Test public void taskSummaryCountsAndCapsItsLines() throws Exception {
        // Rows: running with queued 2 gives execute 1 and queue 2. A blank title with waiting 1
        // becomes "未命名会话" with pending 1. The idle row with negative waiting adds nothing and is
        // left out. The goal row is listed but counted nowhere.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("title", "构建").put("status", "running").put("queued", 2))
                .put(new JSONObject().put("title", "").put("waiting", 1))
                .put(new JSONObject().put("title", "空闲").put("status", "idle").put("waiting", -4))
                .put(new JSONObject().put("title", "目标").put("goalActive", true));
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        groups.put("p1", rows);
        TaskNotificationSummary summary = new TaskNotificationSummary(groups, Map.of("p1", "办公室"));
        assertEquals("执行 1 · 待处理 1 · 排队 2", summary.counts());
        assertEquals("构建 · 执行中 · 排队 2 · 办公室\n未命名会话 · 待处理 1 · 办公室\n目标 · 目标进行中 · 办公室",
                summary.details());
        JSONArray many = new JSONArray();
        for (int i = 0; i < 11; i++) many.put(new JSONObject().put("title", "t" + i).put("status", "starting"));
        TaskNotificationSummary capped = new TaskNotificationSummary(Map.of("p2", many), Map.of());
        // Of 11 rows, 8 cards are kept; the last line sums up the other 3.
        assertEquals(8, capped.cards.length());
        assertEquals("另有 3 个任务", capped.lines.get(capped.lines.size() - 1));
        // With no name given, the profile id p2 is shown.
        assertTrue(capped.lines.get(0).endsWith(" · p2"));
        assertEquals("暂无进行中的任务，持续监控已开启",
                new TaskNotificationSummary(Map.of(), Map.of()).details());
    }

    @Test public void pollIntervalsFollowForegroundActivityAndFailures() {
        MonitorPollPolicy policy = new MonitorPollPolicy();
        // The first poll is due at once; after a finish at 0 with (true, false), the next is due
        // at 60 000 ms, not 59 999.
        assertTrue(policy.due(0, true, false));
        policy.finish(0, true, false);
        assertFalse(policy.due(59_999, true, false));
        assertTrue(policy.due(60_000, true, false));
        // A true third argument, or a false second one, makes a poll due after 3 000 ms.
        assertTrue(policy.due(3_000, true, true));
        assertTrue(policy.due(3_000, false, false));
        policy.finish(0, true, true);
        assertTrue(policy.due(15_000, true, false));
        // After three finishes with (false, false), the wait grows to 120 000 ms, and a true third
        // argument no longer shortens it.
        for (int i = 0; i < 3; i++) policy.finish(0, false, false);
        assertFalse(policy.due(119_999, true, true));
        assertTrue(policy.due(120_000, true, false));
        for (int i = 0; i < 10; i++) policy.finish(0, false, false);
        // Ten more such finishes cap the wait at 300 000 ms, while a false second argument still
        // gives 3 000 ms.
        assertTrue(policy.due(300_000, true, false));
        assertTrue(policy.due(3_000, false, false));
        policy.reset();
        // reset makes a poll due at once again.
        assertTrue(policy.due(0, true, false));
    }
}
