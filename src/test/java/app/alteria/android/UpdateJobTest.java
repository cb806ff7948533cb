/*
 * Tests the app-update flow end to end under Robolectric. A bridge call checks a release channel,
 * and a download call only queues an Intent, which the test starts itself as AppUpdateService. The
 * test then polls the service's JSON snapshot until it reaches a given status. The device helper
 * sets the signers and version code that the package manager reports for the installed app and for
 * the downloaded archive, and these decide whether verification passes. Each test opens its
 * Release in try-with-resources, and some tests read the requests it records.
 */
package app.alteria.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app update, against the release channel stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class UpdateJobTest {
    /**
     * A seeded Random gives the same bytes for the same seed on every run, so each test's APK is
     * reproducible and seeds 1 to 5 keep the payloads distinct.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] value = new byte[size];
        new Random(seed).nextBytes(value);
        return value;
    }

    /**
     * Builds 64 lowercase hex characters from the digest; masking with 255 turns each signed byte
     * into 0..255 first, so a byte of -1 prints as "ff".
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", b & 255));
        return text.toString();
    }

    /**
     * Builds a SigningInfo holding one signature parsed from the hex text, set through
     * Robolectric's shadow.
     */
    private static SigningInfo signers(String hex) {
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature(hex)});
        return signing;
    }

    /** The device's part: the installed app's signers and what it reads from the downloaded APK. */
    private static File device(Context context, byte[] apk, String archiveSigner) throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // The installed app is always signed by "0a0b0c", so passing that as archiveSigner makes
        // the signers match and any other value, such as "ffee", makes them differ.
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signers("0a0b0c");
        // The path is app-updates/<sha256>.apk under filesDir, and later asserts read the finished
        // download from it, so the archive info registered for this path is what a check of that
        // file sees.
        File target = new File(context.getFilesDir(), "app-updates/" + sha256(apk) + ".apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        // Version code 2 equals the code handed to Release; the second test raises the installed
        // app to 2 and then gets "current".
        archive.setLongVersionCode(2);
        archive.signingInfo = signers(archiveSigner);
        packages.setPackageArchiveInfo(target.getAbsolutePath(), archive);
        return target;
    }

    /**
     * Writes the bytes to a fresh temp file, which the tests hand to Release.
     */
    private static File write(byte[] data) throws Exception {
        File file = File.createTempFile("release", ".apk");
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Parses the static snapshot that AppUpdateService keeps for the activity; waitFor and the
     * asserts all read status through it.
     */
    private static JSONObject snapshot(Page page) throws Exception {
        return new JSONObject(AppUpdateService.snapshot(page.activity));
    }

    private static AppUpdateService download(Page page) throws Exception {
        // Precondition: a check on "server" came first, because a download on a channel other than
        // the one last checked is refused.
        assertEquals("queued", new JSONObject(page.call(id -> page.bridge.appUpdate(id, "download", "server")).value).getString("status"));
        // The bridge only queues work, so the test takes the started-service Intent, checks that
        // it targets AppUpdateService, and creates and starts the service with flags 0 and start
        // id 1.
        Intent service = shadowOf(page.activity.getApplication()).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), service.getComponent().getClassName());
        return Robolectric.buildService(AppUpdateService.class, service).create().startCommand(0, 1).get();
    }

    /** The worker writes its end status before it lets go of the task; it clears worker in the same locked block in which the service stops itself. */
    private static void ended(AppUpdateService service) {
        // Reading isStoppedBySelf under the same class lock that the worker holds means the poll
        // sees the state either before or after the worker's whole end block, never partway
        // through it.
        Page.idleUntil(() -> {
            synchronized (AppUpdateService.class) { return shadowOf(service).isStoppedBySelf(); }
        });
    }

    private static void waitFor(Page page, String status) {
        Page.idleUntil(() -> {
            // A snapshot that fails to parse is rethrown as an AssertionError, so the poll fails
            // the test instead of spinning.
            try { return snapshot(page).getString("status").equals(status); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void checkDownloadVerifyAndInstall() throws Exception {
        byte[] apk = bytes(300_000, 1);
        // Version "1.0.1" with version code 2 is newer than the installed app, so the check
        // reports "available".
        try (Release release = new Release(write(apk), "1.0.1", 2)) {
            Page page = Page.open();
            File target = device(page.activity, apk, "0a0b0c");
            JSONObject checked = new JSONObject(page.call(id -> page.bridge.appUpdate(id, "check", "server")).value);
            assertEquals("available", checked.getString("status"));
            assertEquals("1.0.1", checked.getJSONObject("release").getString("version"));
            // Checking on "server" and then downloading on "github" is refused, so a download must
            // use the channel it was checked on.
            assertEquals("渠道已改变，请先检查更新", page.call(id -> page.bridge.appUpdate(id, "download", "github")).error);
            download(page);
            NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
            // Notification 75 being posted shows the worker has run; by then the snapshot is
            // already "ready", and the notification is gone afterwards.
            Page.idleUntil(() -> shadowOf(notifications).getNotification(75) != null);
            assertEquals("ready", snapshot(page).getString("status"));
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
            assertEquals("ready", new JSONObject(page.bridge.appUpdateState()).getString("status"));
            assertNull(shadowOf(notifications).getNotification(75));

            // Without permission to request package installs, install opens the unknown-sources
            // settings screen instead of an installer.
            shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
            page.call(id -> page.bridge.appUpdate(id, "install", ""));
            Page.idleUntil(() -> true);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).getNextStartedActivity().getAction());
            shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
            page.call(id -> page.bridge.appUpdate(id, "install", ""));
            Page.idleUntil(() -> true);
            Intent installer = shadowOf(page.activity).getNextStartedActivity();
            // With permission, the installer gets a content URI under updates/<sha256>.apk with
            // the package-archive MIME type, and reading that URI back must give the exact APK
            // bytes.
            assertEquals("content://app.alteria.android.shares/updates/" + sha256(apk) + ".apk", installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            try (InputStream served = page.activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(apk, served.readAllBytes());
            }
        }
    }

    @Test public void githubChannelCurrentAndForeignSigner() throws Exception {
        byte[] apk = bytes(200_000, 2);
        try (Release release = new Release(write(apk), "1.0.1", 2)) {
            Page page = Page.open();
            // The archive signer "ffee" differs from the installed "0a0b0c", so verification after
            // the download fails.
            device(page.activity, apk, "ffee");
            assertEquals("available", new JSONObject(page.call(id -> page.bridge.appUpdate(id, "check", "github")).value).getString("status"));
            // The first request recorded for the github channel fetches updates.json from the
            // latest-release download path.
            assertTrue(release.requests().get(0).contains("/latest/download/updates.json"));
            // Both an unknown channel and an unknown action are refused, each with its own
            // message.
            assertEquals("更新渠道无效", page.call(id -> page.bridge.appUpdate(id, "check", "beta")).error);
            assertEquals("未知更新操作", page.call(id -> page.bridge.appUpdate(id, "upgrade", "")).error);

            String busy = "busy";
            // Called directly with a known id instead of through download(), because that helper
            // uses the "server" channel; the test waits for the reply before starting the queued
            // service.
            page.bridge.appUpdate(busy, "download", "github");
            Page.idleUntil(() -> Page.reply(busy) != null);
            AppUpdateService service = Robolectric.buildService(AppUpdateService.class,
                    shadowOf(page.activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
            waitFor(page, "error");
            // Waiting for the service to stop, and not only for "error", ensures that detail holds
            // the final signer-mismatch message.
            ended(service);
            assertEquals("安装包签名与当前应用不一致", snapshot(page).getString("detail"));

            // Raising the installed version code to 2, equal to the release's code, makes the
            // check report "current", so an equal code is not an update.
            shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).setLongVersionCode(2);
            assertEquals("current", new JSONObject(page.call(id -> page.bridge.appUpdate(id, "check", "server")).value).getString("status"));
        }
    }

    @Test public void pauseThenResumeWithTheSavedTag() throws Exception {
        byte[] apk = bytes(600_000, 3);
        // 600 000 bytes served with throttling keep the download running long enough to pause it
        // partway.
        try (Release release = new Release(write(apk), "1.0.1", 2, "--throttle", "150000")) {
            Page page = Page.open();
            File target = device(page.activity, apk, "0a0b0c");
            page.call(id -> page.bridge.appUpdate(id, "check", "server"));
            AppUpdateService service = download(page);
            // Progress is recorded at most every 500 ms of the device's clock.
            Page.idleUntil(() -> {
                // Each poll moves the clock 600 ms, past the 500 ms recording interval, so
                // received can become non-zero.
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(600));
                try { return snapshot(page).optLong("received") > 0; } catch (Exception e) { throw new AssertionError(e); }
            });
            page.call(id -> page.bridge.appUpdate(id, "pause", ""));
            waitFor(page, "paused");
            ended(service);
            // The pause leaves a non-empty ".part" file next to the target, and the resumed
            // download continues from it.
            assertTrue(new File(target.getPath() + ".part").length() > 0);
            download(page);
            waitFor(page, "ready");
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
            String resumed = release.requests().get(release.requests().size() - 1);
            // The resumed request must ask for a Range from a non-zero offset, with If-Range set
            // to a quoted 32-hex tag kept from the first response.
            assertTrue(resumed, resumed.matches(".*pocket-agent\\.apk range=bytes=[1-9][0-9]*- if-range=\"[0-9a-f]{32}\""));
        }
    }

    @Test public void deltaRebuildsFromTheInstalledApk() throws Exception {
        // The target equals the 1 200 000-byte base except for 1000 bytes at offset 500 000, so
        // most of it can be copied from the installed file.
        byte[] base = bytes(1_200_000, 4), apk = base.clone();
        System.arraycopy(bytes(1000, 5), 0, apk, 500_000, 1000);
        File installed = write(base);
        try (Release release = new Release(write(apk), "1.0.1", 2, "--base", installed.getPath())) {
            Page page = Page.open();
            // Pointing sourceDir at the base file makes it the installed APK that the delta is
            // rebuilt from.
            page.activity.getApplicationInfo().sourceDir = installed.getPath();
            File target = device(page.activity, apk, "0a0b0c");
            page.call(id -> page.bridge.appUpdate(id, "check", "server"));
            download(page);
            waitFor(page, "ready");
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
            assertTrue(release.requests().stream().anyMatch(line -> line.contains("pocket-agent.delta.zip")));
            // Only the delta zip is fetched and the full APK never is, which shows the rebuild
            // came from the installed file.
            assertTrue(release.requests().stream().noneMatch(line -> line.contains("pocket-agent.apk")));
        }
    }
}
