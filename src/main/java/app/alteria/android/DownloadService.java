/*
 * Runs background downloads of project files from a server into an app subfolder of the public
 * Download directory, as a foreground service holding a partial wake lock. Download records and
 * pending work live in static maps guarded by the class monitor, and the records are saved to
 * shared preferences as a JSON array. enqueue adds records and starts the service, onStartCommand
 * hands undispatched work to a two-thread pool, and runDownload writes through MediaStore on API
 * 29 and later or to a plain file otherwise, then records the final status. Every static entry
 * point calls load before reading records. The service stops itself once no work is pending.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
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

public class DownloadService extends Service {
    /**
     * Download records by id, kept in insertion order so that persist can trim the oldest first.
     * Each record holds a status, a detail text and, while writing, the location of the partial
     * output.
     */
    private static final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
    /**
     * Unfinished jobs keyed by the same ids as records. An entry is removed only in runDownload's
     * finally block, and an empty map is what lets the service stop.
     */
    private static final Map<String, Work> pending = new HashMap<>();
    /**
     * At most two downloads stream at once; later jobs wait in the pool's queue even though their
     * records already say downloading.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static boolean loaded;
    /**
     * Lets the static progress callback reach the running instance's notification; it is cleared
     * in onDestroy.
     */
    private static volatile DownloadService current;
    private PowerManager.WakeLock wake;
    /**
     * Newest start id, used by the deferred stop so that stopSelfResult has no effect if a newer
     * start command has arrived since.
     */
    private int latestStart;
    private long lastNotification;

    /**
     * One job per download: a private copy of the server JSON, the project and path, and a control
     * shared by cancel and the downloader. dispatched stops a later start command from submitting
     * the same job twice.
     */
    private static final class Work {
        final JSONObject server;
        final String project;
        final String path;
        final Api.UploadControl control = new Api.UploadControl();
        boolean dispatched;

        Work(JSONObject server, String project, String path) {
            this.server = server;
            this.project = project;
            this.path = path;
        }
    }

    /**
     * Statuses that count as in progress; persist never trims these, and clearFinished keeps them.
     */
    private static boolean active(JSONObject record) { return Arrays.asList("queued", "downloading", "cancelling").contains(record.optString("status")); }
    /**
     * Fills records from preferences once per process. A corrupt stored array is read as empty,
     * and entries without an id are skipped.
     */
    private static synchronized void load(Context context) throws JSONException {
        if (loaded) return;
        JSONArray stored;
        try { stored = new JSONArray(context.getSharedPreferences("downloads", MODE_PRIVATE).getString("records", "[]")); }
        catch (JSONException ignored) { stored = new JSONArray(); }
        for (int i = 0; i < stored.length(); i++) {
            JSONObject record = stored.optJSONObject(i);
            if (record == null || record.optString("id").isEmpty()) continue;
            // A download still active in the stored records was interrupted by the end of the previous process.
            if (active(record)) {
                discardPartial(context, record);
                record.put("status", "failed").put("detail", "应用进程已结束，下载中断，请重新下载");
            }
            // A duplicate id replaces the earlier value but keeps the earlier position in the
            // order.
            records.put(record.getString("id"), record);
        }
        loaded = true;
        // Writes back at once so the failed status of interrupted downloads survives.
        persist(context);
    }
    /**
     * Removes a partial MediaStore row or file. Errors are ignored so that loading continues, and
     * the location keys are cleared either way.
     */
    private static void discardPartial(Context context, JSONObject record) {
        String pendingUri = record.optString("pendingUri"), pendingFile = record.optString("pendingFile");
        try {
            if (!pendingUri.isEmpty()) context.getContentResolver().delete(Uri.parse(pendingUri), null, null);
            if (!pendingFile.isEmpty()) new File(pendingFile).delete();
        } catch (Exception ignored) {}
        record.remove("pendingUri"); record.remove("pendingFile");
    }
    /**
     * Each pass drops the first record that is not active. If every record beyond 100 is active,
     * the loop stops and more than 100 are kept. commit writes synchronously.
     */
    private static synchronized void persist(Context context) {
        // Keep at most 100 records, dropping the oldest finished ones first.
        while (records.size() > 100) {
            String oldest = null;
            for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
                if (!active(entry.getValue())) { oldest = entry.getKey(); break; }
            }
            if (oldest == null) break;
            records.remove(oldest);
        }
        context.getSharedPreferences("downloads", MODE_PRIVATE).edit().putString("records", new JSONArray(records.values()).toString()).commit();
    }
    static synchronized String snapshot(Context context) throws JSONException { load(context); return new JSONArray(records.values()).toString(); }
    static synchronized void clearFinished(Context context) throws JSONException {
        load(context);
        records.entrySet().removeIf(entry -> !active(entry.getValue()));
        persist(context);
    }
    /**
     * Returns a copy of a completed record, so callers cannot change the shared one. Records
     * without savedName get it from the text after the fixed detail prefix. A name with a slash or
     * backslash, or a name of "." or "..", is rejected so it cannot point outside the folder.
     */
    static synchronized JSONObject completed(Context context, String id) throws Exception {
        load(context); JSONObject record = records.get(id);
        if (record == null || !"completed".equals(record.optString("status"))) throw new IOException("下载文件不存在或尚未完成");
        boolean migrated = false;
        if (record.optString("savedName").isEmpty()) {
            String detail = record.optString("detail"), prefix = "已保存到 Download/Pocket Agent/";
            if (!detail.startsWith(prefix)) throw new IOException("旧下载记录缺少文件位置，请打开系统下载目录");
            String savedName = detail.substring(prefix.length());
            if (savedName.isEmpty() || savedName.contains("/") || savedName.contains("\\") || savedName.equals(".") || savedName.equals("..")) throw new IOException("下载文件位置无效");
            record.put("savedName", savedName);
            migrated = true;
        }
        if (Build.VERSION.SDK_INT >= 29 && record.optString("uri").isEmpty()) {
            // Looks up the saved item by display name and relative path; if no row matches, uri
            // stays empty.
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID}, MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?", new String[]{record.getString("savedName"), Environment.DIRECTORY_DOWNLOADS + "/Pocket Agent/"}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    record.put("uri", ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
                    migrated = true;
                }
            }
        }
        // Saves only when a missing field was filled in.
        if (migrated) persist(context);
        return new JSONObject(record.toString());
    }
    /**
     * Comparing canonical paths rejects names that resolve outside the download folder. The result
     * must also be an existing regular file.
     */
    static File completedFile(Context context, String id) throws Exception {
        JSONObject record = completed(context, id);
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Pocket Agent");
        File file = new File(directory, record.getString("savedName")).getCanonicalFile();
        if (!directory.getCanonicalFile().equals(file.getParentFile()) || !file.isFile()) throw new FileNotFoundException("文件已移动或删除");
        return file;
    }
    /**
     * Does nothing for an unknown id, a finished record or a job without work. After the status is
     * set to cancelling, progress stops overwriting it, because progress only updates downloading
     * records.
     */
    static void cancel(Context context, String id) throws Exception {
        Work work;
        synchronized (DownloadService.class) {
            load(context); work = pending.get(id); JSONObject record = records.get(id);
            if (work == null || record == null || !active(record)) return;
            record.put("status", "cancelling").put("detail", "正在取消下载…"); persist(context);
        }
        work.control.cancel();
    }
    /**
     * Checks every path before creating any record, so one bad path rejects the whole batch. A
     * batch must hold 1 to 100 paths, and pending plus new must stay at or below 100; for example,
     * 80 pending plus 30 new is refused.
     */
    static synchronized String enqueue(Context context, JSONObject server, String project, JSONArray paths) throws Exception {
        load(context);
        if (!project.matches("[A-Za-z0-9_-]{1,128}") || paths.length() < 1 || paths.length() > 100) throw new IOException("下载选择无效，单次最多 100 个文件");
        if (pending.size() + paths.length() > 100) throw new IOException("后台下载任务过多，请稍后再试");
        List<String> clean = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) { String path = paths.getString(i); DownloadPaths.validate(path); clean.add(path); }
        List<String> ids = new ArrayList<>();
        for (String path : clean) {
            String id = UUID.randomUUID().toString();
            JSONObject record = new JSONObject().put("id", id).put("profile", server.getString("id"))
                    .put("server", server.optString("name")).put("path", path).put("name", DownloadPaths.filename(path))
                    .put("time", System.currentTimeMillis()).put("status", "queued").put("detail", "等待后台下载");
            records.put(id, record); pending.put(id, new Work(new JSONObject(server.toString()), project, path)); ids.add(id);
        }
        persist(context);
        try { context.startForegroundService(new Intent(context, DownloadService.class)); }
        catch (RuntimeException error) {
            // If the service cannot start, this batch's records and jobs are rolled back.
            for (String id : ids) { pending.remove(id); records.remove(id); }
            persist(context); throw new IOException("无法启动后台下载服务，请重试", error);
        }
        return new JSONObject().put("queued", true).put("count", ids.size()).toString();
    }

    /**
     * Notification id 4 is shared with the progress updates. The wake lock is held until
     * onDestroy.
     */
    @Override public void onCreate() {
        super.onCreate(); current = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("downloads", "后台文件下载", NotificationManager.IMPORTANCE_LOW));
        startForeground(4, notification("准备下载", 0, false));
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:Download");
        wake.acquire();
    }
    /**
     * A false determinate shows an indeterminate bar. Tapping opens the main activity with the
     * openDownloads extra.
     */
    private Notification notification(String text, int percent, boolean determinate) {
        return NotificationIcons.apply(this, new Notification.Builder(this, "downloads")).setContentTitle("后台文件下载").setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, percent, !determinate)
                .setContentIntent(PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class).putExtra("openDownloads", true), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)).build();
    }
    /**
     * START_NOT_STICKY means downloads are not resumed after the process dies; load later marks
     * those records failed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        synchronized (DownloadService.class) {
            for (Map.Entry<String, Work> entry : new ArrayList<>(pending.entrySet())) {
                JSONObject record = records.get(entry.getKey());
                // A job that is cancelling but not yet dispatched still runs, so that runDownload
                // can end it and clean up its record and pending entry.
                if (entry.getValue().dispatched || (!record.optString("status").equals("queued") && !record.optString("status").equals("cancelling"))) continue;
                entry.getValue().dispatched = true;
                try { record.put("status", "downloading"); } catch (JSONException ignored) {}
                executor.execute(() -> runDownload(entry.getKey(), entry.getValue()));
            }
            if (pending.isEmpty()) stopSelfResult(startId);
            persist(this);
        }
        return START_NOT_STICKY;
    }

    /**
     * Checks for cancellation, reserves a destination, streams the body into it, then finalizes
     * under the lock. Any exception discards the partial output.
     */
    private void runDownload(String id, Work work) {
        Uri pendingUri = null; File pendingFile = null;
        try {
            work.control.check();
            JSONObject record; synchronized (DownloadService.class) { record = records.get(id); }
            // Replaces separators, reserved characters and control characters with underscores;
            // for example, "re:port?.txt" becomes "re_port_.txt".
            String name = record.getString("name").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (name.equals(".") || name.equals("..") || name.isEmpty()) name = "file";
            String savedName = name, query = "/projects/" + Uri.encode(work.project) + "/files/download?path=" + Uri.encode(work.path);
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, savedName);
                String mime = URLConnection.guessContentTypeFromName(savedName);
                values.put(MediaStore.Downloads.MIME_TYPE, mime == null ? "application/octet-stream" : mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Pocket Agent");
                // The pending flag keeps the item hidden from other apps until it is cleared after
                // the write.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                pendingUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (pendingUri == null) throw new IOException("无法创建下载文件");
                // The location is saved before writing so that load can delete it if the process
                // dies mid-download.
                synchronized (DownloadService.class) { record.put("pendingUri", pendingUri.toString()); persist(this); }
                // MediaStore may pick a different display name to avoid a clash, so the name
                // actually used is read back.
                try (Cursor cursor = getContentResolver().query(pendingUri, new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) savedName = cursor.getString(0);
                }
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Pocket Agent");
                if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("无法创建下载目录");
                synchronized (DownloadService.class) {
                    // createNewFile fails when the name exists, so the loop tries "a.txt", then
                    // "1-a.txt", "2-a.txt" and so on.
                    pendingFile = new File(directory, savedName); for (int i = 1; !pendingFile.createNewFile(); i++) pendingFile = new File(directory, i + "-" + savedName);
                    savedName = pendingFile.getName(); record.put("pendingFile", pendingFile.toString()); persist(this);
                }
            }
            // openOutputStream can return null; that case is checked inside the try so the stream
            // is still closed.
            OutputStream output = pendingUri != null ? getContentResolver().openOutputStream(pendingUri) : new FileOutputStream(pendingFile);
            try (output) { if (output == null) throw new IOException("无法写入下载目录"); Api.downloadPinnedAt(this, work.server, query, output, (received, total) -> progress(id, received, total), work.control); }
            synchronized (DownloadService.class) {
                // Checks again after the stream is closed, so a cancel arriving at the very end
                // still discards the file.
                work.control.check();
                // The update must change exactly one row, or the download counts as failed.
                if (pendingUri != null) { ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0); if (getContentResolver().update(pendingUri, done, null, null) != 1) throw new IOException("保存下载文件失败"); }
                record.remove("pendingUri"); record.remove("pendingFile"); record.put("status", "completed").put("savedName", savedName).put("uri", pendingUri == null ? "" : pendingUri.toString()).put("percent", 100).put("detail", "已保存到 Download/Pocket Agent/" + savedName); persist(this);
            }
        } catch (Exception error) {
            // Reached on a failure or a cancellation thrown by the control. The status is
            // cancelled when the control was flagged; otherwise it is failed, with the exception
            // message as the detail.
            if (pendingUri != null) try { getContentResolver().delete(pendingUri, null, null); } catch (Exception ignored) {}
            if (pendingFile != null) pendingFile.delete();
            synchronized (DownloadService.class) { try { JSONObject record = records.get(id); record.remove("pendingUri"); record.remove("pendingFile"); record.put("status", work.control.cancelled ? "cancelled" : "failed").put("detail", work.control.cancelled ? "下载已取消" : error.getMessage()); persist(this); } catch (JSONException ignored) {} }
        } finally {
            // Always removes the job. A notification is shown only for completed or failed
            // downloads, not cancelled ones, and only a completed one passes its id.
            synchronized (DownloadService.class) { pending.remove(id); JSONObject finished = records.get(id); if (finished != null && Arrays.asList("completed", "failed").contains(finished.optString("status"))) BackgroundTaskNotifications.show(this, (finished.optString("status").equals("completed") ? "下载完成 · " : "下载失败 · ") + finished.optString("name"), finished.optString("status").equals("completed") ? "点击打开文件或所在位置 · " + finished.optString("server") : "请查看后台下载任务 · " + finished.optString("server"), finished.optString("status").equals("completed"), "openDownloads", finished.optString("status").equals("completed") ? id : null); }
            // The stop runs on the main thread and checks pending again under the lock, so work
            // queued in the meantime keeps the service alive.
            new Handler(Looper.getMainLooper()).post(() -> { synchronized (DownloadService.class) { if (pending.isEmpty()) stopSelfResult(latestStart); } });
        }
    }
    /**
     * For example, 512 of 2048 bytes gives 25 percent. A negative total stores a null percent and
     * a generic detail. Notifications are throttled to one per second across all downloads.
     */
    private void progress(String id, long received, long total) {
        synchronized (DownloadService.class) {
            JSONObject record = records.get(id); if (record == null || !record.optString("status").equals("downloading")) return;
            try {
                int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 0;
                record.put("received", received).put("total", total).put("percent", total >= 0 ? percent : JSONObject.NULL).put("detail", total > 0 ? percent + "%" : "正在下载…");
                DownloadService service = current;
                if (service != null && SystemClock.elapsedRealtime() - service.lastNotification >= 1000) {
                    service.lastNotification = SystemClock.elapsedRealtime();
                    service.getSystemService(NotificationManager.class).notify(4, service.notification(record.optString("name") + " · " + record.optString("detail"), percent, total > 0));
                }
            } catch (JSONException ignored) {}
        }
    }
    /**
     * At the foreground time limit, every pending job is cancelled, so each worker records it as
     * cancelled, and then the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) { synchronized (DownloadService.class) { for (Work work : pending.values()) work.control.cancel(); } stopSelf(); }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Releases the wake lock only if it is still held.
     */
    @Override public void onDestroy() { current = null; if (wake != null && wake.isHeld()) wake.release(); super.onDestroy(); }
}
