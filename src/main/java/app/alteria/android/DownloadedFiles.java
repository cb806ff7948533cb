/*
 * Opens a finished download, or its folder, in another app. The download record comes from
 * DownloadService; on API 29 and later the file is reached through the content URI stored in the
 * record, while older versions use a content URI under the app's share authority. The folder view
 * falls back from a direct documents view to a document picker tagged with FOLDER_REQUEST, and
 * then to the system downloads list.
 */
package app.alteria.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

final class DownloadedFiles {
    /**
     * Request code sent with the fallback document picker so the activity can recognise that
     * picker's result.
     */
    static final int FOLDER_REQUEST = 43;

    static void open(Activity activity, String id, boolean folder) throws Exception {
        JSONObject download = DownloadService.completed(activity, id);
        if (folder) {
            // Document URI of the Download subfolder on primary external storage, addressed
            // through the system external storage documents provider.
            Uri root = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary:Download/Pocket Agent");
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(root, DocumentsContract.Document.MIME_TYPE_DIR);
            try {
                activity.startActivity(view);
            } catch (ActivityNotFoundException | SecurityException ignored) {
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, root), FOLDER_REQUEST);
                } catch (ActivityNotFoundException downloads) {
                    activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                }
            }
            return;
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            String value = download.optString("uri");
            if (value.isEmpty()) throw new IOException("文件已移动或删除，可打开下载位置检查");
            uri = Uri.parse(value);
            // Opening and immediately closing a descriptor checks that the stored URI still
            // resolves before another app is asked to open it.
            try (AssetFileDescriptor descriptor =
                         activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (descriptor == null) throw new IOException("文件已移动或删除");
            }
        } else {
            // Its return value is unused; the URI below is built from the id and the saved name.
            DownloadService.completedFile(activity, id);
            uri = new Uri.Builder().scheme("content")
                    .authority("app.alteria.android.shares")
                    .appendPath("downloads").appendPath(id)
                    .appendPath(download.getString("savedName")).build();
        }
        String name = download.getString("savedName");
        int dot = name.lastIndexOf('.');
        // The type comes from the saved name's lower-cased extension, so "report.PDF" gives the
        // PDF type; a name with no dot or an unknown extension falls back to a generic binary
        // type.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "application/octet-stream" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data carries the URI on the intent, so the read grant flag applies to it.
        view.setClipData(ClipData.newRawUri(name, uri));
        try {
            activity.startActivity(view);
        } catch (ActivityNotFoundException e) {
            throw new IOException("未安装可打开此文件的应用，请使用打开所在位置");
        }
    }

    static void openSelected(Activity activity, Uri uri) throws Exception {
        // Uses the type reported by the content provider, because a picked URI comes with no file
        // name here.
        String type = activity.getContentResolver().getType(uri);
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "application/octet-stream" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.setClipData(ClipData.newRawUri("下载文件", uri));
        try { activity.startActivity(view); } catch (ActivityNotFoundException ignored) {
            throw new IOException("未安装可打开此文件的应用");
        }
    }
}
