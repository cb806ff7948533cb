/*
 * Keeps a process-wide registry of upload records, saved as a JSON array in shared preferences,
 * and runs the transfers inside a foreground service that holds a partial wake lock. enqueue
 * checks the target, builds the request path, takes ownership of the selected files, stores a
 * queued record plus its pending Work, and starts the service. onStartCommand moves queued records
 * to preparing and hands them to a two-thread pool, where runUpload streams progress into the
 * record and the notification, then writes the final status and posts a stop check. All registry
 * state is guarded by the class lock, and load must run before records is read.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Runs file uploads in a visible foreground service so they continue in the background. */
public class UploadService extends Service {

    private static final String CHANNEL = "uploads";
    /**
     * The same id is used for startForeground and for the progress updates, so each update
     * replaces the foreground notification.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Insertion order matters: persist trims from the front, so the oldest finished records are
     * dropped first.
     */
    private static final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
    private static boolean loaded;
    /**
     * Holds Work only for tasks started in this process; every key also has a record, and an entry
     * is removed once its task reaches a final state.
     */
    private static final Map<String, Work> pending = new HashMap<>();
    /**
     * At most two uploads transfer at once; the rest wait in the executor queue while their
     * records show preparing.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Set in onCreate and cleared in onDestroy; progress callbacks on pool threads read it and
     * skip the notification when it is null.
     */
    private static volatile UploadService current;

    private PowerManager.WakeLock wake;
    private long lastNotification;
    /**
     * The newest start id, so a delayed stopSelfResult does nothing if a later start request has
     * arrived.
     */
    private int latestStart;

    private static final class Work {
        final SharedFiles files;
        final JSONObject server;
        final String batch;
        final String path;
        /**
         * Shared by cancel, the progress callback and the upload itself; its cancelled and
         * submitted flags decide the final status.
         */
        final Api.UploadControl control = new Api.UploadControl();

        Work(SharedFiles files, JSONObject server, String batch, String path) {
            this.files = files; this.server = server; this.batch = batch; this.path = path;
        }
    }

    /**
     * Runs once per process; stored text that does not parse falls back to an empty list, and
     * entries without an id are skipped.
     */
    private static synchronized void load(Context context) throws JSONException {
        if (loaded) return;
        JSONArray saved;
        try {
            saved = new JSONArray(context.getSharedPreferences("uploads", MODE_PRIVATE)
                    .getString("records", "[]"));
        } catch (JSONException error) {
            saved = new JSONArray();
        }
        for (int index = 0; index < saved.length(); index++) {
            JSONObject record = saved.optJSONObject(index);
            if (record == null || record.optString("id").isEmpty()) continue;
            // Running work exists only in this process. After a process
            // restart the transfer and its result are unknown.
            if (active(record)) {
                record.put("status", "unknown").put("detail",
                        "应用进程已结束，接收状态未知；请检查目标目录后再重试");
            }
            // A repeated id overwrites the earlier value but keeps the earlier position, as
            // LinkedHashMap does not reorder on put.
            records.put(record.getString("id"), record);
        }
        loaded = true;
    }

    /**
     * Statuses outside this list (completed, failed, cancelled, unknown) are final and may be
     * trimmed or cleared.
     */
    private static boolean active(JSONObject record) {
        return Arrays.asList("queued", "preparing", "uploading", "cancelling")
                .contains(record.optString("status"));
    }

