/*
 * Hosts the single-page UI in a WebView served from bundled assets and exposes a JavaScript bridge
 * named Native through which the page drives native features. Asynchronous bridge calls carry a
 * page-chosen id, run on the general executor, the setup executor, the request dispatcher or the
 * UI thread, and answer through reply, which calls window.nativeReply or streams
 * window.nativeReplyChunk. Pickers and permission prompts park their callback id in fields that
 * onActivityResult or onRequestPermissionsResult later read and clear, so only one request of each
 * kind can be outstanding. Lifecycle callbacks push foreground state, theme and insets into the
 * page and adjust power mode and services.
 */
package app.alteria.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the WebView, the bridge and three worker pools; the SSH terminal it uses is a
 * process-wide shared instance, so terminal sessions can outlive one activity instance.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate; evaluateJavascript must be called on the UI thread, which is why
     * background work always goes through runOnUiThread or reply before touching it.
     */
    private WebView web;
    /**
     * Four worker threads for bridge calls that do disk or network work. The pool is shut down in
     * onDestroy, after which execute throws RejectedExecutionException; updatePowerPolicy checks
     * isShutdown for that reason.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Used only by requestForProfile and cancelRequest: it keys each job by the reply id so it can
     * be cancelled, reports a wait timeout through a callback, and rejects work when full.
     */
    private final RequestDispatcher requestDispatcher = new RequestDispatcher();
    // Remote setup work runs on its own executor.
    private final ExecutorService setupExecutor = Executors.newFixedThreadPool(2);
    /**
     * Obtained from SshTerminal.shared with the application context rather than this activity;
     * onDestroy closes only sessions that were not marked to be kept, and skips even that during a
     * configuration change.
     */
    private SshTerminal ssh;
    private FrameLayout content;
    /**
     * Null until onCreate builds it after the content view exists, which is why the lifecycle
     * callbacks test it before use.
     */
    private AppLock appLock;
    /**
     * Written on the UI thread by the insets listener and read by the bridge on a WebView thread,
     * hence volatile. Unit is density-independent pixels, and the value is 0 while the keyboard is
     * showing.
     */
    private volatile float bottomInset;
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult tests them
     * in a fixed order: download location, credential, text export, key import, then the file
     * picker as the fallthrough.
     */
    private static final int FILE_REQUEST_CODE = 40;
    private static final int NOTIFICATION_PERMISSION_CODE = 41;
    private static final int KEY_IMPORT_REQUEST_CODE = 41;
    private static final int DOWNLOAD_LOCATION_REQUEST_CODE = DownloadedFiles.FOLDER_REQUEST;
    private static final int TEXT_EXPORT_REQUEST_CODE = 42;
    private static final int CREDENTIAL_REQUEST_CODE = AppLock.CREDENTIAL_REQUEST;
    /**
     * Static and volatile so background lambdas read one current value; true only between onStart
     * and onStop while the app lock is not engaged.
     */
    static volatile boolean visible;
    /**
     * Upload picker state set together by openPicker. A non-null uploadRequest means a picker is
     * open; onActivityResult snapshots all six fields but clears only uploadRequest, since the
     * others are overwritten by the next openPicker.
     */
    private String uploadRequest;
    private String uploadSession;
    private String uploadKind = "image";
    private int uploadLimit = 1;
    private boolean uploadBatch;
    private JSONObject uploadConnection;
    /**
     * Key import state held while the document picker is open; onActivityResult clears all three
     * before reading the file, so the passphrase is not kept after the picker returns.
     */
    private String keyImportRequest;
    private String keyImportName;
    private String keyImportPassphrase;
    /**
     * One parked storage-permission action shared by downloadProjectFiles and savePreviewImage;
     * while it is non-null a second request is refused rather than overwriting the first callback.
     */
    private Runnable pendingDownloadPermission;
    private String pendingDownloadCallback;
    private static final int DOWNLOAD_PERMISSION_REQUEST_CODE = 74;
    /**
     * Text export state touched only on the UI thread: the staged cache file, the page callback
     * id, and a busy flag that stays true from the bridge request until the chosen document has
     * been written or the export is cancelled.
     */
    private File textExportFile;
    private String textExportCallback;
    private boolean textExportBusy;
    /**
     * Holds files received through share intents or destination pickers until the page uploads or
     * dismisses them; saved and restored with the instance state.
     */
    private final SharedFiles sharedFiles = new SharedFiles();

    /**
     * Runs before onResume; the foreground flag is recalculated first so the page, power policy
     * and monitor refresh all see the same value.
     */
    @Override protected void onStart() {
        super.onStart();
        // A locked app counts as not visible even though the activity is started; for example,
        // returning to a locked app sends setAppForeground(false).
        visible = appLock == null || !appLock.locked();
        if (web != null) {
            web.onResume();
            // The `fn&&fn(...)` guard makes the call a no-op when the page has not defined the
            // function yet, such as before the first load finishes; the boolean concatenates as
            // the literal true or false.
            web.evaluateJavascript(
                "window.setAppForeground&&window.setAppForeground(" + visible + ')', null);
        }
        updatePowerPolicy();
        MonitorService.refresh();
    }

    /**
     * The lock is stopped and visible cleared before updatePowerPolicy, so the background task it
     * schedules reads the background state.
     */
    @Override protected void onStop() {
        if (appLock != null) appLock.stop();
        visible = false;
        if (web != null) {
            web.evaluateJavascript("window.setAppForeground&&window.setAppForeground(false)", null);
            web.onPause();
        }
        updatePowerPolicy();
        super.onStop();
    }

    /**
     * Service refreshes run synchronously on the calling thread; the power-mode decision runs on
     * the executor and is applied to both the interactive terminal and the agent connections.
     */
    private void updatePowerPolicy() {
        TerminalService.refresh();
        PortForwards.visibility(visible);
        // ssh is null until onCreate assigns it, and after onDestroy the executor would reject the
        // task with an exception.
        if (ssh == null || executor.isShutdown()) return;
        executor.execute(() -> {
            boolean background = LightMode.background(this);
            ssh.powerMode(background);
            SshAgent.powerMode(background);
        });
    }

    /**
     * Builds the activity in a fixed order: restore or receive shared files, restore a pending
     * text export, handle an OAuth or profile intent, configure and attach the WebView, lock,
     * widget, theme, insets, then load the page.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh share intent is consumed only on first creation; after recreation the saved
        // bundle already holds the received files, so reading the intent again would add them
        // twice.
        if (savedInstanceState != null) {
            sharedFiles.restore(savedInstanceState);
        } else if (SharedFiles.isShare(getIntent())) {
            receiveSharedFiles(getIntent());
        }
        // Only the file name is saved; restore resolves it inside the cache directory. Busy is set
        // so a new export is refused until the TEXT_EXPORT result arrives; if restore throws, the
        // export is forgotten and busy stays false.
        if (savedInstanceState != null && savedInstanceState.containsKey("textExportFile")) {
            try {
                textExportFile = TextExports.restore(getCacheDir(),
                    savedInstanceState.getString("textExportFile"));
                textExportBusy = true;
            } catch (IOException ignored) { textExportFile = null; }
        }
        // Stale staged export files are cleaned off the UI thread, using the current time as the
        // reference for age.
        executor.execute(() -> TextExports.clean(getCacheDir(), System.currentTimeMillis()));
        try {
            // A share intent skips OAuth and profile handling. An app-scheme callback is accepted
            // without reloading because the page has not loaded yet; onPageFinished resumes OAuth
            // later. Otherwise a profileId extra activates that profile before the page loads. Any
            // failure here is ignored so startup continues.
            if (!SharedFiles.isShare(getIntent()) && !acceptOAuthIntent(getIntent(), false)) {
                String profile = getIntent().getStringExtra("profileId");
                if (profile != null) ServerProfiles.activate(this, profile);
            }
        } catch (Exception ignored) {}
        // Must be assigned before the bridge can be called, since most ssh* bridge methods
        // dereference it directly.
        ssh = SshTerminal.shared(getApplicationContext());
        // Resize mode matters before API 30; from API 30 the insets listener below pads the
        // content itself.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        web = new WebView(this);
        // Remote WebView inspection is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // JavaScript and DOM storage are needed by the page; file and content URL access stay off
        // and mixed content is blocked because every asset is served over the https virtual host
        // by shouldInterceptRequest.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Bridge methods annotated with @JavascriptInterface run on a WebView background thread,
        // not the UI thread, which is why UI work inside them is posted with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true marks every console message as handled, so nothing reaches the
            // default console log and only page errors are written here.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Only page errors reach logcat.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e("PocketWeb", message.message() + " @ " + message.lineNumber());
                }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Runs after every load, including reloads after a profile switch, so foreground state
            // and OAuth resume are re-sent each time. The one-shot extras are removed as they are
            // used, so a later reload does not reopen the same panel.
            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript("window.setAppForeground&&window.setAppForeground("
                    + visible + ')', null);
                resumeOAuth();
                if (getIntent().getBooleanExtra("openAppUpdate", false)) {
                    getIntent().removeExtra("openAppUpdate");
                    view.evaluateJavascript("window.showAppUpdate&&window.showAppUpdate()", null);
                }
                if (getIntent().getBooleanExtra("openServerTasks", false)) {
                    getIntent().removeExtra("openServerTasks");
                    view.evaluateJavascript("window.showBackgroundTasks&&"
                        + "window.showBackgroundTasks()", null);
                }
                // Sent unconditionally; the page decides whether anything is pending by calling
                // pendingSharedFiles.
                view.evaluateJavascript("window.receiveSharedFiles&&window.receiveSharedFiles()", null);
                if (getIntent().getBooleanExtra("openPortForwards", false)) {
                    getIntent().removeExtra("openPortForwards");
                    view.evaluateJavascript("window.showPortForwards&&window.showPortForwards()", null);
                }
                if (getIntent().getBooleanExtra("openUploads", false)) {
                    getIntent().removeExtra("openUploads");
                    view.evaluateJavascript("window.showGlobalUploads&&window.showGlobalUploads()", null);
                }
                if (getIntent().getBooleanExtra("openDownloads", false)) {
                    getIntent().removeExtra("openDownloads");
                    String target = getIntent().getStringExtra("downloadId");
                    view.evaluateJavascript("window.showGlobalDownloads&&window.showGlobalDownloads("
                        + JSONObject.quote(target == null ? "" : target) + ')', null);
                    getIntent().removeExtra("downloadId");
                }
            }
            // Serves the page from bundled assets under the pocket.local host. Requests for any
            // other host get an empty text/plain body, so the page cannot pull resources from
            // elsewhere.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!"pocket.local".equals(uri.getHost())) return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                String path = uri.getPath();
                // Paths containing ".." are not mapped to assets; a null return hands the request
                // back to the WebView's own loading.
                if (path == null || path.contains("..")) return null;
                if (path.equals("/")) path = "/index.html";
                // MIME type is chosen by extension, defaulting to text/html. For example
                // "/fonts/ui.woff2" gives font/woff2, "/cmaps/a.bcmap" gives
                // application/octet-stream, and "/settings" gives text/html.
                String type = path.endsWith(".js") ? "application/javascript"
                    : path.endsWith(".css") ? "text/css"
                    : path.endsWith(".woff2") ? "font/woff2"
                    : path.endsWith(".png") ? "image/png"
                    : path.endsWith(".svg") ? "image/svg+xml"
                    : path.endsWith(".wasm") ? "application/wasm"
                    : path.endsWith(".bcmap") || path.endsWith(".pfb")
                        || path.endsWith(".ttf") ? "application/octet-stream"
                    : "text/html";
                // The leading slash is dropped to form an asset path, so "/index.html" opens asset
                // "index.html". A missing asset yields an empty text/plain body rather than an
                // error page.
                try { return new WebResourceResponse(type, "UTF-8", getAssets().open(path.substring(1))); }
                catch (IOException e) { return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            }
            // Navigation rules: non-http(s) schemes are swallowed, pocket.local navigates inside
            // the WebView, and every other http(s) URL is handed to an external browser while the
            // WebView stays put.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if (!"https".equals(scheme) && !"http".equals(scheme)) return true;
                if ("pocket.local".equals(uri.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException | SecurityException ignored) {
                    Toast.makeText(MainActivity.this, "无法打开浏览器", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        // -1 is MATCH_PARENT for both dimensions, so the WebView fills the frame that receives
        // insets padding.
        content = new FrameLayout(this);
        content.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(content);
        // Created after the content view and WebView exist because it is given both.
        appLock = new AppLock(this, content, web);
        // The task widget is enabled and refreshed on every activity creation.
        TaskWidget.ensureEnabled(this);
        TaskWidget.updateAll(this);
        // Called after content exists so its background color is set; it is called again on
        // configuration changes and theme changes.
        applySystemTheme();
        // From API 30 the window draws edge to edge and this listener pads the content for bars,
        // display cutout and keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            content.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                boolean imeVisible = windowInsets.isVisible(WindowInsets.Type.ime());
                // Bottom padding is applied only while the keyboard is visible; otherwise the page
                // receives the navigation bar height and pads itself.
                v.setPadding(bars.left, bars.top, bars.right, imeVisible ? bars.bottom : 0);
                // Pixels are converted to density-independent pixels. For example, a 48 px
                // navigation bar at density 2.0 gives 24.0, while an open keyboard gives 0 because
                // the padding already lifts the WebView.
                bottomInset = imeVisible ? 0
                    : bars.bottom / getResources().getDisplayMetrics().density;
                web.evaluateJavascript("window.applyBottomInset&&window.applyBottomInset("
                    + bottomInset + ");window.terminalInsetsChanged&&"
                    + "window.terminalInsetsChanged(" + imeVisible + ')', null);
                // Consuming the insets stops them from being dispatched again to the WebView,
                // which would otherwise apply them a second time.
                return WindowInsets.CONSUMED;
            });
            // Forces a first inset pass so padding and the page inset are set without waiting for
            // a system change.
            content.requestApplyInsets();
        }
        // The https URL on the virtual host is what routes every asset through
        // shouldInterceptRequest.
        web.loadUrl("https://pocket.local/index.html");
        // The monitor service is restarted on each creation when the stored monitor preference is
        // on; the bridge method monitor keeps that preference in step.
        if (getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("monitor", false)) {
            startForegroundService(new Intent(this, MonitorService.class));
        }
    }

    /**
     * Returns whether dark colors apply: the stored theme "dark" or "light" wins, and any other
     * value, including the default "system", follows the night bits of the current uiMode.
     */
    private boolean systemDark() {
        String mode = getSharedPreferences("prefs", MODE_PRIVATE).getString("theme", "system");
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        return (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Applies one color to the system bars, the container and the WebView background, then tells
     * the page the theme. The null checks matter because the method can run before those views
     * exist.
     */
    private void applySystemTheme() {
        boolean dark = systemDark();
        int systemColor = dark ? 0xff151719 : 0xfff4f6f8;
        getWindow().setStatusBarColor(systemColor);
        // From API 30 the navigation bar is transparent and content draws behind it.
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 30 ? 0 : systemColor);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // setSystemUiVisibility replaces all flags, so the dark case passing 0 also clears the
        // light-bar flags set for the light theme.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (content != null) content.setBackgroundColor(systemColor);
        if (web != null) {
            web.setBackgroundColor(systemColor);
            web.evaluateJavascript("window.setSystemTheme && window.setSystemTheme("
                + dark + ')', null);
        }
    }

    /**
     * Called only for configuration changes the activity handles itself; it re-applies the theme
     * so "system" mode follows day and night switches.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemTheme();
    }

    /**
     * Size in UTF-16 chars of each piece sent by replyChunk.
     */
    private static final int REPLY_CHUNK_SIZE = 24 * 1024;

    /**
     * Delivers a result to the page callback id: the JSON text is passed as a quoted string and
     * parsed with JSON.parse in the page, and the error as a string or null. Posting to the UI
     * thread lets any worker call it, and replies arriving after finish or destroy are dropped.
     */
    private void reply(String id, String json, String error) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // Only successful replies longer than 48K chars are chunked. For example, a
            // 100,000-char result goes out as five pieces starting at 0, 24,576, 49,152, 73,728
            // and 98,304, and only the last is flagged final.
            if (json != null && error == null && json.length() > 48 * 1024)
                replyChunk(id, json, 0);
            else web.evaluateJavascript("window.nativeReply(" + JSONObject.quote(id) + "," +
                (json == null ? "null" : "JSON.parse(" + JSONObject.quote(json)
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ')') + "," +
                (error == null ? "null" : JSONObject.quote(error)) + ')', null);
        });
    }

    /**
     * Sends one slice and schedules the next from the evaluateJavascript callback, so slices reach
     * the page strictly in order and one at a time instead of flooding the UI thread.
     */
    private void replyChunk(String id, String json, int start) {
        if (isFinishing() || isDestroyed()) return;
        int end = Math.min(json.length(), start + REPLY_CHUNK_SIZE);
        // If the slice would end on a high surrogate it is shortened by one char, so a surrogate
        // pair is never split; the pair starts the next slice instead.
        if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
        int next = end;
        // The third argument is true only for the slice that reaches the end of the text, which
        // tells the page to assemble and parse the reply.
        web.evaluateJavascript("window.nativeReplyChunk(" + JSONObject.quote(id) + "," +
            JSONObject.quote(json.substring(start, end)).replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029") + "," + (end == json.length()) + ')',
            ignored -> {
                // The recursion stops at the final slice; if the activity finishes meanwhile, the
                // next call returns at its first check.
                if (next < json.length()) replyChunk(id, json, next);
            });
    }

    /**
     * The lock is resumed first; the page is asked to re-read permissions and acknowledge the open
     * conversation only when the app is unlocked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appLock != null) appLock.resume();
        if (web != null && (appLock == null || !appLock.locked())) web.evaluateJavascript(
            "window.refreshPermissions&&window.refreshPermissions();window.acknowledgeConversation&&"
            + "window.acknowledgeConversation()", null);
    }

    /**
     * Handles only the storage request made for downloads and preview images. The parked action
     * and callback are taken and cleared before use, so a new request can be parked even while
     * this one runs.
     */
    @Override public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != DOWNLOAD_PERMISSION_REQUEST_CODE) return;
        Runnable action = pendingDownloadPermission;
        String callback = pendingDownloadCallback;
        pendingDownloadPermission = null;
        pendingDownloadCallback = null;
        // No parked action means nothing is waiting, for example when the fields were lost with a
        // recreated activity; the result is dropped.
        if (action == null) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            action.run();
        else reply(callback, null, "需要存储权限才能保存到系统下载目录");
    }

    /**
     * Each branch consumes one pending request type and returns; the file picker result is handled
     * last and needs its own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A chosen download location is opened through DownloadedFiles; a failure shows its
        // message as a toast because no page callback is waiting.
        if (requestCode == DOWNLOAD_LOCATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try { DownloadedFiles.openSelected(this, data.getData()); }
                catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Credential confirmation results belong to the app lock and are forwarded unchanged.
        if (requestCode == CREDENTIAL_REQUEST_CODE) {
            appLock.credentialResult(resultCode);
            return;
        }
        // Export state is cleared before anything else so a failure below cannot leave it pointing
        // at a deleted file.
        if (requestCode == TEXT_EXPORT_REQUEST_CODE) {
            File source = textExportFile;
            String id = textExportCallback;
            textExportFile = null;
            textExportCallback = null;
            // Cancelling is not an error: the staged file is deleted, busy is released and the
            // page gets {"cancelled":true}.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                if (source != null) source.delete();
                textExportBusy = false;
                if (id != null) reply(id, "{\"cancelled\":true}", null);
                return;
            }
            Uri uri = data.getData();
            // Copying runs on the executor because the staged text can be large; the file is
            // deleted in finally whatever the outcome.
            executor.execute(() -> {
                try {
                    // source is null when the staged file could not be restored after the activity
                    // was recreated.
                    if (source == null) throw new IOException("导出临时文件已失效，请重新导出");
                    if (!"content".equals(uri.getScheme())) throw new IOException("文件保存位置无效");
                    // Only content URIs are accepted, and mode "wt" truncates the target, so
                    // overwriting a longer existing document leaves no old bytes at the end.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        TextExports.write(source, output);
                    }
                    if (id != null) reply(id, "{\"saved\":true}", null);
                    runOnUiThread(() -> Toast.makeText(
                        getApplicationContext(), "导出文件已保存", Toast.LENGTH_SHORT).show());
                } catch (Exception e) {
                    if (id != null) reply(id, null, e.getMessage());
                    runOnUiThread(() -> Toast.makeText(
                        getApplicationContext(), "导出保存失败，请重新导出", Toast.LENGTH_LONG).show());
                } finally {
                    if (source != null) source.delete();
                    // Busy is cleared on the UI thread because every other read and write of it
                    // happens there.
                    runOnUiThread(() -> textExportBusy = false);
                }
            });
            return;
        }
        // Fields are read and cleared before any check, so the passphrase never outlives this
        // call. A null id means no import was pending.
        if (requestCode == KEY_IMPORT_REQUEST_CODE) {
            String id = keyImportRequest;
            String name = keyImportName;
            String passphrase = keyImportPassphrase;
            keyImportPassphrase = null;
            keyImportName = null;
            keyImportRequest = null;
            // A result arriving with no pending request, such as after recreation, is ignored with
            // no reply.
            if (id == null) return;
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                reply(id, null, "已取消导入");
                return;
            }
            Uri uri = data.getData();
            executor.execute(() -> {
                // The file is read on the executor in 4 KiB steps and rejected as soon as it would
                // exceed the cap.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法读取密钥文件");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // The size check runs before each write: a file of exactly 262,144 bytes
                    // passes, but any bytes read after that point fail the import.
                    while ((read = input.read(buffer)) != -1) {
                        // Private key files are capped at 256 KiB.
                        if (output.size() + read > 256 * 1024) throw new IOException("密钥文件过大");
                        output.write(buffer, 0, read);
                    }
                    // The whole file is decoded as UTF-8 and passed to SshKeys with the name and
                    // passphrase the page supplied.
                    JSONObject payload = new JSONObject().put("name", name)
                        .put("passphrase", passphrase).put("privateKey", output.toString("UTF-8"));
                    reply(id, SshKeys.run(this, ssh, "import", payload).toString(), null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage());
                }
            });
            return;
        }
        // Anything reaching this point must be the upload picker; other unknown request codes are
        // ignored.
        if (requestCode != FILE_REQUEST_CODE) return;
        // The upload settings are copied to locals before the worker runs, so a new picker opened
        // meanwhile cannot change this batch.
        String id = uploadRequest;
        String session = uploadSession;
        String kind = uploadKind;
        JSONObject upload = uploadConnection;
        int limit = uploadLimit;
        boolean batch = uploadBatch;
        uploadRequest = null;
        // A null id means no picker was pending, for example after the activity was recreated.
        if (id == null) return;
        if (resultCode != RESULT_OK || data == null) {
            reply(id, null, "File selection cancelled");
            return;
        }
        // Multiple selections arrive in ClipData, a single one in getData; duplicate URIs are
        // skipped so a file is never uploaded twice.
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        } else if (data.getData() != null) uris.add(data.getData());
        // Destination kinds do not upload here: the selection is handed to sharedFiles as if it
        // were a multi-file share, and the page gets {"deferred":true} and then picks a target
        // through the shared-files flow.
        if (kind.endsWith("-destination")) {
            // Best-effort persistable read grant so the files stay readable
            // while the user chooses a target server/session.
            try {
                int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                for (Uri uri : uris) {
                    try { getContentResolver().takePersistableUriPermission(uri, grant); }
                    catch (SecurityException ignored) {}
                }
                sharedFiles.receive(new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
                reply(id, "{\"deferred\":true}", null);
            } catch (Exception e) { reply(id, null, e.getMessage()); }
            return;
        }
        // Uploads run on the executor. Only the first limit URIs are used; extra picks add one
        // failure message but are never sent.
        executor.execute(() -> {
            JSONArray files = new JSONArray();
            JSONArray failures = new JSONArray();
            if (uris.size() > limit) failures.put("本次最多添加 " + limit + " 个附件");
            // Image previews are all produced before any upload starts, so the page can show every
            // thumbnail early; a failed preview is skipped and the file is still uploaded.
            if ("image".equals(kind)) {
                for (int i = 0; i < Math.min(limit, uris.size()); i++) {
                    int uploadIndex = i + 1;
                    try {
                        String preview = uploadThumbnail(uris.get(i));
                        runOnUiThread(() -> web.evaluateJavascript(
                            "window.attachmentLocalPreview&&window.attachmentLocalPreview("
                            + JSONObject.quote(session) + ',' + uploadIndex + ','
                            + JSONObject.quote(preview) + ','
                            + JSONObject.quote(upload.optString("id")) + ')', null));
                    } catch (Exception ignored) {}
                }
            }
            // Each file gets a 1-based index and the batch count, which every progress callback
            // and the result object carry so the page can match them.
            for (int i = 0; i < Math.min(limit, uris.size()); i++) {
                final int index = i + 1;
                final Uri uri = uris.get(i);
                runOnUiThread(() -> web.evaluateJavascript(
                    "window.uploadProgress && window.uploadProgress(" +
                    JSONObject.quote(session) + ',' + index + ',' +
                    Math.min(limit, uris.size()) + ")", null));
                // "file" is kept as the name if the provider offers no display name.
                String name = "file";
                try {
                    try (Cursor cursor = getContentResolver().query(uri,
                        new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                        null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                    }
                    // The content is staged to a local copy capped at 200 MiB (209,715,200 bytes)
                    // before sending.
                    File copy = Api.stageUpload(this, uri, Api.FILE_UPLOAD_LIMIT);
                    try {
                        // Uploads use the connection captured when the picker opened; only kind
                        // exactly "file" posts to upload-file, every other kind to upload.
                        String json = Api.uploadPinnedAt(this, upload,
                            "/sessions/" + session + ("file".equals(kind)
                                ? "/upload-file" : "/upload"), name,
                            copy, (sent, size) -> runOnUiThread(() ->
                                web.evaluateJavascript("window.attachmentUploadProgress&&"
                                    + "window.attachmentUploadProgress("
                                    + JSONObject.quote(session) + ',' + index + ','
                                    + Math.min(limit, uris.size()) + ',' + sent + ','
                                    + size + ',' + JSONObject.quote(
                                        upload.optString("id")) + ')', null)));
                        // The server JSON is annotated with the staged byte size, display name,
                        // index and kind before being collected.
                        JSONObject value = new JSONObject(json);
                        value.put("size", copy.length());
                        value.put("displayName", name);
                        value.put("uploadIndex", index);
                        value.put("kind", kind);
                        files.put(value);
                    } finally {
                        // The staged copy is deleted whether the upload succeeded or threw.
                        copy.delete();
                    }
                } catch (Exception e) {
                    // A failed file is recorded as "name: message" and the loop goes on to the
                    // next file.
                    failures.put(name + ": " + e.getMessage());
                }
            }
            // Batch replies send {"items":[...],"errors":[...]}. Single replies send the first
            // file, else the first failure. For example, with limit 1 and two files picked where
            // the upload fails, the reply is the over-limit message, since it was recorded first.
            try {
                if (batch) reply(id, new JSONObject().put("items", files)
                    .put("errors", failures).toString(), null);
                else if (files.length() > 0) reply(id, files.getJSONObject(0).toString(), null);
                else reply(id, null, failures.length() > 0 ? failures.getString(0) : "未选择文件");
            } catch (Exception e) {
                reply(id, null, e.getMessage());
            }
        });
    }

    /**
     * Builds a data URL preview whose long side is at most about 512 px, reading the stream three
     * times: once for the size, once to decode, once for EXIF orientation.
     */
    private String uploadThumbnail(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // An unreadable or non-image source yields "" and no preview.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "";
        bounds.inSampleSize = 1;
        // The sample size doubles until the long side fits. For 4032x3024 it goes 1, 2, 4, 8,
        // since 4032/8 = 504, giving about 504x378.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 512)
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, bounds);
        }
        // A failed decode also yields "".
        if (bitmap == null) return "";
        // Apply the EXIF orientation so the preview is shown upright.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix transform = new Matrix();
            // Each EXIF orientation maps to the rotation or mirror that shows the picture upright;
            // the transposed cases combine a quarter turn with a horizontal mirror.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: transform.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: transform.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: transform.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    transform.setRotate(90); transform.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_90: transform.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    transform.setRotate(-90); transform.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_270: transform.setRotate(-90); break;
                default: break;
            }
            // createBitmap can return the same object when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            if (!transform.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), transform, true);
                if (oriented != bitmap) bitmap.recycle();
                bitmap = oriented;
            }
        } catch (IOException ignored) {}
        // An EXIF read failure is ignored and the unrotated preview is used. The image is
        // compressed as JPEG at quality 80 and encoded without line breaks so it fits in one
        // string, and the bitmap is recycled in every case.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            return "data:image/jpeg;base64," + Base64.encodeToString(
                output.toByteArray(), Base64.NO_WRAP);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * While locked, back sends the task to the background instead of leaving the lock screen.
     */
    @Override public void onBackPressed() {
        if (appLock != null && appLock.locked()) {
            moveTaskToBack(true);
            return;
        }
        // The page decides first: only the string "false" falls through to the default behaviour.
        // Any other result keeps the activity, including "null" when handleBack is undefined or
        // throws.
        web.evaluateJavascript("window.handleBack()", result -> {
            if ("false".equals(result)) MainActivity.super.onBackPressed();
        });
    }

    /**
     * New intents reuse the loaded page instead of reloading it where possible. Each branch
     * handles one purpose and returns.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Share intents are not stored with setIntent, so one-shot extras still waiting on the
        // current intent are kept.
        if (SharedFiles.isShare(intent)) {
            receiveSharedFiles(intent);
            web.evaluateJavascript("window.receiveSharedFiles&&window.receiveSharedFiles()", null);
            return;
        }
        // Stored so that onPageFinished and targetSession read this intent's extras after a
        // reload.
        setIntent(intent);
        // One-shot panel flags are removed as they are handled so a later reload does not reopen
        // the panel.
        if (intent.getBooleanExtra("openAppUpdate", false)) {
            intent.removeExtra("openAppUpdate");
            web.evaluateJavascript("window.showAppUpdate&&window.showAppUpdate()", null);
            return;
        }
        if (intent.getBooleanExtra("openPortForwards", false)) {
            intent.removeExtra("openPortForwards");
            web.evaluateJavascript("window.showPortForwards&&window.showPortForwards()", null);
            return;
        }
        if (intent.getBooleanExtra("openServerTasks", false)) {
            intent.removeExtra("openServerTasks");
            web.evaluateJavascript("window.showBackgroundTasks&&window.showBackgroundTasks()", null);
            return;
        }
        if (intent.getBooleanExtra("openDownloads", false)) {
            intent.removeExtra("openDownloads");
            String target = intent.getStringExtra("downloadId");
            web.evaluateJavascript("window.showGlobalDownloads&&window.showGlobalDownloads("
                + JSONObject.quote(target == null ? "" : target) + ')', null);
            intent.removeExtra("downloadId");
            return;
        }
        if (intent.getBooleanExtra("openUploads", false)) {
            intent.removeExtra("openUploads");
            web.evaluateJavascript("window.showGlobalUploads&&window.showGlobalUploads()", null);
            return;
        }
        // OAuth callbacks here reload the page or resume OAuth directly, because the page is
        // already loaded.
        if (acceptOAuthIntent(intent, true)) return;
        try {
            String profile = intent.getStringExtra("profileId");
            // Switching to another profile reloads the page; the session extra is left on the
            // intent so targetSession can return it after the reload.
            if (profile != null && !profile.equals(ServerProfiles.activeId(this))) {
                ServerProfiles.activate(this, profile);
                web.reload();
                return;
            }
        } catch (Exception ignored) {}
        // With no profile change the session opens directly in the loaded page and the extras are
        // removed, so targetSession later returns "".
        String session = intent.getStringExtra("session");
        if (session != null) {
            intent.removeExtra("session");
            intent.removeExtra("profileId");
            web.evaluateJavascript("window.openSession(" + JSONObject.quote(session) + ')', null);
        }
    }

    private void resumeOAuth() {
        if (web != null) web.evaluateJavascript("window.resumeMcpOAuth&&window.resumeMcpOAuth()", null);
    }

    /**
     * A failure to read the shared items is shown as a toast because the page has not asked for
     * anything yet.
     */
    private void receiveSharedFiles(Intent intent) {
        try { sharedFiles.receive(intent); }
        catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Returns true for any data URI with the app's scheme, even when processing fails, so callers
     * do not treat it as a profile or session intent.
     */
    private boolean acceptOAuthIntent(Intent intent, boolean reloadWebView) {
        Uri data = intent.getData();
        if (data == null || !"app.alteria.android".equals(data.getScheme())) return false;
        try {
            String profileId = McpOAuth.accept(this, data.toString());
            if (profileId != null) {
                boolean changed = !profileId.equals(ServerProfiles.activeId(this));
                ServerProfiles.activate(this, profileId);
                // Without a reload request the caller is onCreate, and onPageFinished resumes
                // OAuth after the first load.
                if (reloadWebView) {
                    if (changed) web.reload();
                    else resumeOAuth();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The data is cleared in every case so the same callback is never accepted twice from
            // this intent.
            intent.setData(null);
        }
        return true;
    }

    /**
     * Only the staged export's file name is saved; onCreate turns it back into a cache file and
     * marks the export busy.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        sharedFiles.save(outState);
        if (textExportFile != null) outState.putString("textExportFile", textExportFile.getName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Tear-down order: cancel the lock, stop sound previews, remove a staged export only when
     * really finishing, close unkept terminal sessions unless recreating, stop the worker pools,
     * then detach the bridge and destroy the WebView.
     */
    @Override
    protected void onDestroy() {
        if (appLock != null) appLock.cancel();
        NotificationSounds.stopPreview();
        // A configuration recreation (for example, dark/light mode or window
        // resizing) keeps the terminal alive for the returning Activity.
        if (isFinishing() && textExportFile != null) textExportFile.delete();
        if (!isChangingConfigurations()) ssh.closeUnkept();
        requestDispatcher.shutdown();
        // shutdown lets queued tasks finish; their replies are then dropped by the isFinishing and
        // isDestroyed checks.
        executor.shutdown();
        setupExecutor.shutdown();
        // The interface is removed before destroy, so no bridge call can reach this activity while
        // the WebView is torn down.
        web.removeJavascriptInterface("Native");
        web.destroy();
        super.onDestroy();
    }

    /**
     * Every public method here is callable from the page. Methods returning a value answer
     * synchronously on the WebView thread; methods taking an id return at once and answer later
     * through reply with that id.
     */
    final class Bridge {
        /**
         * A posted notification is cancelled when the page reads the state; any failure returns a
         * fixed error object instead of throwing into the page.
         */
        @JavascriptInterface public String appUpdateState() {
            try {
                getSystemService(NotificationManager.class).cancel(75);
                return AppUpdateService.snapshot(getApplicationContext());
            } catch (Exception e) { return "{\"status\":\"error\",\"detail\":\"无法读取更新状态\"}"; }
        }
        /**
         * The action string picks one operation; any unknown value fails. After any successful
         * action the reply is the fresh update snapshot.
         */
        @JavascriptInterface public void appUpdate(String id, String action, String channel) {
            executor.execute(() -> {
                try {
                    if (action.equals("check")) AppUpdateService.check(
                        getApplicationContext(), channel);
                    else if (action.equals("download")) AppUpdateService.start(
                        getApplicationContext(), channel);
                    else if (action.equals("pause")) AppUpdateService.cancel(getApplicationContext());
                    else if (action.equals("install")) AppUpdateService.install(MainActivity.this);
                    else throw new IOException("未知更新操作");
                    reply(id, AppUpdateService.snapshot(getApplicationContext()), null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage() == null ? "更新操作失败" : e.getMessage());
                }
            });
        }
        /**
         * Synchronized so a get and set from concurrent calls run one at a time. The profile must
         * exist and the token be 1 to 100 of letters, digits, '_' or '-'; any failure returns "".
         */
        @JavascriptInterface public synchronized String shareToken(
            String profileId, String token, String action, String value
        ) {
            try {
                if (ServerProfiles.get(MainActivity.this, profileId) == null
                    || !token.matches("[A-Za-z0-9_-]{1,100}")) return "";
                // Each value is stored per profile and token, for example "share-token:p1:abc".
                String name = "share-token:" + profileId + ':' + token;
                // Any action other than "set" is a read, returning "" when nothing is stored.
                if (!action.equals("set")) return Secrets.get(MainActivity.this, name, "");
                // Values over 2048 chars are refused with "" rather than stored; a successful set
                // returns "ok".
                if (value.length() > 2048) return "";
                Secrets.setDurable(MainActivity.this, name, value);
                return "ok";
            } catch (Exception unavailable) { return ""; }
        }
        @JavascriptInterface public String appSecurity() { return appLock.state(); }
        /**
         * Runs on the UI thread since the lock may show a prompt. Success replies with both json
         * and error null.
         */
        @JavascriptInterface public void setAppLock(String id, boolean enable) {
            runOnUiThread(() -> appLock.change(enable, ok -> reply(id , null,
                ok ? null : "验证未完成，安全设置未更改")));
        }
        @JavascriptInterface public void setAppLockScreenshots(String id, boolean allow) {
            runOnUiThread(() -> appLock.changeScreenshots(allow, ok -> reply(id, null,
                ok ? null : "截图设置未保存，请解锁应用后重试")));
        }
        /**
         * Returns an empty JSON array when the snapshot cannot be read.
         */
        @JavascriptInterface public String globalDownloads() {
            try { return DownloadService.snapshot(getApplicationContext()); }
            catch (Exception e) { return "[]"; }
        }
        @JavascriptInterface public void openDownloadedFile(
            String id, String downloadId, boolean directory
        ) {
            // Starting the viewer activity happens on the UI thread.
            runOnUiThread(() -> {
                try {
                    DownloadedFiles.open(MainActivity.this, downloadId, directory);
                    // An empty object signals success.
                    reply(id, "{}", null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage() == null
                        ? "无法打开下载文件或位置" : e.getMessage());
                }
            });
        }
        /**
         * Cancellation runs on the executor and replies {} once the download service has been
         * told.
         */
        @JavascriptInterface public void cancelGlobalDownload(String id, String downloadId) {
            executor.execute(() -> {
                try {
                    DownloadService.cancel(getApplicationContext(), downloadId);
                    reply(id, "{}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Removes finished entries from the download list and replies {}.
         */
        @JavascriptInterface public void clearGlobalDownloads(String id) {
            executor.execute(() -> {
                try {
                    DownloadService.clearFinished(getApplicationContext());
                    reply(id, "{}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Profile and file list are parsed on the calling thread, so bad JSON fails at once
         * without touching the permission state.
         */
        @JavascriptInterface
        public void downloadProjectFiles(
            String id, String profileId, String projectId, String filesJson
        ) {
            JSONObject profile;
            JSONArray files;
            try {
                profile = ServerProfiles.get(MainActivity.this, profileId);
                files = new JSONArray(filesJson);
            } catch (Exception e) {
                reply(id, null, e.getMessage());
                return;
            }
            // The enqueue step is wrapped so it can run now or later from
            // onRequestPermissionsResult.
            Runnable action = () -> executor.execute(() -> {
                try {
                    reply(id, DownloadService.enqueue(
                        getApplicationContext(), profile, projectId, files), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
            runOnUiThread(() -> {
                // Android 9 and older need the write permission for public storage. The action is
                // parked until the user answers; only one can wait, and it shares the slot with
                // savePreviewImage.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (pendingDownloadPermission != null) {
                        reply(id, null, "请先完成下载权限确认");
                        return;
                    }
                    pendingDownloadPermission = action;
                    pendingDownloadCallback = id;
                    requestPermissions(
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        DOWNLOAD_PERMISSION_REQUEST_CODE);
                    return;
                }
                action.run();
            });
        }
        /**
         * Only http and https URLs are opened; anything else is ignored and the page gets no
         * reply.
         */
        @JavascriptInterface public void openBrowser(String value) {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"http".equals(scheme)) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "无法打开系统浏览器", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Files are prepared on the executor, then the system share sheet is started on the UI
         * thread; {"shared":true} means the sheet was opened, not that anything was shared.
         */
        @JavascriptInterface
        public void shareProjectFiles(
            String id, String profileId, String projectId, String filesJson
        ) {
            executor.execute(() -> {
                try {
                    JSONObject profile = ServerProfiles.get(MainActivity.this, profileId);
                    ArrayList<Uri> files = ProjectShares.prepare(
                        getApplicationContext(), profile, projectId, new JSONArray(filesJson));
                    runOnUiThread(() -> {
                        try {
                            startActivity(ProjectShares.intent(MainActivity.this, files));
                            reply(id, "{\"shared\":true}", null);
                        } catch (Exception e) {
                            reply(id, null, "无法打开系统分享菜单");
                        }
                    });
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Returns an empty JSON array when the upload snapshot cannot be read.
         */
        @JavascriptInterface public String globalUploads() {
            try { return UploadService.snapshot(getApplicationContext()); }
            catch (Exception e) { return "[]"; }
        }
        /**
         * Replies {"ok":true} once the upload service has accepted the cancel.
         */
        @JavascriptInterface public void cancelGlobalUpload(String id, String uploadId) {
            executor.execute(() -> {
                try {
                    UploadService.cancel(getApplicationContext(), uploadId);
                    reply(id, "{\"ok\":true}", null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage());
                }
            });
        }
        @JavascriptInterface public void clearGlobalUploads(String id) {
            executor.execute(() -> {
                try {
                    UploadService.clearFinished(getApplicationContext());
                    reply(id, "{\"ok\":true}", null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage());
                }
            });
        }
        /**
         * Queues one shared item held by sharedFiles for background upload to the given profile
         * and session; the reply is whatever the upload service returns.
         */
        @JavascriptInterface public void startSharedUpload(
            String id, String shareId, String profileId, String sessionId,
            String relativePath, boolean sessionTarget
        ) {
            executor.execute(() -> {
                try {
                    JSONObject profile = ServerProfiles.get(
                        getApplicationContext(), profileId);
                    reply(id, UploadService.enqueue(getApplicationContext(), sharedFiles,
                        shareId, profile, sessionId, relativePath, sessionTarget), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Called by the page after receiveSharedFiles is signalled, to list items still held.
         */
        @JavascriptInterface public String pendingSharedFiles() {
            return sharedFiles.pending(MainActivity.this);
        }
        @JavascriptInterface public void dismissSharedFiles(String id) {
            sharedFiles.dismiss(id);
        }
        /**
         * Uploads held shared items immediately, but only to the active profile, and reports
         * per-file progress through window.sharedUploadProgress.
         */
        @JavascriptInterface public void uploadSharedFiles(
            String id, String shareId, String profileId, String session,
            String screenshotDirectory, boolean isSession
        ) {
            executor.execute(() -> {
                try {
                    if (!profileId.equals(ServerProfiles.activeId(MainActivity.this)))
                        throw new IOException("服务器已切换");
                    // The target must be the literal "directory" or an id of 1 to 128 letters,
                    // digits, '_' or '-', since it is placed into a URL path.
                    if (!session.equals("directory")
                        && !session.matches("[A-Za-z0-9_-]{1,128}"))
                        throw new IOException("分享目标无效");
                    // Three endpoints: session upload-file; a host directory passed twice as
                    // directory and confirmed_directory; or a project path. For example
                    // "directory" with "/home/a b" gives
                    // "/files/upload?directory=%2Fhome%2Fa%20b&confirmed_directory=%2Fhome%2Fa%20b".
                    String endpoint = isSession
                        ? "/sessions/" + session + "/upload-file"
                        : session.equals("directory")
                            ? "/files/upload?directory=" + Uri.encode(screenshotDirectory)
                                + "&confirmed_directory=" + Uri.encode(screenshotDirectory)
                            : "/projects/" + session + "/files/upload?path="
                                + Uri.encode(screenshotDirectory);
                    reply(id, sharedFiles.upload(MainActivity.this, shareId,
                        ServerProfiles.get(MainActivity.this, profileId), endpoint,
                        (name, uploadIndex, count, sent, total) -> runOnUiThread(() ->
                            web.evaluateJavascript("window.sharedUploadProgress&&"
                                + "window.sharedUploadProgress("
                                + JSONObject.quote(shareId) + ','
                                + JSONObject.quote(name) + ',' + uploadIndex
                                + ',' + count + ',' + sent + ',' + total + ')',
                                null))).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Every operation first requires that the payload's profile is still the active one, so a
         * page acting on a stale profile fails instead of reaching another server.
         */
        @JavascriptInterface public void mcpOAuth(
            String id, String operation, String payload
        ) {
            executor.execute(() -> {
                try {
                    JSONObject request = new JSONObject(payload);
                    String active = ServerProfiles.activeId(MainActivity.this);
                    if (!active.equals(request.optString("profile")))
                        throw new IOException("服务器已切换");
                    if (operation.equals("request")) {
                        String session = request.getString("session");
                        String action = request.getString("action");
                        // Only the four named auth actions can be forwarded, each to
                        // "/sessions/<session>/<action>" on the active profile.
                        if (!session.matches("[A-Za-z0-9_-]{1,128}") || !Arrays.asList(
                            "mcp-auth-state", "mcp-authenticate",
                            "mcp-auth-callback", "mcp-auth-clear"
                        ).contains(action)) throw new IOException("授权请求无效");
                        JSONObject profile = ServerProfiles.get(MainActivity.this, active);
                        String response = Api.requestAt(MainActivity.this,
                            profile.optString("apiUrl"), "POST", "/sessions/" + session + '/' + action,
                            request.getJSONObject("body").toString(), null,
                            profile.optString("token"));
                        reply(id, response, null);
                    } else if (operation.equals("submit")) {
                        JSONObject profile = ServerProfiles.get(MainActivity.this, active);
                        JSONObject payloadForServer = McpOAuth.claim(MainActivity.this, active,
                            request.getString("attempt"));
                        // A concurrent submit may already have consumed the
                        // callback; do not send it to the server a second time.
                        if (!payloadForServer.has("callback")) throw new IOException("授权回调已提交");
                        String response = Api.requestAt(MainActivity.this,
                            profile.optString("apiUrl"), "POST", "/sessions/"
                            + payloadForServer.getString("session") + "/mcp-auth-callback",
                            new JSONObject().put("name", payloadForServer.getString("name"))
                                .put("attempt_id", payloadForServer.getString("attempt"))
                                .put("callback_url", payloadForServer.getString("callback")).toString(),
                            null, profile.optString("token"));
                        // Remove only after the server accepted the callback.
                        McpOAuth.finish(MainActivity.this, active, request.getString("attempt"));
                        reply(id, response, null);
                    } else if (operation.equals("open")) {
                        // The authorization URL is validated before use; the reply reports whether
                        // the callback will be picked up automatically.
                        URI safeUrl = McpOAuth.authorization(request.getString("url"));
                        boolean automatic = McpOAuth.register(MainActivity.this, request);
                        runOnUiThread(() -> {
                            try {
                                startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(safeUrl.toString())));
                                reply(id, "{\"automatic\":" + automatic + '}', null);
                            } catch (Exception e) {
                                reply(id, null, "无法打开系统浏览器");
                            }
                        });
                    } else if (operation.equals("pending")) {
                        // Lists attempts still stored for the active profile.
                        reply(id, McpOAuth.pending(MainActivity.this, active).toString(), null);
                    } else if (operation.equals("finish")) {
                        McpOAuth.finish(MainActivity.this, active, request.getString("attempt"));
                        reply(id, "{}", null);
                    } else throw new IOException("授权操作无效");
                } catch (Exception e) {
                    // Errors never expose details. The submit message tells the page not to
                    // resubmit, since the server may already have received the code.
                    reply(id, null, operation.equals("submit")
                        ? "授权结果暂未确认，请刷新服务状态；不会重复提交授权码。"
                        : "无法处理授权恢复信息，请重新打开认证面板");
                }
            });
        }
        @JavascriptInterface public boolean lightMode() {
            return LightMode.enabled(MainActivity.this);
        }
        /**
         * apply updates the in-memory preferences at once, before the notification, power and
         * monitor refreshes that follow.
         */
        @JavascriptInterface public void setLightMode(String id, boolean enabled) {
            runOnUiThread(() -> {
                getSharedPreferences("prefs", MODE_PRIVATE)
                    .edit().putBoolean("lightMode", enabled).apply();
                // Refresh already posted notifications for the new mode.
                NotificationIcons.refreshPosted(MainActivity.this);
                updatePowerPolicy();
                MonitorService.refresh();
                reply(id, "{}", null);
            });
        }
        // Exposes only the stored conversation read markers.
        @JavascriptInterface public String conversationReads() {
            // Keys of the form "notice:read:<profile>:<session>" with Long values are reshaped.
            // For example "notice:read:p1:s9" becomes 'conversation-read:["p1","s9"]' with the
            // same timestamp.
            JSONObject value = new JSONObject();
            try {
                for (Map.Entry<String,?> entry : getSharedPreferences("prefs", MODE_PRIVATE)
                    .getAll().entrySet()) {
                    if (!entry.getKey().startsWith("notice:read:")
                        || !(entry.getValue() instanceof Long)) continue;
                    String key = entry.getKey().substring("notice:read:".length());
                    // The split is at the first colon, so both parts must be non-empty; a session
                    // containing colons stays whole in the second part.
                    int split = key.indexOf(':');
                    if (split > 0 && split != key.length() - 1) value.put("conversation-read:"
                        + new JSONArray().put(key.substring(0, split))
                        .put(key.substring(split + 1)), entry.getValue());
                }
            } catch (Exception ignored) {}
            return value.toString();
        }
        // Advisory UI signal from the WebView; applied only to the active profile.
        @JavascriptInterface public void conversationRead(String profile, String session, long updated) {
            try {
                // Calls for any other profile, and any failure, are dropped without a reply.
                if (ServerProfiles.activeId(MainActivity.this).equals(profile))
                    MonitorService.markRead(MainActivity.this, profile, session, updated);
            } catch (Exception ignored) {}
        }
        /**
         * Returns {"notifications":..., "batteryUnrestricted":...}, or "{}" if either system
         * service call fails.
         */
        @JavascriptInterface public String permissions() {
            try {
                NotificationManager notifications = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
                PowerManager power = (PowerManager)
                    getSystemService(POWER_SERVICE);
                boolean enabled = notifications.areNotificationsEnabled();
                return new JSONObject().put("notifications", enabled)
                    .put("batteryUnrestricted",
                        power.isIgnoringBatteryOptimizations(getPackageName())).toString();
            } catch (Exception unsupported) {
                return "{}";
            }
        }
        /**
         * Only three targets open a screen; others are ignored. If the specific screen is missing,
         * the app details screen is opened instead.
         */
        @JavascriptInterface public void openPermissionSettings(String target) {
            runOnUiThread(() -> {
                Intent request;
                if ("notifications".equals(target)) {
                    request = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else if ("battery".equals(target)) {
                    request = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else if ("app".equals(target)) {
                    request = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                } else {
                    return;
                }
                try {
                    startActivity(request);
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                }
            });
        }
        @JavascriptInterface public String themePreference() {
            return getSharedPreferences("prefs", MODE_PRIVATE).getString("theme", "system");
        }
        /**
         * Only the three known values are stored; applying runs on the UI thread and also sends
         * the page setSystemTheme.
         */
        @JavascriptInterface public void setTheme(String value) {
            if (!"system".equals(value) && !"light".equals(value) && !"dark".equals(value)) return;
            getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("theme", value).apply();
            runOnUiThread(MainActivity.this::applySystemTheme);
        }
        /**
         * The last value from the insets listener; stays 0 before the first inset pass and on
         * systems before API 30.
         */
        @JavascriptInterface public float bottomInset() {
            return bottomInset;
        }
        @JavascriptInterface public boolean systemDark() {
            return MainActivity.this.systemDark();
        }
        /**
         * Returns version name, integer version code and connector version, or "{}" on any
         * failure.
         */
        @JavascriptInterface public String appInfo() {
            try {
                PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
                return new JSONObject().put("version", info.versionName)
                    .put("versionCode", info.versionCode)
                    .put("connectorVersion", RemoteSetup.connectorVersion(MainActivity.this)).toString();
            } catch (Exception e) {
                return "{}";
            }
        }
        /**
         * A profile counts as paired when its token is non-empty; with no usable active profile a
         * fixed unpaired object is returned.
         */
        @JavascriptInterface public String settings() {
            try {
                JSONObject profile = ServerProfiles.active(MainActivity.this);
                return new JSONObject()
                    .put("paired", !profile.optString("token").isEmpty())
                    .put("server", profile.optString("apiUrl"))
                    .put("profileId", profile.getString("id"))
                    .toString();
            } catch (Exception e) { return "{\"paired\":false,\"server\":\"\",\"profileId\":\"\"}"; }
        }
        @JavascriptInterface
        public void renameRemote(
            String id, String profileId, String resource, String resourceId, String name
        ) {
            executor.execute(() -> {
                try {
                    // Accept only this resource family's 32-hex identifiers.
                    if ((!resource.equals("projects") && !resource.equals("sessions"))
                        || !resourceId.matches("[a-f0-9]{32}"))
                        throw new IOException("改名目标无效");
                    JSONObject profile = ServerProfiles.get(MainActivity.this, profileId);
                    // Projects are renamed through "name", sessions through "title".
                    String field = resource.equals("projects") ? "name" : "title";
                    String body = new JSONObject().put(field, name).toString();
                    reply(id, Api.requestAt(MainActivity.this, profile.optString("apiUrl"),
                        "POST", "/" + resource + '/' + resourceId + "/rename", body,
                        null, profile.optString("token")), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        @JavascriptInterface
        public void modelGateway(
            String id, String profileId, String method, String path, String body
        ) {
            executor.execute(() -> {
                try {
                    // Expose only the fixed gateway operations.
                    boolean allowed = path.equals("/host/model-gateway")
                        || path.equals("/host/model-gateway/configuration")
                        || path.equals("/host/model-gateway/import")
                        || path.matches(
                            "/host/model-gateway/configuration/(import|save|delete|use|restore)")
                        || path.equals("/host/model-gateway/keys")
                        || path.matches("/host/model-gateway/keys/[a-f0-9]{24}")
                        || path.matches(
                            "/host/model-gateway/sources/[a-f0-9]{24}"
                            + "/(refresh|models|probe|search)");
                    // Only GET, POST and DELETE work on every listed path. For example, PUT
                    // ".../sources/<24 hex>/search" is accepted but PUT ".../configuration" and
                    // PATCH anywhere are rejected.
                    if (!allowed || (!method.equals("GET") && !method.equals("POST")
                        && !method.equals("DELETE")
                        // PUT is accepted only for a source's search endpoint.
                        && !(method.equals("PUT") && path.endsWith("/search")))) {
                        throw new IllegalArgumentException("Unsupported gateway operation");
                    }
                    JSONObject profile = ServerProfiles.get(MainActivity.this, profileId);
                    reply(id, Api.requestAt(MainActivity.this, profile.optString("apiUrl"),
                        method, path, body, null, profile.optString("token")), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        @JavascriptInterface
        public void sharingConfig(String id, String profileId, String method, String body) {
            executor.execute(() -> {
                try {
                    // Only reading and replacing the host sharing configuration are allowed.
                    if (!method.equals("GET") && !method.equals("PUT"))
                        throw new IllegalArgumentException("Unsupported sharing configuration operation");
                    JSONObject profile = ServerProfiles.get(MainActivity.this, profileId);
                    reply(id, Api.requestAt(MainActivity.this, profile.optString("apiUrl"),
                        method, "/host/sharing", body, null, profile.optString("token")), null);
                } catch (Exception e) {
                    // A 404 is turned into a message asking to update the host's connector; other
                    // errors pass their message through.
                    reply(id, null, e instanceof Api.HttpError
                        && ((Api.HttpError) e).status == 404
                        ? "请先更新此主机的连接服务，再配置会话共享" : e.getMessage());
                }
            });
        }
        /**
         * An empty profile id means the active profile.
         */
        @JavascriptInterface public void request(
            String id, String method, String path, String body
        ) {
            requestForProfile(id, "", method, path, body);
        }
        /**
         * The profile is resolved on the calling thread, so a removed profile fails at once. The
         * call is then queued on the dispatcher under the reply id, so cancelRequest can abort it.
         */
        @JavascriptInterface public void requestForProfile(
            String id, String profileId, String method, String path, String body
        ) {
            final JSONObject profile;
            try {
                profile = profileId == null || profileId.isEmpty()
                    ? ServerProfiles.active(MainActivity.this)
                    : ServerProfiles.get(MainActivity.this, profileId);
                if (profile == null) {
                    throw new IllegalArgumentException(
                        "原服务器已移除，请重新选择服务器");
                }
            } catch (Exception e) { reply(id, null, e.getMessage()); return; }
            try {
                requestDispatcher.execute(id, method, path, () -> {
                    try {
                        reply(id, Api.requestAt(MainActivity.this,
                            profile.optString("apiUrl"), method, path, body, null,
                            profile.optString("token")), null);
                    } catch (Exception e) {
                        // HTTP errors are returned as "POCKET_REQUEST_ERROR:" plus JSON. For
                        // example, a 401 gives message, exception "HttpError", status 401 and
                        // contentType.
                        JSONObject value = new JSONObject();
                        try {
                            value.put("message", e.getMessage());
                            value.put("exception", e.getClass().getSimpleName());
                            if (e instanceof Api.HttpError) {
                                value.put("status", ((Api.HttpError) e).status);
                                value.put("contentType", ((Api.HttpError) e).contentType);
                            }
                        } catch (Exception ignored) {}
                        // Structured error details for the Web UI.
                        reply(id, null, "POCKET_REQUEST_ERROR:"
                            + value.toString());
                    }
                }, () -> reply(id, null, "请求等待超时，尚未开始执行"));
            } catch (RejectedExecutionException ignored) {
                // Rejection means the dispatcher is full; the page is told to retry later.
                reply(id, null, "请求繁忙，请稍后重试");
            }
        }
        @JavascriptInterface public void cancelRequest(String id) {
            requestDispatcher.cancel(id);
        }
        /**
         * Pairs the active profile with a server using a one-time code and stores the returned
         * token on that profile.
         */
        @JavascriptInterface public void pair(
            String id, String server, String code
        ) {
            executor.execute(() -> {
                try {
                    if (!server.startsWith("https://")) throw new IOException("HTTPS required");
                    String normalizedServer = server.replaceAll("/+$", "");
                    JSONObject response = new JSONObject(Api.requestAt(MainActivity.this,
                        normalizedServer, "POST", "/pair",
                        "{\"code\":" + JSONObject.quote(code) + "}", null));
                    // The activity cursor belongs to one server; drop it when the server changes.
                    String previous = Secrets.get(MainActivity.this, "server", Api.DEFAULT_SERVER);
                    if (!previous.equals(normalizedServer))
                        getSharedPreferences("prefs", MODE_PRIVATE).edit().remove("activityCursor").apply();
                    // Both the URL and the token are written to whichever profile is active when
                    // the pair call completes.
                    String profile = ServerProfiles.activeId(MainActivity.this);
                    ServerProfiles.update(MainActivity.this, profile, "apiUrl", normalizedServer);
                    ServerProfiles.update(MainActivity.this, profile, "token",
                        response.getString("token"));
                    reply(id, "{\"ok\":true}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Each successful operation replies with the full profile list, so the page always redraws
         * from stored state.
         */
        @JavascriptInterface public void profiles(
            String id, String operation, String payload
        ) {
            executor.execute(() -> {
                try {
                    JSONObject body = new JSONObject(payload);
                    if (operation.equals("save")) {
                        // The old copy is read before saving so SSH-related fields can be compared
                        // afterwards.
                        JSONObject old = body.optString("id").isEmpty() ? null
                            : ServerProfiles.get(MainActivity.this, body.getString("id"));
                        ServerProfiles.save(MainActivity.this, body);
                        if (old != null) {
                            JSONObject current = ServerProfiles.get(MainActivity.this, body.getString("id"));
                            // Only endpoint or credential changes affect the SSH
                            // port forwards; display-only edits leave them running.
                            boolean sshChanged = false;
                            for (String field : new String[] {
                                "host", "port", "username", "auth", "password",
                                "privateKey", "passphrase", "fingerprint"
                            }) {
                                if (!old.optString(field).equals(current.optString(field))) {
                                    sshChanged = true;
                                    break;
                                }
                            }
                            if (sshChanged) {
                                PortForwards.shared(getApplicationContext())
                                    .profileChanged(body.getString("id"));
                            }
                        }
                    }
                    else if (operation.equals("delete")) {
                        // Forwards, agent links and terminal sessions of the profile are closed
                        // before the profile record is deleted.
                        PortForwards.shared(getApplicationContext())
                            .removeProfile(body.getString("id"));
                        SshAgent.close(body.getString("id"));
                        ssh.closeProfile(body.getString("id"));
                        ServerProfiles.delete(MainActivity.this, body.getString("id"));
                    }
                    else if (operation.equals("activate")) ServerProfiles.activate(MainActivity.this, body.getString("id"));
                    else if (operation.equals("unpair")) ServerProfiles.update(MainActivity.this, body.getString("id"), "token", "");
                    else if (operation.equals("pair")) {
                        // Pairing posts the code to the profile's stored server URL and saves the
                        // returned token on that profile.
                        JSONObject profile = ServerProfiles.get(MainActivity.this, body.getString("id"));
                        JSONObject response = new JSONObject(Api.requestAt(MainActivity.this,
                            profile.getString("apiUrl"), "POST", "/pair",
                            new JSONObject().put("code", body.getString("code")).toString(), null));
                        ServerProfiles.update(MainActivity.this, body.getString("id"), "token", response.getString("token"));
                    }
                    else if (!operation.equals("list")) throw new IOException("服务器操作无效");
                    reply(id, ServerProfiles.list(MainActivity.this).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * "test" checks an existing forward by id; every other operation goes to PortForwards.run.
         */
        @JavascriptInterface public void portForward(
            String callbackId, String profileId, String operation, String payload
        ) {
            executor.execute(() -> {
                try {
                    PortForwards forwards = PortForwards.shared(getApplicationContext());
                    JSONObject request = new JSONObject(payload);
                    JSONObject result = operation.equals("test")
                        ? forwards.test(profileId, request.getString("id"))
                        : forwards.run(profileId, operation, request);
                    // Start the foreground service only after the forward was accepted.
                    runOnUiThread(() -> {
                        try {
                            // The foreground service is needed only for operations that can leave
                            // a forward running, and only when at least one forward is enabled.
                            if ((operation.equals("start") || operation.equals("save")
                                || operation.equals("temporary")) && forwards.hasEnabled()) {
                                startForegroundService(new Intent(MainActivity.this,
                                    PortForwardService.class));
                            }
                            reply(callbackId, result.toString(), null);
                        } catch (Exception notificationFailure) {
                            // Best-effort rollback when the service cannot be started.
                            try {
                                // Rollback undoes only what this call added: a temporary forward
                                // by its created id, a start by its request, and a save by
                                // stopping all forwards.
                                if (operation.equals("temporary")) {
                                    forwards.run(profileId, "stop", new JSONObject()
                                        .put("id", result.getString("createdId")));
                                } else if (operation.equals("start")) {
                                    forwards.run(profileId, "stop", request);
                                } else {
                                    forwards.stopAll();
                                }
                            } catch (Exception ignored) {}
                            reply(callbackId, null,
                                "无法启动后台转发服务，请检查系统后台运行限制后重试");
                        }
                    });
                } catch (Exception error) { reply(callbackId, null, error.getMessage()); }
            });
        }
        @JavascriptInterface public void serverDiagnose(
            String id, String profileId, String operation
        ) {
            // Do not use the small request dispatcher: an SSH diagnostic can
            // validly wait through handshake, authentication and command work.
            executor.execute(() -> {
                try {
                    reply(id, ServerDiagnostics.run(MainActivity.this, profileId, operation).toString(), null);
                } catch (Exception e) {
                    // Failures get a fixed message; the exception text is not passed to the page.
                    reply(id, null, "诊断未完成，请检查服务器配置后重试");
                }
            });
        }
        // Read-only server probe.
        @JavascriptInterface public void serverProbe(
            String id, String profileId
        ) {
            // Runs a read-only probe of the profile's server on the executor and returns its JSON.
            executor.execute(() -> {
                try {
                    reply(id, ServerProbe.read(MainActivity.this, profileId).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * An empty session lists tmux state with GET /tmux; a session id POSTs to its tmux-stop
         * endpoint.
         */
        @JavascriptInterface public void agentSessionRequest(
            String id, String profileId, String session
        ) {
            final JSONObject profile;
            try {
                profile = ServerProfiles.get(MainActivity.this, profileId);
                // The session id is checked on the calling thread, so a bad id fails before any
                // network work.
                if (!session.isEmpty() && !session.matches("[A-Za-z0-9_-]{1,128}"))
                    throw new IllegalArgumentException("会话 ID 无效");
            } catch (Exception e) { reply(id, null, e.getMessage()); return; }
            executor.execute(() -> {
                try {
                    reply(id, Api.requestAt(MainActivity.this, profile.getString("apiUrl"),
                        session.isEmpty() ? "GET" : "POST",
                        session.isEmpty() ? "/tmux" : "/sessions/" + session + "/tmux-stop",
                        "{}", null, profile.getString("token")), null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage());
                }
            });
        }
        /**
         * Returns the progress text for a setup id, read on the calling thread.
         */
        @JavascriptInterface public String remoteSetupProgress(String setupId) {
            return RemoteSetup.progress(setupId);
        }

        @JavascriptInterface public void remoteSetup(
            String id, String profileId, String kind, String payload
        ) {
            final String setupTaskId;
            try {
                // Management commands and read-only queries answer directly;
                // all other setup work is tracked as a background task.
                boolean managedByRequester = kind.startsWith("management-")
                    || kind.equals("provider-get") || kind.equals("provider-list")
                    || (kind.equals("pocket-providers") && Arrays.asList(
                        "list", "models", "stats", "diagnose", "cc-status")
                        .contains(new JSONObject(payload).optString(
                            "operation", "list")))
                    || (kind.equals("ccswitch") && (Arrays.asList(
                        "status", "models", "common", "validate").contains(
                        new JSONObject(payload).optString("operation", "status"))
                        && !new JSONObject(payload).optString(
                            "commonOperation").equals("set")))
                    || kind.equals("github-status");
                // For example kind "ccswitch" with operation "common" and commonOperation "set"
                // becomes a tracked task, while "pocket-providers" with no operation defaults to
                // "list" and answers directly with an empty task id.
                setupTaskId = managedByRequester
                    ? "" : SetupTaskService.begin(MainActivity.this, profileId, kind);
            } catch (Exception e) {
                reply(id, null, e.getMessage());
                return;
            }
            // All setup work runs on the setup pool; the finally block always closes the task and
            // refreshes the page's task badges.
            setupExecutor.execute(() -> {
                JSONObject result = new JSONObject();
                try {
                    result = RemoteSetup.run(MainActivity.this, ssh, profileId, kind,
                        new JSONObject(payload));
                    if (kind.equals("deploy") && result.optBoolean("ok")
                        && !result.optBoolean("managedUpdate")) {
                        // Treat deployment as complete only after the new
                        // tunnel proves this host, connector, and token trio.
                        // A failed test must not replace the usable SSH link.
                        String token = result.getString("token");
                        // The token is removed so it is never sent back to the page.
                        result.remove("token");
                        // Falls back to a fixed default port when the result has none.
                        int localPort = result.optInt("port", 18866);
                        JSONArray logs = result.optJSONArray("logs");
                        if (logs == null) {
                            logs = new JSONArray();
                            result.put("logs", logs);
                        }
                        // The verification step is appended to the deploy log so the page shows it
                        // like the other commands.
                        JSONObject check = new JSONObject().put("command",
                            "SSH 隧道 GET /system/status → 127.0.0.1:" + localPort);
                        logs.put(check);
                        long started = System.nanoTime();
                        try {
                            Api.verifySsh(MainActivity.this, profileId, localPort, token);
                            check.put("exitCode", 0).put("output", "认证及连接验证成功");
                        } catch (Exception verification) {
                            check.put("exitCode", 1)
                                .put("output", verification.getMessage());
                            // A failed check is reported as a normal result with ok false, not as
                            // an error; the finally block then records that result for the task.
                            result.put("ok", false)
                                .put("error", "SSH Agent 连接验证失败，已保留原连接："
                                    + verification.getMessage());
                            reply(id, result.toString(), null);
                            return;
                        } finally {
                            // Duration in milliseconds from nanoTime; for example 1,234,567,890 ns
                            // records 1234.
                            check.put("durationMs",
                                (System.nanoTime() - started) / 1_000_000L);
                        }
                        // Update the profile only after verification succeeded;
                        // a failed verification keeps the old link untouched.
                        ServerProfiles.connectAgent(MainActivity.this, profileId,
                            Integer.toString(localPort), token,
                            result.optString("projectRoot",
                                RemoteShell.windows(ServerProfiles.get(
                                    MainActivity.this, profileId))
                                ? result.getString("home")
                                : result.getString("home") + "/projects"));
                        // Any existing agent link for this profile is closed after the profile is
                        // updated; the refreshed profile list is added to the reply.
                        SshAgent.close(profileId);
                        result.put("profiles", ServerProfiles.list(MainActivity.this));
                    }
                    reply(id, result.toString(), null);
                } catch (Exception e) {
                    // The task is finished with an empty result when setup throws.
                    result = new JSONObject();
                    reply(id, null, e.getMessage());
                } finally {
                    SetupTaskService.finish(MainActivity.this, setupTaskId, result);
                    // Refresh the server task badges.
                    runOnUiThread(() -> web.evaluateJavascript(
                        "window.refreshServerTaskBadges&&"
                            + "window.refreshServerTaskBadges()", null));
                }
            });
        }

        /**
         * Returns an empty JSON array when the task snapshot cannot be read.
         */
        @JavascriptInterface public String globalServerTasks() {
            try { return SetupTaskService.snapshot(MainActivity.this); }
            catch (Exception unavailable) { return "[]"; }
        }

        /**
         * Runs on the calling thread and replies {} on success.
         */
        @JavascriptInterface public void clearGlobalServerTasks(String id) {
            try {
                SetupTaskService.clear(MainActivity.this);
                reply(id, "{}", null);
            }
            catch (Exception e) { reply(id, null, e.getMessage()); }
        }

        /**
         * Opens a terminal for the profile with the given initial size; the reply is the terminal's
         * JSON description.
         */
        @JavascriptInterface public void sshConnect(
            String id, String profileId, int cols, int rows
        ) {
            executor.execute(() -> {
                try {
                    reply(id, ssh.connect(profileId, cols, rows).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Same as sshConnect with extra options parsed from JSON.
         */
        @JavascriptInterface public void sshConnectCli(
            String id, String profileId, int cols, int rows, String options
        ) {
            executor.execute(() -> {
                try {
                    reply(id, ssh.connect(profileId, cols, rows, new JSONObject(options)).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        @JavascriptInterface public void sshLatency(String id, String session) {
            executor.execute(() -> {
                try { reply(id, ssh.latency(session).toString(), null); }
                catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Binding calls run synchronously on the WebView thread and send no reply.
         */
        @JavascriptInterface public void sshBindSession(String session, String sessionId) {
            ssh.bindSession(session, sessionId);
        }
        @JavascriptInterface public void sshBindTmux(String session, String tmux) {
            ssh.bindTmux(session, tmux);
        }
        @JavascriptInterface public void sshFiles(
            String id, String profileId, String options
        ) {
            executor.execute(() -> {
                try { reply(id, ssh.files(profileId, new JSONObject(options)).toString(), null); }
                catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        @JavascriptInterface public void sshTmux(
            String id, String profileId, String action, String target
        ) {
            executor.execute(() -> {
                try { reply(id, ssh.tmux(profileId, action, target).toString(), null); }
                catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Runs a key operation on the executor; key file import goes through sshKeyImport instead.
         */
        @JavascriptInterface public void sshKeys(
            String id, String action, String payload
        ) {
            executor.execute(() -> {
                try {
                    reply(id, SshKeys.run(MainActivity.this, ssh, action,
                        new JSONObject(payload)).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * One import at a time: the name and passphrase are parked until the document picker
         * returns to onActivityResult.
         */
        @JavascriptInterface public void sshKeyImport(
            String id, String name, String passphrase
        ) {
            runOnUiThread(() -> {
                if (keyImportRequest != null) {
                    reply(id, null, "文件选择器已打开");
                    return;
                }
                keyImportRequest = id;
                keyImportName = name;
                keyImportPassphrase = passphrase;
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), KEY_IMPORT_REQUEST_CODE);
                } catch (Exception e) {
                    keyImportRequest = null;
                    keyImportPassphrase = null;
                    reply(id, null, "没有可用的文件选择器");
                }
            });
        }
        @JavascriptInterface public void sshKeepConnection(
            String id, String session, boolean enabled
        ) {
            runOnUiThread(() -> {
                try {
                    ssh.keepConnection(session, enabled);
                    // The terminal service runs in the foreground while any connection is kept and
                    // is stopped once none are.
                    if (ssh.hasKeptConnections())
                        startForegroundService(new Intent(MainActivity.this, TerminalService.class));
                    else stopService(new Intent(MainActivity.this, TerminalService.class));
                    reply(id, "{}", null);
                } catch (Exception e) {
                    // Roll back the keep-alive marker; the SSH session itself stays open.
                    try { ssh.keepConnection(session, false); } catch (Exception ignored) {}
                    reply(id, null, "无法启用后台保活，请检查系统限制");
                }
            });
        }
        /**
         * Passes the user's decision on a host key challenge to the terminal on the executor.
         */
        @JavascriptInterface public void sshTrust(
            String id, String profileId, String fingerprint
        ) {
            executor.execute(() -> {
                try {
                    ssh.trust(profileId, fingerprint); reply(id, "{}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Terminal I/O calls run synchronously on the WebView thread and return directly to the
         * page.
         */
        @JavascriptInterface public String sshRead(String session) {
            return ssh.read(session);
        }
        @JavascriptInterface public String sshSessions() { return ssh.list(); }
        @JavascriptInterface public String sshSnapshot(String session) {
            return ssh.snapshot(session);
        }
        @JavascriptInterface public void sshInput(String session, String data) {
            ssh.write(session, data);
        }
        @JavascriptInterface public void sshResize(
            String session, int cols, int rows
        ) {
            ssh.resize(session, cols, rows);
        }
        @JavascriptInterface public void sshClose(String session) {
            ssh.close(session);
        }
        /**
         * Single image pick, the same as pick with kind "image".
         */
        @JavascriptInterface public void upload(
            String id, String sessionId
        ) {
            pickUpload(id, sessionId, "image");
        }
        @JavascriptInterface public void pick(
            String id, String sessionId, String kind
        ) {
            pickUpload(id, sessionId, kind);
        }
        /**
         * The limit is clamped to 1..10 and anything unparsable becomes 1. For example "25" gives
         * 10, "0" gives 1 and "x" gives 1.
         */
        @JavascriptInterface public void pickMany(
            String id, String sessionId, String kind, String limit
        ) {
            int count = 1;
            try { count = Math.max(1, Math.min(10, Integer.parseInt(limit))); }
            catch (NumberFormatException ignored) {}
            openPicker(id, sessionId, kind, count, true);
        }
        /**
         * Kinds other than "image" become "file-destination"; up to ten files in batch mode,
         * handed over to sharedFiles instead of uploaded.
         */
        @JavascriptInterface public void pickUploadDestination(
            String id, String sessionId, String kind
        ) {
            openPicker(id, sessionId, "image".equals(kind) ? "image-destination" : "file-destination",
                10, true);
        }
        /**
         * Non-batch pick of one item; the reply is a single file object.
         */
        private void pickUpload(
            String id, String sessionId, String kind
        ) { openPicker(id, sessionId, kind, 1, false); }
        /**
         * Runs on the UI thread so the upload fields are only touched there, as onActivityResult
         * also is. A second picker is refused while one is open.
         */
        private void openPicker(
            String id, String sessionId, String kind, int limit, boolean batch
        ) {
            runOnUiThread(() -> {
                if (uploadRequest != null) {
                    reply(id, null, "A file picker is already open");
                    return;
                }
                uploadRequest = id;
                uploadSession = sessionId;
                // Kinds starting with "file" and "image-destination" are kept; everything else
                // becomes "image". For example "video" is treated as "image".
                uploadKind = kind.startsWith("file") || kind.equals("image-destination") ? kind : "image";
                // The active profile is captured now, so files go to the server that was active
                // when the picker opened even if the profile changes later.
                try { uploadConnection = ServerProfiles.active(MainActivity.this); }
                catch (Exception e) { uploadRequest = null; reply(id, null, e.getMessage()); return; }
                uploadLimit = limit;
                uploadBatch = batch;
                Intent intent;
                if (uploadKind.startsWith("image") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The system photo picker grants access to exactly the selected images.
                    intent = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                    // The photo picker's maximum is the smaller of the limit and the system cap,
                    // and is set only for multi-select.
                    if (limit > 1) intent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(limit, MediaStore.getPickImagesMaxLimit()));
                } else {
                    // Files use ACTION_OPEN_DOCUMENT with any type; images on older systems use
                    // ACTION_GET_CONTENT limited to images.
                    intent = new Intent(uploadKind.startsWith("file")
                        ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
                        .setType(uploadKind.startsWith("file") ? "*/*" : "image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
                }
                try {
                    startActivityForResult(intent, FILE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    try {
                        // If the preferred picker is missing, a chooser over ACTION_GET_CONTENT is
                        // tried before giving up.
                        Intent selector = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType(uploadKind.startsWith("file") ? "*/*" : "image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
                        startActivityForResult(Intent.createChooser(selector, "选择附件"),
                            FILE_REQUEST_CODE);
                    } catch (ActivityNotFoundException fallbackFailed) {
                        uploadRequest = null;
                        reply(id, null, "没有可用的文件选择器");
                    }
                }
            });
        }
        /**
         * Focus is requested first and the keyboard shown in a posted step, after the focus change
         * has been processed; restarting input resets the WebView's input connection.
         */
        @JavascriptInterface public void showKeyboard() {
            runOnUiThread(() -> {
                web.requestFocus();
                web.post(() -> {
                    InputMethodManager manager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                    manager.restartInput(web);
                    manager.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                });
            });
        }
        @JavascriptInterface public void refreshHaptic() {
            runOnUiThread(() -> web.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP));
        }
        /**
         * Nothing happens when the WebView is not on screen. A 30 ms one-shot vibration at default
         * strength is used when possible, otherwise a long-press view haptic.
         */
        @JavascriptInterface public void navigationHaptic() {
            runOnUiThread(() -> {
                if (!web.isShown()) return;
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(
                            30, VibrationEffect.DEFAULT_AMPLITUDE));
                        return;
                    }
                } catch (RuntimeException ignored) {}
                web.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            });
        }
        /**
         * Hides the keyboard for the WebView's window on the UI thread.
         */
        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(() -> ((InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(web.getWindowToken(), 0));
        }
        /**
         * Returns only the first clip item's text; empty, non-text or unreadable clipboards give
         * "".
         */
        @JavascriptInterface public String clipboardText() {
            try {
                ClipboardManager manager = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = manager.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) return "";
                CharSequence value = clip.getItemAt(0).getText();
                // Large clipboard contents are not passed over the bridge.
                if (value == null || value.length() > 65536) return "";
                return value.toString();
            } catch (Exception unavailable) { return ""; }
        }
        /**
         * Sets the primary clip as plain text straight from the WebView thread, with no reply.
         */
        @JavascriptInterface public void copy(String text) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Pocket Agent", text));
        }
        /**
         * Shares the single storage-permission slot with downloadProjectFiles; the reply carries
         * the folder the image was saved to.
         */
        @JavascriptInterface
        public void savePreviewImage(String id, String requestedName, String dataUrl) {
            Runnable action = () -> executor.execute(() -> {
                try {
                    String folder = PreviewImages.save(
                        getApplicationContext(), requestedName, dataUrl);
                    reply(id, new JSONObject().put("folder", folder).toString(), null);
                } catch (Exception e) {
                    reply(id, null, e.getMessage());
                }
            });
            runOnUiThread(() -> {
                // Android 9 and older need the storage permission to write public files.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (pendingDownloadPermission != null) {
                        reply(id, null, "请先完成存储权限确认");
                        return;
                    }
                    pendingDownloadPermission = action;
                    pendingDownloadCallback = id;
                    requestPermissions(
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        DOWNLOAD_PERMISSION_REQUEST_CODE);
                    return;
                }
                action.run();
            });
        }
        /**
         * The busy flag is checked and set on the UI thread, so two quick calls cannot both start
         * an export.
         */
        @JavascriptInterface
        public void saveTextDocument(String id, String requestedName, String text) {
            runOnUiThread(() -> {
                if (textExportBusy) {
                    reply(id, null, "请先完成当前文件保存");
                    return;
                }
                textExportBusy = true;
                // The text is staged to a cache file on the executor, then the save dialog is
                // started back on the UI thread.
                executor.execute(() -> {
                    try {
                        File source = TextExports.stage(getCacheDir(), text);
                        runOnUiThread(() -> {
                            // If the activity is going away, the staged file is deleted and no
                            // dialog is started.
                            if (isFinishing() || isDestroyed()) {
                                source.delete();
                                return;
                            }
                            // The file and callback are stored before the dialog starts;
                            // onActivityResult uses them, and onSaveInstanceState keeps the file
                            // name across recreation.
                            textExportFile = source;
                            textExportCallback = id;
                            try {
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TITLE,
                                        TextExports.filename(requestedName));
                                startActivityForResult(intent, TEXT_EXPORT_REQUEST_CODE);
                            } catch (Exception e) {
                                // If no save dialog can start, everything is rolled back and busy
                                // is released.
                                source.delete();
                                textExportFile = null;
                                textExportCallback = null;
                                textExportBusy = false;
                                reply(id, null, "无法打开系统文件保存器");
                            }
                        });
                    } catch (Exception e) {
                        // A staging failure releases busy and passes the error to the page.
                        runOnUiThread(() -> {
                            textExportBusy = false;
                            reply(id, null, e.getMessage());
                        });
                    }
                });
            });
        }
        /**
         * On API 33+ the notification permission is requested but not awaited before the service
         * starts; the preference is stored afterwards either way.
         */
        @JavascriptInterface public void monitor(boolean enabled) {
            runOnUiThread(() -> {
                if (enabled) {
                    if (Build.VERSION.SDK_INT >= 33) requestPermissions(
                        new String[] { Manifest.permission.POST_NOTIFICATIONS },
                        NOTIFICATION_PERMISSION_CODE);
                    startForegroundService(new Intent(MainActivity.this, MonitorService.class));
                } else {
                    stopService(new Intent(MainActivity.this, MonitorService.class));
                }
                getSharedPreferences("prefs", MODE_PRIVATE)
                    .edit().putBoolean("monitor", enabled).apply();
            });
        }
        @JavascriptInterface public boolean monitoring() {
            return getSharedPreferences("prefs", MODE_PRIVATE)
                .getBoolean("monitor", false);
        }
        @JavascriptInterface public String notificationSettings() {
            try { return MonitorService.settings(MainActivity.this).toString(); }
            catch (Exception e) { return "{}"; }
        }
        /**
         * Runs on the calling thread. Both times are parsed first, so malformed values fail before
         * anything is stored, and equal start and end are rejected.
         */
        @JavascriptInterface public void notificationQuietHours(
            String id, boolean enabled, String start, String end
        ) {
            try {
                int startMinutes = QuietHours.minutes(start);
                int endMinutes = QuietHours.minutes(end);
                if (startMinutes == endMinutes) throw new IllegalArgumentException(
                    "开始时间和结束时间不能相同");
                getSharedPreferences("prefs", MODE_PRIVATE).edit()
                    .putBoolean("notice:quietEnabled", enabled)
                    .putString("notice:quietStart", start)
                    .putString("notice:quietEnd", end)
                    .apply();
                reply(id, MonitorService.settings(MainActivity.this).toString(), null);
            } catch (Exception e) { reply(id, null, e.getMessage()); }
        }
        /**
         * Preview only plays the tone; saving stores it and recreates the completion channels.
         */
        @JavascriptInterface public void notificationTone(
            String id, String tone, boolean preview
        ) {
            runOnUiThread(() -> {
                try {
                    if (!NotificationSounds.valid(tone)) throw new IllegalArgumentException("未知提示音");
                    if (preview) NotificationSounds.preview(MainActivity.this, tone);
                    else {
                        getSharedPreferences("prefs", MODE_PRIVATE)
                            .edit().putString("notice:tone", tone).apply();
                        MonitorService.createCompletionChannels(MainActivity.this);
                    }
                    reply(id, MonitorService.settings(MainActivity.this).toString(), null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        /**
         * Only known option names are stored, as "notice:<option>"; others are ignored.
         */
        @JavascriptInterface public void notificationOption(String option, boolean enabled) {
            if (!Arrays.asList(
                "complete", "completeBanner", "completeSound", "stage", "attention",
                "failure", "live", "persistentIcon", "lockscreen", "sound", "vibration"
            ).contains(option)) return;
            getSharedPreferences("prefs", MODE_PRIVATE)
                .edit().putBoolean("notice:" + option, enabled).apply();
            MonitorService.refresh();
        }
        /**
         * Posts a test completion notification on the UI thread and replies {}.
         */
        @JavascriptInterface public void testCompletionNotification(String id, String tone) {
            runOnUiThread(() -> {
                try {
                    MonitorService.testCompletion(MainActivity.this, tone);
                    reply(id, "{}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        // Open only a named system channel. The Web UI never supplies the
        // channel ID itself, only one of the fixed kinds.
        @JavascriptInterface public void notificationChannel(String kind) {
            if (!Arrays.asList("complete", "questions", "approvals", "failures", "live", "monitor")
                .contains(kind)) return;
            runOnUiThread(() -> {
                // Channels are created first so the settings screen can find them; "live" is
                // passed through unchanged as the channel id.
                String channel = kind;
                try {
                    MonitorService.createCompletionChannels(MainActivity.this);
                    MonitorService.createMonitorChannels(MainActivity.this);
                    if (kind.equals("complete")) channel = MonitorService.completionChannel(MainActivity.this);
                    else if (kind.equals("questions") || kind.equals("approvals") || kind.equals("failures"))
                        channel = MonitorService.alertChannel(MainActivity.this, kind);
                    else if (kind.equals("monitor")) channel = MonitorService.monitorChannel(MainActivity.this);
                    startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channel));
                } catch (ActivityNotFoundException ignored) {}
            });
        }
        /**
         * Checks run in order: enable the receiver, confirm the widget is registered, confirm the
         * launcher supports pinning, then request the pin with a preview and a callback broadcast.
         */
        @JavascriptInterface public void pinTaskWidget(String id) {
            runOnUiThread(() -> {
                try {
                    AppWidgetManager manager = AppWidgetManager.getInstance(MainActivity.this);
                    // Make sure the widget receiver is enabled before asking the launcher.
                    TaskWidget.ensureEnabled(MainActivity.this);
                    if (!TaskWidget.isAvailable(MainActivity.this)) {
                        throw new IOException(
                            "系统尚未登记桌面组件，请将应用安装在内部存储后重新启动桌面；"
                            + "可复制下方诊断信息");
                    }
                    if (!manager.isRequestPinAppWidgetSupported()) {
                        throw new IOException(
                            "当前桌面不支持直接添加，请在桌面小组件列表添加");
                    }
                    // The callback is an immutable broadcast to the widget receiver with the
                    // pinned action.
                    PendingIntent callback = PendingIntent.getBroadcast(
                        MainActivity.this, 901,
                        new Intent(MainActivity.this, TaskWidget.class)
                            .setAction("app.alteria.android.WIDGET_PINNED"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
                    Bundle options = new Bundle();
                    options.putParcelable("appWidgetPreview",
                        TaskWidget.views(MainActivity.this));
                    if (!manager.requestPinAppWidget(
                        new ComponentName(MainActivity.this, TaskWidget.class),
                        options, callback)) {
                        throw new IOException(
                            "桌面未接受添加请求，请在桌面小组件列表添加");
                    }
                    reply(id, "{\"requested\":true}", null);
                } catch (Exception e) { reply(id, null, e.getMessage()); }
            });
        }
        @JavascriptInterface public String taskWidgetDiagnostics() {
            try {
                return TaskWidget.diagnostics(MainActivity.this).toString();
            } catch (Exception unavailable) { return "{}"; }
        }
        /**
         * Counts widgets currently placed for the receiver.
         */
        @JavascriptInterface public int taskWidgetCount() {
            return AppWidgetManager.getInstance(MainActivity.this)
                .getAppWidgetIds(new ComponentName(MainActivity.this, TaskWidget.class))
                .length;
        }
        /**
         * Starts the home screen as a new task, leaving this activity in the background.
         */
        @JavascriptInterface public void openHome() {
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        }
        /**
         * Returns the session requested by the launching intent exactly once: the extras are
         * removed even when "" is returned, so a later call gets "".
         */
        @JavascriptInterface public String targetSession() {
            Intent intent = getIntent();
            String profile = intent.getStringExtra("profileId");
            String session = intent.getStringExtra("session");
            intent.removeExtra("session");
            intent.removeExtra("profileId");
            // A session meant for a profile other than the active one is not returned.
            try { if (profile != null && !profile.equals(ServerProfiles.activeId(MainActivity.this))) return ""; }
            catch (Exception e) { return ""; }
            return session == null ? "" : session;
        }
        /**
         * Stops the monitor service and clears both the "token" secret and the active profile's
         * token; failures are ignored and there is no reply.
         */
        @JavascriptInterface public void logout() {
            stopService(new Intent(MainActivity.this, MonitorService.class));
            try {
                Secrets.set(MainActivity.this, "token", "");
                ServerProfiles.update(MainActivity.this, ServerProfiles.activeId(MainActivity.this), "token", "");
            } catch (Exception ignored) {}
        }
    }
}
