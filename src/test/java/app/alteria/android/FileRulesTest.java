package app.alteria.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Base64;

import app.alteria.android.device.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The file rules the download, preview and export jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Test public void downloadPathsStayRelative() throws Exception {
        DownloadPaths.validate("src/main/App.java");
        DownloadPaths.validate("docs\\readme.md");
        for (String bad : new String[] {"", "/etc/passwd", "\\share", "C:/x", "a/../b", "a//b", "a/",
                "./a", "a\0b", "x".repeat(4097)}) {
            try { DownloadPaths.validate(bad); fail(bad); } catch (IOException expected) {}
        }
        assertEquals("c.txt", DownloadPaths.filename("a/b\\c.txt"));
        assertEquals("plain", DownloadPaths.filename("plain"));
    }

    @Test public void textExportNamesAndStagedFiles() throws Exception {
        assertEquals("a b.txt", TextExports.filename("..a b_"));
        assertEquals("claude-CON.txt", TextExports.filename("CON"));
        assertEquals("notes.TXT", TextExports.filename("notes.TXT"));
        assertEquals("claude-conversation.txt", TextExports.filename("\u0000/"));
        assertEquals("claude-conversation.txt", TextExports.filename(null));
        assertEquals(80 + 4, TextExports.filename("字".repeat(100)).length());
        assertTrue(TextExports.filename("字".repeat(100)).getBytes(StandardCharsets.UTF_8).length <= 240 + 4);

        File directory = RuntimeEnvironment.getApplication().getCacheDir();
        File staged = TextExports.stage(directory, "内容");
        assertEquals(staged, TextExports.restore(directory, staged.getName()));
        for (String token : new String[] {"../" + staged.getName(), "other.tmp", null}) {
            try { TextExports.restore(directory, token); fail(String.valueOf(token)); } catch (IOException expected) {}
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TextExports.write(staged, out);
        assertEquals("内容", out.toString("UTF-8"));
        try { TextExports.stage(directory, "字".repeat(TextExports.MAX_BYTES / 3 + 1)); fail(); }
        catch (IOException expected) {}
        TextExports.clean(directory, System.currentTimeMillis());
        assertTrue(staged.exists());
        TextExports.clean(directory, staged.lastModified() + 24L * 60 * 60 * 1000 + 1);
        assertFalse(staged.exists());
    }

    @Test public void previewImageNamesFollowTheirData() throws Exception {
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        String jpeg = "data:image/jpg;base64," + Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP);
        PreviewImages.save(context, "cat.png", jpeg);
        PreviewImages.save(context, "cat.png", jpeg);
        PreviewImages.save(context, ".jpg", jpeg);
        PreviewImages.save(context, "a:b*?", jpeg);
        try (Cursor rows = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            rows.moveToNext();
            assertEquals("cat.jpg", rows.getString(0));
            assertEquals("image/jpeg", rows.getString(1));
            rows.moveToNext();
            assertEquals("cat (1).jpg", rows.getString(0));
            rows.moveToNext();
            assertTrue(rows.getString(0).matches("image-\\d+\\.jpg"));
            rows.moveToNext();
            assertEquals("a_b__.jpg", rows.getString(0));
        }
    }
}