    /**
     * Each pass removes the first inactive record; with 103 records whose first two are active,
     * records three to five go. If every record is active the loop stops and more than 100 are
     * kept.
     */
    private static synchronized void persist(Context context) {
        while (records.size() > 100) {
            String removeId = null;
            for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
                if (!active(entry.getValue())) { removeId = entry.getKey(); break; }
            }
            if (removeId == null) break;
            records.remove(removeId);
        }
        context.getSharedPreferences("uploads", MODE_PRIVATE).edit()
                .putString("records", new JSONArray(records.values()).toString()).commit();
    }

    static synchronized String snapshot(Context context) throws JSONException {
        load(context);
        return new JSONArray(records.values()).toString();
    }

    /**
     * Active records stay, so running uploads keep their entries.
     */
    static synchronized void clearFinished(Context context) throws JSONException {
        load(context);
        records.entrySet().removeIf(entry -> !active(entry.getValue()));
        persist(context);
    }

    /**
     * Returns quietly for an unknown id, a task without pending work, or one already finished.
     */
    static void cancel(Context context, String id) throws Exception {
        Work work;
        synchronized (UploadService.class) {
            load(context);
            work = pending.get(id);
            JSONObject record = records.get(id);
            if (work == null || record == null || !active(record)) return;
            if (record.optString("status").equals("queued")) {
                // A queued task has not been handed to the executor yet, so dropping it from
                // pending means onStartCommand never schedules it.
                work.control.cancelled = true;
                cancelled(record, work);
                pending.remove(id);
                persist(context);
                return;
            }
            // The progress callback sees this status and stops overwriting the record while the
            // transfer winds down.
            record.put("status", "cancelling").put("detail", "正在取消上传…");
            persist(context);
        }
        // Cancelling outside the registry lock, so a progress callback that
        // holds it cannot stall the cancellation.
        work.control.cancel();
    }

    static synchronized String enqueue(Context context, SharedFiles selected, String batchId,
                                       JSONObject server, String target, String path,
                                       boolean sessionTarget) throws Exception {
        load(context);
        long activeCount = records.values().stream().filter(UploadService::active).count();
        // Refuse explicitly until a slot frees.
        if (activeCount >= 20) {
            throw new IOException("后台上传任务过多，请等待部分任务完成");
        }
        // The pattern allows only 1 to 128 letters, digits, underscores or hyphens, so the target
        // can be placed in the path unescaped.
        if (!target.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("上传目标无效");
        // Example: target "directory" with path "/tmp/a b" gives
        // "/files/upload?directory=%2Ftmp%2Fa%20b&confirmed_directory=%2Ftmp%2Fa%20b"; a session
        // target "abc" gives "/sessions/abc/upload-file".
        String uploadPath = sessionTarget
                ? "/sessions/" + target + "/upload-file"
                : target.equals("directory")
                ? "/files/upload?directory=" + Uri.encode(path) + "&confirmed_directory=" + Uri.encode(path)
                : "/projects/" + target + "/files/upload?path=" + Uri.encode(path);
        SharedFiles detached = selected.detach(batchId);
        String id = UUID.randomUUID().toString();
        JSONObject record = new JSONObject().put("id", id).put("profile", server.getString("id"))
                .put("server", server.optString("name")).put("target", target)
                .put("session", sessionTarget).put("directory", path)
                .put("time", System.currentTimeMillis()).put("status", "queued")
                .put("detail", "正在等待后台上传");
        records.put(id, record);
        // The server object is rebuilt from its string form, so later changes to the caller's
        // object do not reach the running upload.
        pending.put(id, new Work(detached, new JSONObject(server.toString()), batchId, uploadPath));
        persist(context);
        try {
            Intent service = new Intent(context, UploadService.class);
            // The clip data carries the file URIs, and the flag grants the service read access to
            // them.
            service.setClipData(detached.grants());
            service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startForegroundService(service);
        } catch (RuntimeException error) {
            records.remove(id);
            pending.remove(id);
            selected.restoreTransfer(detached);
            persist(context);
            throw new IOException("无法启动后台上传服务，请重新提交", error);
        }
        return new JSONObject().put("taskId", id).put("queued", true).toString();
    }

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "后台文件上传",
                        NotificationManager.IMPORTANCE_LOW));
        // startForeground runs at once because the service was launched with
        // startForegroundService; the text shows until the first progress update.
        startForeground(NOTIFICATION_ID, notification("正在准备文件上传", 0, false));
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:Upload");
        // Held without a timeout and released in onDestroy, so the CPU stays awake as long as the
        // service lives.
        wake.acquire();
    }

    private Notification notification(String text, int percent, boolean indeterminate) {
        return NotificationIcons.apply(this, new Notification.Builder(this, CHANNEL))
                .setContentTitle("后台文件上传").setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, percent, !indeterminate)
                .setContentIntent(PendingIntent.getActivity(this, 3,
                        new Intent(this, MainActivity.class).putExtra("openUploads", true),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        synchronized (UploadService.class) {
            // Only queued records are scheduled, so repeated start commands never run the same
            // task twice; a copy is iterated because the pool threads remove entries.
            for (Map.Entry<String, Work> entry : new ArrayList<>(pending.entrySet())) {
                JSONObject record = records.get(entry.getKey());
                if (!record.optString("status").equals("queued")) continue;
                try { record.put("status", "preparing").put("detail", "正在准备文件…"); }
                catch (JSONException ignored) {}
                executor.execute(() -> runUpload(entry.getKey(), entry.getValue()));
            }
            persist(this);
            // Stops right away when nothing is pending. START_NOT_STICKY means a killed process
            // does not restart the service, and load then marks its tasks unknown.
            if (pending.isEmpty()) stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    private void runUpload(String id, Work work) {
        Context application = getApplicationContext();
        try {
            JSONObject response = work.files.upload(application, work.batch, work.server, work.path,
                    (name, index, count, sent, total) -> {
                        synchronized (UploadService.class) {
                            JSONObject record = records.get(id);
                            if (record == null || work.control.cancelled
                                    || record.optString("status").equals("cancelling")) return;
                            // Example: sent 512 of total 2048 gives 25; an unknown total of 0
                            // gives 0 instead of dividing by zero.
                            int percent = total > 0 ? (int) Math.min(100, sent * 100 / total) : 0;
                            try {
                                record.put("status", "uploading").put("percent", percent)
                                        .put("sent", sent).put("total", total).put("detail",
                                                index + "/" + count + " · " + name + " · " + percent
                                                        + "%" + (sent == total ? " · 等待服务器保存"
                                                        : ""));
                                UploadService service = current;
                                long now = SystemClock.elapsedRealtime();
                                // Throttles updates to one per second, but the final chunk (sent
                                // == total) is always shown.
                                if (service != null && (now - service.lastNotification >= 1000
                                        || sent == total)) {
                                    service.lastNotification = now;
                                    service.getSystemService(NotificationManager.class).notify(
                                            NOTIFICATION_ID, service.notification(
                                                    record.optString("server") + " · "
                                                            + record.optString("detail"), percent,
                                                    total > 0));
                                }
                            } catch (JSONException ignored) {}
                        }
                    }, work.control);
            synchronized (UploadService.class) {
                JSONObject record = records.get(id);
                JSONArray errors = response.optJSONArray("errors");
                // A non-empty errors array in the response marks the task failed, and its entries
                // are joined into the detail.
                boolean failed = errors != null && errors.length() > 0;
                List<String> failures = new ArrayList<>();
                if (failed) for (int index = 0; index < errors.length(); index++) {
                    failures.add(errors.optString(index));
                }
                record.put("status", failed ? "failed" : "completed").put("result", response)
                        .put("detail", failed ? String.join("；", failures) : "上传完成，可复制文件路径");
                // A cancel flag overrides completed or failed with cancelled or unknown, while the
                // response stays stored as the result.
                if (work.control.cancelled) cancelled(record, work);
                pending.remove(id);
                persist(application);
            }
        } catch (Exception error) {
            synchronized (UploadService.class) {
                try {
                    // The exception message becomes the detail shown for the task.
                    records.get(id).put("status", "failed").put("detail", error.getMessage());
                    if (work.control.cancelled) cancelled(records.get(id), work);
                } catch (JSONException ignored) {}
                pending.remove(id);
                persist(application);
            }
        } finally {
            synchronized (UploadService.class) {
                JSONObject record = records.get(id);
                // Cancelled and unknown outcomes get no completion notification.
                if (record != null && Arrays.asList("completed", "failed").contains(
                        record.optString("status"))) {
                    BackgroundTaskNotifications.show(application, "后台上传 · "
                                    + record.optString("server"),
                            record.optString("status").equals("completed")
                                    ? "文件上传完成" : "上传失败，请查看后台上传任务",
                            record.optString("status").equals("completed"), "openUploads");
                }
            }
            // Posted to the main thread and checked under the lock, so the service stops only when
            // no task is pending, using the newest start id.
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (UploadService.class) {
                    if (pending.isEmpty()) stopSelfResult(latestStart);
                }
            });
        }
    }

    private static void cancelled(JSONObject record, Work work) throws JSONException {
        // Once data may have been submitted, local cancellation cannot tell
        // whether the server received it, so the state stays unknown.
        record.put("status", work.control.submitted ? "unknown" : "cancelled")
                .put("detail", work.control.submitted
                        ? "传输已停止，当前文件接收状态未知；请检查目标目录。已确认上传的文件保留如下"
                        : "上传已取消，已确认上传的文件保留如下");
    }

    /**
     * Clients only start the service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Cleared first so callbacks still running stop posting notifications through this
        // instance.
        current = null;
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
