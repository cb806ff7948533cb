/*
 * Keeps one persisted JSON update state in shared preferences and drives an in-app self-update
 * through it. check fetches a release manifest over hand-checked redirects, passes it to
 * UpdateManifest and stores the release it returns. start queues that release and launches this
 * foreground service, whose worker thread downloads the APK (trying a delta rebuild first when one
 * fits), verifies it and marks it ready; install then opens the system installer. The static
 * fields are guarded by the class lock, and every status change is saved, so calls must run in the
 * order check, start, install.
 */
package app.alteria.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateService extends Service {
    /**
     * The single download thread shared by all instances; while it is set, check and start refuse
     * to run, and only that thread clears it in runUpdate's finally block.
     */
    private static Thread worker;
    /**
     * In-memory copy of the persisted state, loaded once per process and changed only under the
     * class lock; keys used here are status, detail, channel, release, percent, received and
     * total.
     */
    private static JSONObject state;
    /**
     * Elapsed-realtime of the last saved progress, used to limit progress writes to one per 500
     * ms.
     */
    private static long lastProgress;
    /**
     * The thread this service instance started, so onDestroy interrupts its own worker and no
     * other.
     */
    private Thread ownedWorker;
    /**
     * Creation time, used by progress to stop a download after 30 minutes, the same limit as the
     * wake lock.
     */
    private long startedAt;
    private PowerManager.WakeLock wake;

    /**
     * Returns at once after the first call, because state stays set. Corrupt JSON falls back to an
     * empty object. A stored release whose versionCode is no longer above the installed one has
     * been installed, so it is dropped and every regular file in the update folder is deleted.
     * When load runs for the first time in a process no worker can exist yet, so a busy status
     * here was left by a process that died mid-task and becomes paused.
     */
    private static synchronized void load(Context context) throws Exception {
        if (state != null) return;
        try {
            state = new JSONObject(
                    context.getSharedPreferences("app-update", MODE_PRIVATE).getString("state", "{}"));
        } catch (JSONException exception) {
            state = new JSONObject();
        }
        JSONObject release = state.optJSONObject("release");
        // optLong gives 0 for a missing versionCode, so such a release is treated as already
        // installed.
        if (release != null && release.optLong("versionCode") <= installed(context)) {
            state.remove("release");
            state.put("status", "current").put("detail", "更新已安装");
            File[] old = folder(context).listFiles();
            if (old != null) for (File file : old) if (file.isFile()) file.delete();
            save(context);
        }
        if (busy()) {
            state.put("status", "paused")
                    .put("detail", "更新已暂停，可以继续下载");
            save(context);
        }
    }

    /**
     * Status values that mean a task owns the state; callers hold the class lock and have already
     * called load.
     */
    private static boolean busy() {
        return Arrays.asList("checking", "queued", "downloading", "rebuilding", "verifying",
                        "cancelling").contains(state.optString("status"));
    }

    /**
     * commit writes synchronously, so the status is on disk before the caller continues.
     */
    private static void save(Context context) {
        context.getSharedPreferences("app-update", MODE_PRIVATE).edit()
                .putString("state", state.toString()).commit();
    }

    static synchronized String snapshot(Context context) throws Exception {
        load(context);
        return state.toString();
    }

    /**
     * Clears the progress fields so a new phase never shows the previous phase's percent.
     */
    private static synchronized void update(Context context, String status, String detail)
            throws Exception {
        state.remove("percent");
        state.remove("received");
        state.remove("total");
        state.put("status", status).put("detail", detail);
        save(context);
    }

    static long installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists only from API 28; older devices fall back to the int
        // versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The busy check and the status change happen under the lock, but the network fetch runs
     * outside it so snapshot and cancel are not blocked meanwhile. Any failure sets status error
     * with the exception message and is rethrown to the caller.
     */
    static void check(Context context, String channel) throws Exception {
        if (!channel.equals("server") && !channel.equals("github"))
            throw new IOException("更新渠道无效");
        synchronized (AppUpdateService.class) {
            load(context);
            if (busy() || worker != null) throw new IOException("更新任务正在进行");
            state.put("channel", channel);
            // Any earlier release goes now, so start cannot use one checked on another channel or
            // left by a check that fails or is killed.
            state.remove("release");
            update(context, "checking", "正在检查更新…");
        }
        try {
            String source = channel.equals("server")
                    ? "https://downloads.pocket-agent.example/pocket/updates.json"
                    : "https://github.com/example-owner/pocket-agent-releases/releases/latest"
                            + "/download/updates.json";
            byte[] manifest = manifest(source), key;
            try (InputStream input = context.getAssets().open("update-public-key.der")) {
                // The public key comes from a bundled asset, read with an 8192-byte limit.
                key = UpdatePackage.bounded(input, 8192);
            }
            JSONObject signed = UpdateManifest.verify(manifest, key);
            // A null result is reported as current; otherwise the release is stored for start to
            // use.
            JSONObject release = UpdateManifest.android(signed, installed(context));
            synchronized (AppUpdateService.class) {
                state.remove("percent");
                if (release != null) state.put("release", release);
                update(context, release == null ? "current" : "available",
                        release == null ? "当前已是最新版本" : "发现新版本 " + release.getString("version"));
            }
        } catch (Exception exception) {
            synchronized (AppUpdateService.class) {
                update(context, "error", exception.getMessage() == null ? "检查更新失败"
                        : exception.getMessage());
            }
            throw exception;
        }
    }

    /**
     * Follows at most six hops. Each URL, including the first, must pass RELEASES.allowed, whose
     * second argument says whether the URL came from a redirect. A 200 body is read with a 1 MiB
     * limit, and any other non-redirect code fails. Example: a 302 with a relative Location is
     * resolved against the current URL and checked on the next pass; a seventh redirect ends in
     * the too-many-redirects error.
     */
    private static byte[] manifest(String source) throws Exception {
        String address = source;
        // Redirects are followed by hand so every hop is checked against the allowed release hosts.
        for (int redirect = 0; redirect < 6; redirect++) {
            URL url = new URL(address);
            if (!UpdateDownload.RELEASES.allowed(url, redirect > 0))
                throw new IOException("更新渠道地址无效");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Automatic following is off so no hop can skip the allowed check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            try {
                int response = connection.getResponseCode();
                if (!Arrays.asList(301, 302, 303, 307, 308).contains(response)) {
                    if (response != 200) throw new IOException("更新渠道暂不可用（HTTP " + response + "）");
                    try (InputStream input = connection.getInputStream()) {
                        return UpdatePackage.bounded(input, 1024 * 1024);
                    }
                }
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IOException("更新渠道跳转缺少地址");
                address = new URL(url, location).toString();
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("更新渠道跳转过多");
    }

    /**
     * Needs an earlier successful check on the same channel and a release still newer than the
     * installed app. Status becomes queued before the service starts so that onStartCommand finds
     * work; if startForegroundService throws, status becomes paused and the exception propagates.
     */
    static synchronized void start(Context context, String channel) throws Exception {
        load(context);
        if (busy() || worker != null) throw new IOException("更新任务正在进行");
        if (!channel.equals(state.optString("channel")))
            throw new IOException("渠道已改变，请先检查更新");
        JSONObject release = state.optJSONObject("release");
        if (release == null || release.getLong("versionCode") <= installed(context))
            throw new IOException("请先检查更新");
        update(context, "queued", "正在准备后台更新");
        // Id 75 is the download-finished notice from a previous run, so an old one is removed
        // here.
        context.getSystemService(NotificationManager.class).cancel(75);
        try {
            context.startForegroundService(
                    new Intent(context, AppUpdateService.class));
        } catch (Exception exception) {
            update(context, "paused", "无法启动后台更新，请重试");
            throw exception;
        }
    }

    /**
     * With a worker running, marks cancelling and interrupts it; runUpdate then catches
     * InterruptedIOException and records paused. A queued task with no worker yet is paused
     * directly, so onStartCommand will not start it. Any other state is left unchanged.
     */
    static synchronized void cancel(Context context) throws Exception {
        load(context);
        if (worker != null) {
            update(context, "cancelling", "正在暂停，已下载内容会保留");
            worker.interrupt();
        } else if (state.optString("status").equals("queued"))
            update(context, "paused", "更新已暂停");
    }

    /**
     * Lives in the app's private files directory and is created on demand.
     */
    private static File folder(Context context) throws IOException {
        File file = new File(context.getFilesDir(), "app-updates");
        if (!file.isDirectory() && !file.mkdirs()) throw new IOException("无法创建更新目录");
        return file;
    }

    /**
     * The file name is the release's sha256 value plus .apk, the same name runUpdate writes.
     * Throws unless status is ready, a release is stored and the file exists.
     */
    static synchronized File ready(Context context) throws Exception {
        load(context);
        JSONObject release = state.optJSONObject("release");
        if (!"ready".equals(state.optString("status")) || release == null)
            throw new IOException("更新安装包尚未就绪");
        File file = new File(folder(context),
                UpdatePackage.hash(release, "sha256") + ".apk");
        if (!file.isFile()) throw new IOException("更新安装包已被清理，请重新下载");
        return file;
    }

    /**
     * Checks in this order: size and SHA-256 against the release, package name, versionCode equal
     * to the release and above the installed one, then identical signer sets with the installed
     * app. Each mismatch throws IOException. The set comparison ignores order, but one extra or
     * missing signer fails.
     */
    static void verifyApk(Context context, File file, JSONObject release) throws Exception {
        if (file.length() != release.getLong("sizeBytes")
                || !UpdatePackage.sha256(file).equals(release.getString("sha256")))
            throw new IOException("安装包校验失败");
        PackageManager packages = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        if (archive == null
                || !context.getPackageName().equals(archive.packageName))
            throw new IOException("安装包身份不匹配");
        long candidate = Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode() : archive.versionCode;
        if (candidate != release.getLong("versionCode")
                || candidate <= installed(context)) throw new IOException("安装包版本不匹配或已安装");
        Signature[] installedSigners = Build.VERSION.SDK_INT >= 28
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] candidateSigners = Build.VERSION.SDK_INT >= 28
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        // An empty installed signer array fails, so two empty sets can never count as a match.
        if (installedSigners == null || candidateSigners == null
                || installedSigners.length == 0 || !new HashSet<>(Arrays.asList(installedSigners))
                        .equals(new HashSet<>(Arrays.asList(candidateSigners))))
            throw new IOException("安装包签名与当前应用不一致");
    }

    /**
     * Copies the release under the lock and verifies the file again before handing it to the
     * installer. The installer intent runs on the UI thread after install has returned, so errors
     * there are recorded as status ready with a message instead of being thrown.
     */
    static void install(Activity activity) throws Exception {
        File apk = ready(activity);
        JSONObject release;
        synchronized (AppUpdateService.class) {
            release = new JSONObject(state.getJSONObject("release").toString());
        }
        verifyApk(activity, apk, release);
        activity.runOnUiThread(() -> {
            try {
                // Without permission to install unknown apps, the user is sent to that setting;
                // status stays ready so installing can be tried again after returning.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    update(activity, "ready", "请允许安装软件，返回本页后再次点击安装更新");
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                // The URI names an authority built from the package name plus .shares;
                // FLAG_GRANT_READ_URI_PERMISSION gives the installer temporary read access to it.
                Uri uri = Uri.parse("content://" + activity.getPackageName()
                        + ".shares/updates/" + apk.getName());
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception exception) {
                try {
                    update(activity, "ready", "无法打开系统安装器，请检查安装权限后重试");
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Enters the foreground at once under id 74 with an indeterminate bar, and takes a partial
     * wake lock capped at 30 minutes, the same limit progress enforces.
     */
    @Override public void onCreate() {
        super.onCreate();
        startedAt = SystemClock.elapsedRealtime();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("app_updates", "应用更新", NotificationManager.IMPORTANCE_LOW));
        startForeground(74, notification("准备下载更新", -1));
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:AppUpdate");
        wake.acquire(30 * 60 * 1000);
    }

    private Notification notification(String text, int percent) {
        // A negative percent gives an indeterminate bar, and Math.max keeps the value passed to
        // setProgress at zero or more.
        return NotificationIcons.apply(this, new Notification.Builder(this, "app_updates"))
                .setContentTitle("Pocket Agent 更新").setContentText(text).setOngoing(true)
                .setOnlyAlertOnce(true).setProgress(100, Math.max(0, percent), percent < 0)
                .setContentIntent(PendingIntent.getActivity(this, 74,
                        new Intent(this, MainActivity.class).putExtra("openAppUpdate", true),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Starts a worker only when none runs and status is queued, copying the release so later state
     * edits cannot reach the thread. With nothing to do, this start request is stopped;
     * START_NOT_STICKY keeps the system from recreating the service on its own.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (AppUpdateService.class) {
            try {
                load(this);
                if (worker == null && state.optString("status").equals("queued")) {
                    JSONObject release = new JSONObject(state.getJSONObject("release").toString());
                    worker = new Thread(() -> runUpdate(release, startId), "pocket-app-update");
                    ownedWorker = worker;
                    worker.start();
                } else if (worker == null) stopSelfResult(startId);
            } catch (Exception exception) {
                stopSelfResult(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker for each chunk; a cancel or the 30-minute limit throws to pause the
     * update. Writes at most once per 500 ms, but the call where received reaches total is always
     * written. Example: received 2,500,000 of 10,000,000 gives percent 25.
     */
    private void progress(long received, long total) throws IOException {
        UpdatePackage.checkCancelled();
        if (SystemClock.elapsedRealtime() - startedAt > 30 * 60 * 1000)
            throw new InterruptedIOException("更新下载已暂停，请继续下载");
        synchronized (AppUpdateService.class) {
            if (SystemClock.elapsedRealtime() - lastProgress < 500 && received < total) return;
            lastProgress = SystemClock.elapsedRealtime();
            int percent = (int) Math.min(100, received * 100 / total);
            try {
                state.put("received", received).put("total", total).put("percent", percent);
            } catch (JSONException exception) {
                throw new IOException("无法记录更新进度", exception);
            }
            save(this);
            getSystemService(NotificationManager.class).notify(74,
                    notification(state.optString("detail"), percent));
        }
    }

    /**
     * Tries at most one matching delta and stops the delta loop after it whether it worked or not.
     * The full fetch is then called on every path with the release's size and hash, followed by
     * verification, status ready and the id 75 notice.
     */
    private void runUpdate(JSONObject release, int startId) {
        File apk = null;
        try {
            apk = new File(folder(this), release.getString("sha256") + ".apk");
            update(this, "downloading", "正在下载完整更新");
            if (!apk.exists()) {
                JSONArray deltas = release.optJSONArray("deltas");
                // A list of more than eight deltas skips the delta path entirely.
                if (deltas != null && deltas.length() <= 8) {
                    File installed = new File(getApplicationInfo().sourceDir);
                    String installedHash = UpdatePackage.sha256(installed);
                    for (int index = 0; index < deltas.length(); index++) {
                        // Example: for a release of 40,000,000 bytes the limit is 32,000,000, so a
                        // delta of exactly 32,000,000 bytes is skipped.
                        JSONObject delta = deltas.getJSONObject(index);
                        // A delta is used only if it rebuilds this exact release from the installed APK and is clearly smaller.
                        if (!installedHash.equals(delta.optString("baseSha256"))
                                || !release.getString("sha256").equals(delta.optString("targetSha256"))
                                || delta.optLong("targetSize") != release.getLong("sizeBytes")
                                || delta.optLong("sizeBytes") >= release.getLong("sizeBytes") * 0.80)
                            continue;
                        File patch = new File(folder(this),
                                UpdatePackage.hash(delta, "sha256") + ".delta.zip");
                        try {
                            update(this, "downloading", "正在下载增量更新");
                            UpdateDownload.fetch(delta.getString("downloadUrl"), patch,
                                    delta.getLong("sizeBytes"), delta.getString("sha256"),
                                    UpdateDownload.RELEASES, this::progress);
                            update(this, "rebuilding", "正在合并更新安装包");
                            UpdatePackage.apply(installed, patch, apk, delta, this::progress);
                            patch.delete();
                            break;
                        } catch (InterruptedIOException exception) {
                            throw exception;
                        } catch (Exception ignored) {
                            update(this, "downloading", "增量更新未完成，改为下载完整包");
                            break;
                        }
                    }
                }
            }
            UpdateDownload.fetch(release.getString("downloadUrl"), apk,
                    release.getLong("sizeBytes"), release.getString("sha256"),
                    UpdateDownload.RELEASES, this::progress);
            update(this, "verifying", "正在验证安装包签名");
            verifyApk(this, apk, release);
            update(this, "ready", "更新已下载，点击安装后由系统确认");
            getSystemService(NotificationManager.class).notify(75,
                    NotificationIcons.apply(this, new Notification.Builder(this, "app_updates"))
                            .setContentTitle("Pocket Agent 更新已下载")
                            .setContentText("点击安装 " + release.getString("version"))
                            .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(this, 75,
                                    new Intent(this, MainActivity.class)
                                            .putExtra("openAppUpdate", true),
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .build());
        } catch (InterruptedIOException exception) {
            // Clears the interrupt flag so the status save and the cleanup in finally are not
            // disturbed by it.
            Thread.interrupted();
            try {
                update(this, "paused", "更新已暂停，可以继续下载");
            } catch (Exception ignored) {}
        } catch (Exception exception) {
            // Other failures delete the APK so a retry starts from nothing, while a pause keeps
            // it.
            if (apk != null) apk.delete();
            try {
                update(this, "error", exception.getMessage() == null ? "更新下载失败，可以重试"
                        : exception.getMessage());
            } catch (Exception ignored) {}
        } finally {
            // Removes the progress notification and ends this start request; worker is cleared
            // only if it still points to this thread.
            synchronized (AppUpdateService.class) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelfResult(startId);
                if (worker == Thread.currentThread()) worker = null;
            }
        }
    }

    /**
     * Called when the system's foreground time limit runs out; the update is paused through cancel
     * and then the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        try {
            cancel(this);
        } catch (Exception ignored) {}
        stopSelf();
    }

    @Override public void onDestroy() {
        synchronized (AppUpdateService.class) {
            if (ownedWorker != null) ownedWorker.interrupt();
        }
        // The wake lock may have expired on its own after 30 minutes, hence the isHeld check.
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
