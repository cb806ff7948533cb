/*
 * Tests two bridge jobs that write through the ContentResolver under Robolectric. savePreviewImage
 * decodes a base64 data URL into a MediaStore image under Pictures/Pocket Agent/. It cleans the
 * display name and takes the extension from the MIME type, and bad input gets a distinct error
 * message. saveTextDocument opens a create-document picker and writes the text to the URI it
 * returns. Only one export may run at a time, tracked by MainActivity's private textExportBusy
 * field, which the test reads by reflection.
 */
package app.alteria.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Saving a preview image and exporting text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class FileJobsTest {
    /**
     * Reads every byte behind uri through the activity's content resolver.
     */
    private static byte[] read(Page page, Uri uri) throws Exception {
        try (InputStream input = page.activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test public void previewImageIsSavedToPictures() throws Exception {
        Page page = Page.open();
        // A tiny payload whose bytes must come back unchanged from the stored row.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String data = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        Page.Reply saved = page.call(id -> page.bridge.savePreviewImage(id, "图表/1.jpg", data));
        // The error is also the assertion message, so a failure shows it.
        assertNull(saved.error, saved.error);
        assertTrue(new JSONObject(saved.value).getString("folder").contains("Pictures"));
        try (Cursor row = page.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.IS_PENDING, MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // "图表/1.jpg" is stored as "图表_1.png": the slash becomes an underscore and the
            // extension follows the image/png data URL. IS_PENDING 0 means the row was published.
            assertEquals("图表_1.png", row.getString(1));
            assertEquals(0, row.getInt(2));
            assertEquals("Pictures/Pocket Agent/", row.getString(3));
            assertArrayEquals(png, read(page, Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0))));
        }
        // A non-image MIME type, a string with no comma and an empty payload each fail with their
        // own message.
        assertEquals("不支持此图片格式", page.call(id -> page.bridge.savePreviewImage(id, "a",
                "data:text/html;base64,PGI+")).error);
        assertEquals("图片数据无效或过大", page.call(id -> page.bridge.savePreviewImage(id, "a", "no comma")).error);
        assertEquals("图片内容为空", page.call(id -> page.bridge.savePreviewImage(id, "a", "data:image/png;base64,")).error);
    }

    @Test public void textExportWritesTheChosenDocumentOnceAtATime() throws Exception {
        Page page = Page.open();
        // Called without Page.call, because the reply comes only after the picker answers.
        page.bridge.saveTextDocument("first", "会话: 记录", "第一行\n第二行");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The colon in the title becomes an underscore, and ".txt" is appended to give the
        // suggested file name.
        assertEquals("会话_ 记录.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A second export is refused while the first picker is still open.
        assertEquals("请先完成当前文件保存",
                page.call(id -> page.bridge.saveTextDocument(id, "second", "x")).error);

        // A Downloads row inserted here is handed back as the picked document.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, "export.txt");
        Uri document = page.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        Page.idleUntil(() -> Page.reply("first") != null);
        // The reply reports saved, and the document holds exactly the exported text, line break
        // included.
        assertEquals("{\"saved\":true}", Page.reply("first").value);
        assertEquals("第一行\n第二行", new String(read(page, document), StandardCharsets.UTF_8));

        // Busy is released on the UI thread just after the reply: a new export can start, and
        // cancelling it is no error.
        Field busy = MainActivity.class.getDeclaredField("textExportBusy");
        busy.setAccessible(true);
        // Reads the private flag by reflection until the activity clears it; starting the next
        // export sooner would be refused.
        Page.idleUntil(() -> {
            try { return !busy.getBoolean(page.activity); }
            catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        // A cancelled picker answers {"cancelled":true} rather than an error.
        page.bridge.saveTextDocument("third", "b", "y");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Page.idleUntil(() -> Page.reply("third") != null);
        assertEquals("{\"cancelled\":true}", Page.reply("third").value);
    }
}
