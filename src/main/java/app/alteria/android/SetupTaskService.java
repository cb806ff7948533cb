/*
 * Tracks server setup tasks as JSON records in a static, insertion-ordered map that is mirrored to
 * shared preferences, and keeps a foreground service with a wake lock alive while any record is
 * running. A task starts with begin, which records it as running and starts the service.
 * attachManagement, finish and reconcileManagement then move it to remotePending, completed,
 * failed or needsTrust, and install or deploy outcomes are announced with a notification. Every
 * static entry point synchronizes on the class and calls load first, so the map is read from
 * storage once per process. When no running record remains, the live instance in current stops
 * itself with its latest start id.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupTaskService extends Service {
    private static final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
    private static boolean loaded;
    /**
     * Set in onCreate and cleared in onDestroy, so static methods can stop the service only while
     * an instance exists.
     */
    private static SetupTaskService current;
    /**
     * latestStart is the newest start id. stopSelfResult(latestStart) does nothing if a newer
     * start arrived in the meantime.
     */
    private PowerManager.WakeLock wake; private int latestStart;

    private static boolean active(JSONObject item) { return item.optString("status").equals("running"); }
    private static synchronized void load(Context c) throws JSONException {
        if (loaded) return; JSONArray saved;
        // Unparseable stored JSON falls back to an empty list, so load still completes and marks
        // itself loaded.
        try { saved = new JSONArray(c.getSharedPreferences("serverTasks", MODE_PRIVATE).getString("records", "[]")); }
        catch (JSONException error) { saved = new JSONArray(); }
        for (int index = 0; index < saved.length(); index++) {
            // Entries that are not objects, or that have no id, are dropped and disappear at the
            // next persist.
            JSONObject item = saved.optJSONObject(index); if (item == null || item.optString("id").isEmpty()) continue;
            // Tasks still marked running belonged to a previous process
            if (active(item)) item.put("status", item.optString("managementCommandId").isEmpty() ? "interrupted" : "remotePending").put("detail", item.optString("managementCommandId").isEmpty() ? "应用进程已结束，请重新检测远端状态后重试" : "任务由服务端保存，请连接后同步结果");
            records.put(item.getString("id"), item);
        }
        // The channel is created here as well as in onCreate, so it exists even if no service
        // instance has run yet.
        loaded=true; c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("server_tasks", "服务器后台任务", NotificationManager.IMPORTANCE_LOW));
        // Writes back at once any running statuses just rewritten to interrupted or remotePending.
        persist(c);
    }
    private static void persist(Context c) {
        // Drop the oldest finished records while more than 100 are kept
        while (records.size() > 100) {
                        // Picks the first record in insertion order that
                        // ManagementTaskState.unfinished rejects. With 101 records, the oldest
                        // such record is removed.
                        String removable = null; for (Map.Entry<String, JSONObject> entry : records.entrySet()) if (!ManagementTaskState.unfinished(entry.getValue())) { removable = entry.getKey(); break; }
            // If every record is unfinished, nothing can be removed, so the loop stops and more
            // than 100 records stay.
            if (removable == null) break; records.remove(removable);
        }
        // commit writes synchronously, so storage matches the map when the method returns.
        c.getSharedPreferences("serverTasks", MODE_PRIVATE).edit().putString("records", new JSONArray(records.values()).toString()).commit();
    }
    static synchronized String snapshot(Context c) throws JSONException {
        load(c); JSONArray visible = new JSONArray();
        for (JSONObject item : records.values()) {
            // Each record is copied through its string form, so adding percent never changes the
            // stored record.
            JSONObject copy = new JSONObject(item.toString());
            if (active(item) && item.optString("action").equals("deploy")) {
                // Only running deploys get a live percent, and only when RemoteSetup's progress
                // JSON contains one.
                JSONObject progress = new JSONObject(RemoteSetup.progress(item.getString("profile"))); if (progress.has("percent")) copy.put("percent", progress.optInt("percent"));
            }
            visible.put(copy);
        }
        return visible.toString();
    }
    /**
     * Keeps every record ManagementTaskState.unfinished still reports as unfinished.
     */
    static synchronized void clear(Context c) throws JSONException { load(c); records.entrySet().removeIf(entry -> !ManagementTaskState.unfinished(entry.getValue())); persist(c); }
    static synchronized String begin(Context c, String profile, String action) throws Exception {
        // Allows one running task per profile. A second begin throws before any record or service
        // start happens.
        load(c); for (JSONObject item : records.values()) if (active(item) && item.optString("profile").equals(profile)) throw new IOException("此服务器有正在进行的环境操作");
        String id = UUID.randomUUID().toString(); JSONObject server = ServerProfiles.get(c, profile);
        // The record is persisted as running before the service starts, so onStartCommand sees an
        // active task and does not stop.
        records.put(id, new JSONObject().put("id", id).put("profile", profile).put("server", server.optString("name", "服务器")).put("action", action).put("status", "running").put("time", System.currentTimeMillis()).put("detail", "正在执行远端操作")); persist(c);
        // If the foreground start is refused, the record is removed again so it does not block the
        // profile forever.
        try { c.startForegroundService(new Intent(c, SetupTaskService.class)); } catch (RuntimeException error) { records.remove(id); persist(c); throw error; } return id;
    }
    static synchronized void attachManagement(Context c, String profile, String action, String commandId, boolean remote) throws Exception {
        // Tags every running record for this profile and action. When remote is true, those
        // records stop counting as running.
        load(c); for (JSONObject item : records.values()) if (active(item) && item.optString("profile").equals(profile) && item.optString("action").equals(action)) { item.put("managementCommandId", commandId); if (remote) item.put("status", "remotePending").put("detail", "任务已由服务端托管，关闭 App 不会取消执行"); }
        persist(c); if (current != null && records.values().stream().noneMatch(SetupTaskService::active)) current.stopSelfResult(current.latestStart);
    }
    static synchronized JSONArray pendingManagement(Context c, String profile) throws Exception { load(c); return ManagementTaskState.pendingIds(records.values(), profile); }
    static synchronized void reconcileManagement(Context c, String profile, JSONArray active) throws Exception { reconcileManagement(c, profile, active, new JSONArray()); }
    static synchronized void reconcileManagement(Context c, String profile, JSONArray active, JSONArray results) throws Exception {
        load(c);
        ArrayList<JSONObject> completed = new ArrayList<>();
        // Only tasks for which reconcile returns true and whose action is install or deploy are
        // collected. Their notifications are shown after the state is saved.
        for (JSONObject task : records.values()) if (ManagementTaskState.reconcile(task, profile, active, results) && Arrays.asList("install", "deploy").contains(task.optString("action"))) completed.add(task);
        persist(c);
        for (JSONObject task : completed) BackgroundTaskNotifications.show(c, task.optString("server") + " · 后台任务", task.optString("detail"), task.optString("status").equals("completed"), "openServerTasks");
    }
    static synchronized void finish(Context c, String id, JSONObject result) {
        // Unknown ids, and records neither running nor remotePending, are ignored. Status
        // precedence is pending, then needsTrust, then ok: {ok:true, needsTrust:true} gives
        // needsTrust. A pending result removes finished again. Any exception is swallowed by the
        // catch below.
        try { JSONObject item = records.get(id); if (item == null || !active(item) && !item.optString("status").equals("remotePending")) return; boolean trust = result.optBoolean("needsTrust"); boolean ok = result.optBoolean("ok"); item.put("status", result.optBoolean("pending") ? "remotePending" : trust ? "needsTrust" : ok ? "completed" : "failed").put("finished", System.currentTimeMillis()).put("detail", result.optBoolean("pending") ? "远端任务进行中，等待结果" : trust ? "等待确认 SSH 主机，请返回服务器页重试" : ok ? "操作已完成" : "操作失败，请查看服务器执行日志并重新检测"); if (result.optJSONArray("toolResults") != null) item.put("toolResults", result.getJSONArray("toolResults")); if (!result.optString("managementCommandId").isEmpty()) item.put("managementCommandId", result.getString("managementCommandId")); if (result.optBoolean("pending")) item.remove("finished"); persist(c);
            // Pending results produce no notification. The final outcome arrives later through
            // reconciliation.
            if (!result.optBoolean("pending") && Arrays.asList("install", "deploy").contains(item.optString("action"))) BackgroundTaskNotifications.show(c, item.optString("server") + " · 后台任务", item.optString("detail"), ok, "openServerTasks");
            if (current != null && records.values().stream().noneMatch(SetupTaskService::active)) current.stopSelfResult(current.latestStart);
        } catch (Exception ignored) {}
    }
    private static PendingIntent open(Context c) { return PendingIntent.getActivity(c, 9107, new Intent(c, MainActivity.class).putExtra("openServerTasks", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Calls startForeground immediately, as startForegroundService requires. The wake lock expires
     * on its own after 30 × 60 × 1000 = 1,800,000 ms.
     */
    @Override public void onCreate() { super.onCreate(); current = this; getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("server_tasks", "服务器后台任务", NotificationManager.IMPORTANCE_LOW)); startForeground(7, NotificationIcons.apply(this, new Notification.Builder(this, "server_tasks")).setContentTitle("服务器后台任务").setContentText("正在执行检测、安装或配置").setOngoing(true).setProgress(0, 0, true).setContentIntent(open(this)).build()); wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:ServerTasks"); wake.acquire(30 * 60 * 1000L); }
    /**
     * START_NOT_STICKY keeps the system from recreating the service after a kill. Leftover running
     * records are instead rewritten by load in the next process.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { synchronized (SetupTaskService.class) { latestStart = id; if (records.values().stream().noneMatch(SetupTaskService::active)) stopSelfResult(id); return START_NOT_STICKY; } }
    /**
     * Stops when the system signals that the foreground-service time limit has run out.
     */
    @Override public void onTimeout(int id, int type) { stopSelf(); }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * current is cleared under the class lock so static callers cannot reach a destroyed instance.
     * isHeld guards against a lock that has already timed out.
     */
    @Override public void onDestroy() { synchronized (SetupTaskService.class) { current = null; } if (wake != null && wake.isHeld()) wake.release(); super.onDestroy(); }
}
