/*
 * Exposes files read-only to other apps through content URIs of three shapes: updates/<name> for
 * the ready update package, downloads/<id>/<name> for a completed download, and <uuid>/<name>
 * under cache/shares. openFile and query both go through resolve, so a URI that does not resolve
 * gives FileNotFoundException or a null cursor. Writes are unsupported.
 */
package app.alteria.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public final class SharedFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("updates")) {
            // Any failure, including a missing package, becomes FileNotFoundException with a
            // readable message.
            try {
                File file = AppUpdateService.ready(getContext());
                // The requested name must equal the current package's name, so a URI naming an
                // older package fails.
                if (!file.getName().equals(segments.get(1))) throw new FileNotFoundException();
                return file;
            } catch (Exception error) { throw new FileNotFoundException("更新安装包尚未就绪"); }
        }
        if (segments.size() == 3 && segments.get(0).equals("downloads")) {
            try {
                File f = DownloadService.completedFile(getContext(), segments.get(1));
                // The name in the URI must match the completed download's current file name.
                if (!f.getName().equals(segments.get(2))) throw new FileNotFoundException();
                return f;
            } catch (Exception error) { throw new FileNotFoundException("下载文件已移动或删除"); }
        }
        // Shared files live in cache/shares/<uuid>/<name>; reject anything that could escape that directory
        if (segments.size() != 2 || !segments.get(0).matches("[a-f0-9-]{36}") || segments.get(1).isEmpty() || segments.get(1).contains("/") || segments.get(1).contains("\\") || segments.get(1).equals(".") || segments.get(1).equals("..")) throw new FileNotFoundException();
        File f = new File(new File(new File(getContext().getCacheDir(), "shares"), segments.get(0)), segments.get(1));
        // Directories and missing paths are rejected. Only an existing regular file is returned.
        if (!f.isFile()) throw new FileNotFoundException(); return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted. "w" and "rw" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) {
        // The type comes from the URI's extension, not the file's contents, and is lowercased
        // first, so "PDF" maps like "pdf".
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            // Without a projection, the cursor reports display name and size.
            File f = resolve(uri); if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
            // Columns other than display name and size get null in the single row.
            for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? f.getName() : OpenableColumns.SIZE.equals(projection[i]) ? f.length() : null;
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
