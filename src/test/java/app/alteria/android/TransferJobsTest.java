/*
 * Runs the file transfer flows through the page bridge against the connector fixture inherited
 * from ConnectorTest: queued project downloads and opening them, sharing through the app's
 * provider, picked attachments, and files another app shares in. Background work does not run on
 * its own. Each test takes the next started service intent, starts it with Robolectric, and then
 * polls with Page.idleUntil until the global download or upload list shows completion. Picker
 * flows answer the recorded startActivityForResult intent with receiveResult, and asynchronous
 * bridge answers are read back with Page.reply under the callback name the test passed.
 */
package app.alteria.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static app.alteria.android.Page.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads, shares, picked attachments and files shared into the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class TransferJobsTest extends ConnectorTest {
    /** A document another app offers, held in the media store stand-in. */
    private static Uri document(Page page, String name, byte[] content) throws Exception {
        // Only a .png ending gives image/png; every other name is text/plain. The content is
        // written through the resolver to the inserted row, and the row's URI is returned for use
        // in pickers and share intents.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, name.endsWith(".png") ? "image/png" : "text/plain");
        Uri uri = page.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(uri)) { out.write(content); }
        return uri;
    }

    /**
     * Scans from the end so the newest matching entry wins, and returns null when none matches,
     * which the clearing checks rely on.
     */
    private static JSONObject record(String list, String field, String value) throws Exception {
        JSONArray records = new JSONArray(list);
        for (int i = records.length() - 1; i >= 0; i--)
            if (value.equals(records.getJSONObject(i).optString(field))) return records.getJSONObject(i);
        return null;
    }

    @Test public void downloadOpenAndClearProjectFiles() throws Exception {
        Page page = Page.open();
        String profile = connector.pairedProfile(page.activity, token);
        String project = connector.projectId(token);
        // A path containing .. is refused before anything is queued.
        assertEquals("文件路径无效", page.call(id -> page.bridge.downloadProjectFiles(id, profile, project, "[\"../x\"]")).error);
        JSONObject queued = ok(page.call(id -> page.bridge.downloadProjectFiles(id, profile, project, "[\"src/hello.txt\"]")));
        assertEquals(1, queued.getInt("count"));
        // Queuing only starts DownloadService. The test builds the service and delivers one start
        // command itself, then waits for the record to reach completed.
        Intent service = shadowOf(page.activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        Page.idleUntil(() -> {
            try { return "completed".equals(record(page.bridge.globalDownloads(), "path", "src/hello.txt").optString("status")); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        JSONObject done = record(page.bridge.globalDownloads(), "path", "src/hello.txt");
        Uri saved = Uri.parse(done.getString("uri"));
        try (InputStream in = page.activity.getContentResolver().openInputStream(saved)) {
            assertEquals("你好，Pocket", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // savedName is the last path segment, without the src/ directory.
        assertEquals("hello.txt", done.getString("savedName"));

        // With false, the file itself opens in a viewer with its saved URI and MIME type. With
        // true, the containing folder opens, and its URI carries the folder name with the space
        // encoded as %20.
        assertEquals("{}", page.call(id -> page.bridge.openDownloadedFile(id, done.optString("id"), false)).value);
        Intent viewer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(saved, viewer.getData());
        assertEquals("text/plain", viewer.getType());
        assertEquals("{}", page.call(id -> page.bridge.openDownloadedFile(id, done.optString("id"), true)).value);
        assertTrue(shadowOf(page.activity).getNextStartedActivity().getDataString().contains("Pocket%20Agent"));
        // An unknown id gets an error reply instead of an activity.
        assertEquals("下载文件不存在或尚未完成", page.call(id -> page.bridge.openDownloadedFile(id, "nope", false)).error);

        // Without a folder viewer the document picker opens there; the chosen file is then viewed.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        android.content.IntentFilter picker = new android.content.IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_DEFAULT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.addDataType("*/*");
        android.content.IntentFilter textViewer = new android.content.IntentFilter(Intent.ACTION_VIEW);
        textViewer.addCategory(Intent.CATEGORY_DEFAULT);
        textViewer.addDataType("text/plain");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        for (android.content.ComponentName app : new android.content.ComponentName[] {
                new android.content.ComponentName("documents", "documents.Picker"), new android.content.ComponentName("viewer", "viewer.Text")}) {
            packages.addActivityIfNotPresent(app);
            packages.addIntentFilterForActivity(app, app.getPackageName().equals("documents") ? picker : textViewer);
        }
        assertEquals("{}", page.call(id -> page.bridge.openDownloadedFile(id, done.optString("id"), true)).value);
        ShadowActivity.IntentForResult location = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, location.intent.getAction());
        shadowOf(page.activity).receiveResult(location.intent, Activity.RESULT_OK, new Intent().setData(saved));
        Intent chosen = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(saved, chosen.getData());
        assertEquals("text/plain", chosen.getType());
        // Turned off again so that later activity starts are not checked.
        shadowOf(page.activity.getApplication()).checkActivities(false);

        // SharedFileProvider serves a finished download from the public Download/Pocket Agent folder
        // (where Android 9 and older keep it) as downloads/<id>/<name>.
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Pocket Agent");
        folder.mkdirs();
        Files.writeString(new File(folder, "hello.txt").toPath(), "公共目录");
        Uri shared = Uri.parse("content://app.alteria.android.shares/downloads/" + done.getString("id") + "/hello.txt");
        try (InputStream in = page.activity.getContentResolver().openInputStream(shared)) {
            assertEquals("公共目录", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A name other than the recorded one is not served, even under the same id.
        try { page.activity.getContentResolver().openInputStream(Uri.parse(shared + ".old")); fail(); }
        catch (java.io.FileNotFoundException expected) {}
        // Cancelling a finished download still answers {}, and clearing then removes its record.
        assertEquals("{}", page.call(id -> page.bridge.cancelGlobalDownload(id, done.optString("id"))).value);
        assertEquals("{}", page.call(id -> page.bridge.clearGlobalDownloads(id)).value);
        assertNull(record(page.bridge.globalDownloads(), "path", "src/hello.txt"));
    }

    @Test public void shareProjectFilesThroughTheProvider() throws Exception {
        Page page = Page.open();
        String profile = connector.pairedProfile(page.activity, token);
        String project = connector.projectId(token);
        // The share goes out as a chooser wrapping ACTION_SEND, with the file's MIME type and a
        // content URI from the app's shares authority that reads back through the resolver.
        assertEquals("{\"shared\":true}", page.call(id -> page.bridge.shareProjectFiles(id, profile, project, "[\"src/hello.txt\"]")).value);
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.alteria.android.shares", uri.getAuthority());
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("你好，Pocket", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // An empty selection is refused; the message also states the 100-file cap.
        assertEquals("分享选择无效，最多 100 个文件", page.call(id -> page.bridge.shareProjectFiles(id, profile, project, "[]")).error);
    }

    @Test public void pickedAttachmentsUploadToTheSession() throws Exception {
        Page page = Page.open();
        connector.pairedProfile(page.activity, token);
        String session = connector.session(token, "附件").getString("id");
        Uri notes = document(page, "notes.txt", "记录".getBytes(StandardCharsets.UTF_8));
        Uri other = document(page, "other.txt", "另一个".getBytes(StandardCharsets.UTF_8));

        // pick answers later under the callback name single. The picker intent is started
        // asynchronously, hence the wait before taking it.
        page.bridge.pick("single", session, "file");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // While a picker is open, a second upload request is refused at once.
        assertEquals("A file picker is already open", page.call(id -> page.bridge.upload(id, session)).error);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(notes));
        Page.idleUntil(() -> Page.reply("single") != null);
        JSONObject uploaded = ok(Page.reply("single"));
        assertEquals("notes.txt", uploaded.getString("displayName"));
        // The picked document is copied to a local path, which the reply returns.
        assertEquals("记录", Files.readString(new File(uploaded.getString("path")).toPath()));

        // The last argument caps this batch at 1. Of the two clip items, one is taken and the
        // other is reported in errors.
        page.bridge.pickMany("many", session, "file", "1");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        Intent two = new Intent();
        two.setClipData(new ClipData("files", new String[] {"text/plain"}, new ClipData.Item(notes)));
        two.getClipData().addItem(new ClipData.Item(other));
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, two);
        Page.idleUntil(() -> Page.reply("many") != null);
        JSONObject batch = ok(Page.reply("many"));
        assertEquals(1, batch.getJSONArray("items").length());
        assertEquals("本次最多添加 1 个附件", batch.getJSONArray("errors").getString(0));

        // A real PNG from the app's drawables lets image decoding run. The image request uses
        // ACTION_PICK_IMAGES, and the preview script sent to the page carries a JPEG data URI,
        // with the slash JSON-escaped.
        byte[] png = Files.readAllBytes(new File(Connector.STUBS, "../src/main/res/drawable/icon.png").toPath());
        Uri image = document(page, "icon.png", png);
        page.bridge.upload("image", session);
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(page.activity).peekNextStartedActivityForResult().intent.getAction());
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(image));
        Page.idleUntil(() -> Page.reply("image") != null);
        assertEquals("image", ok(Page.reply("image")).getString("kind"));
        assertTrue(Page.scripts().stream().anyMatch(s -> s.startsWith("window.attachmentLocalPreview&&")
                && s.contains("data:image\\/jpeg;base64,")));

        // Picking an upload destination defers the chosen file: the reply is {"deferred":true},
        // and the file joins the pending shared files.
        page.bridge.pickUploadDestination("later", session, "file");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(notes));
        Page.idleUntil(() -> Page.reply("later") != null);
        assertEquals("{\"deferred\":true}", Page.reply("later").value);
        assertEquals(1, new JSONObject(page.bridge.pendingSharedFiles()).getInt("count"));
    }

    @Test public void filesSharedIntoTheAppUploadNowOrInTheBackground() throws Exception {
        Page first = Page.open();
        String profile = connector.pairedProfile(first.activity, token);
        String session = connector.session(token, "分享").getString("id");
        String project = connector.projectId(token);
        Uri a = document(first, "a.txt", "甲".getBytes(StandardCharsets.UTF_8));
        Uri b = document(first, "b.txt", "乙".getBytes(StandardCharsets.UTF_8));
        // The first page is torn down so that the share below launches a new activity.
        first.controller.pause().stop().destroy();

        // ACTION_SEND_MULTIPLE with two stream URIs becomes a single pending share with count 2.
        Page page = Page.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.List.of(a, b))));
        JSONObject pending = new JSONObject(page.bridge.pendingSharedFiles());
        assertEquals(2, pending.getInt("count"));
        String share = pending.getString("id");
        // Uploading into the project's src folder writes both files and empties the pending share.
        JSONObject sent = ok(page.call(id -> page.bridge.uploadSharedFiles(id, share, profile, project, "src", false)));
        assertEquals(2, sent.getJSONArray("items").length());
        assertEquals("乙", Files.readString(new File(connector.root, "demo/src/b.txt").toPath()));
        assertEquals(0, new JSONObject(page.bridge.pendingSharedFiles()).getInt("count"));

        // newIntent on the running activity creates a new pending share with its own id. Here the
        // target is a folder path given with the directory kind instead of a project.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, a));
        String next = new JSONObject(page.bridge.pendingSharedFiles()).getString("id");
        File folder = new File(connector.root, "inbox");
        assertEquals(1, ok(page.call(id -> page.bridge.uploadSharedFiles(id, next, profile, "directory", folder.getPath(), false)))
                .getJSONArray("items").length());
        assertTrue(new File(folder, "a.txt").isFile());

        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, b));
        String dismissed = new JSONObject(page.bridge.pendingSharedFiles()).getString("id");
        // Dismissing drops the share without uploading anything.
        page.bridge.dismissSharedFiles(dismissed);
        assertEquals(0, new JSONObject(page.bridge.pendingSharedFiles()).getInt("count"));

        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, b));
        String background = new JSONObject(page.bridge.pendingSharedFiles()).getString("id");
        // startSharedUpload queues the file for UploadService instead of sending it in the reply.
        // With a session target, the file lands under .uploads/<session>/ once the service runs.
        Page.Reply queued = page.call(id -> page.bridge.startSharedUpload(id, background, profile, session, "", true));
        assertNull(queued.error, queued.error);
        Intent service = shadowOf(page.activity.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        Page.idleUntil(() -> {
            try { return "completed".equals(record(page.bridge.globalUploads(), "target", session).optString("status")); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("乙", Files.readString(new File(connector.root, ".uploads/" + session + "/b.txt").toPath()));
        String upload = record(page.bridge.globalUploads(), "target", session).getString("id");
        // Cancel and clear on a finished upload both answer ok, and clearing removes the record.
        assertEquals("{\"ok\":true}", page.call(id -> page.bridge.cancelGlobalUpload(id, upload)).value);
        assertEquals("{\"ok\":true}", page.call(id -> page.bridge.clearGlobalUploads(id)).value);
        assertNull(record(page.bridge.globalUploads(), "target", session));
    }
}
