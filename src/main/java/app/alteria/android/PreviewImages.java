/*
 * Saves a base64 image data URL into the device's shared Pictures collection and returns a fixed
 * folder label. It checks the header, derives the MIME type and extension, cleans the name and
 * decodes the bytes before creating anything. On API 29 and later it inserts a pending MediaStore
 * row, writes to it and then publishes it. On older versions it reserves a unique file in the
 * public Pictures folder and asks the media scanner to index it. Any failure removes the partial
 * row or file and rethrows.
 */
package app.alteria.android;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

final class PreviewImages {
    static String save(Context context, String name, String dataUrl) throws Exception {
        int comma = dataUrl.indexOf(',');
        // The comma must fall within the first 64 characters, and the whole string is capped at 48
        // MiB of characters before any decoding.
        if (comma < 0 || comma > 64 || dataUrl.length() > 48 * 1024 * 1024)
            throw new IOException("图片数据无效或过大");
        String header = dataUrl.substring(0, comma);
        if (!header.matches("data:image/(png|jpeg|jpg|gif|webp|bmp);base64"))
            throw new IOException("不支持此图片格式");
        // For "data:image/jpg;base64", characters 5 up to the ';' give "image/jpg", which becomes
        // "image/jpeg".
        String mime = header.substring(5, header.indexOf(';')).replace("image/jpg", "image/jpeg");
        // Dropping "image/" gives the extension, for example "image/jpeg" becomes "jpg" and
        // "image/webp" becomes "webp".
        String extension = mime.substring(6).replace("jpeg", "jpg");
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // The name is cut to 160 characters before the extension is added, so the final name can
        // be slightly longer.
        if (name.length() > 160) name = name.substring(0, 160);
        // The check ignores case, so "photo.JPG" is kept as it is for a jpg, while "photo.PNG" for
        // a jpeg becomes "photo.jpg".
        if (!name.toLowerCase(Locale.ROOT).endsWith("." + extension))
            name = name.replaceFirst("(?i)\\.(png|jpe?g|gif|webp|bmp)$", "") + "." + extension;
        // An empty name leaves only ".png", which becomes "image-<millis>.png".
        if (name.equals("." + extension)) name = "image-" + System.currentTimeMillis() + name;
        // Malformed base64 throws here, before any row or file exists.
        byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        if (bytes.length == 0) throw new IOException("图片内容为空");
        Uri uri = null;
        File file = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Pocket Agent");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("无法创建图片文件");
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Pocket Agent");
                // The second isDirectory check covers the folder being created by someone else
                // between the first check and mkdirs.
                if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
                    throw new IOException("无法创建图片目录");
                synchronized (PreviewImages.class) {
                    file = new File(directory, name);
                    // createNewFile is atomic, so the name can't clash: "a.png", then "1-a.png",
                    // "2-a.png" and so on.
                    for (int duplicate = 1; !file.createNewFile(); duplicate++)
                        file = new File(directory, duplicate + "-" + name);
                }
            }
            OutputStream output = uri == null
                    ? new FileOutputStream(file)
                    : context.getContentResolver().openOutputStream(uri);
            // Try-with-resources closes the stream even if the write fails. openOutputStream can
            // return null, which is checked inside.
            try (output) {
                if (output == null) throw new IOException("无法写入图片");
                output.write(bytes);
            }
            if (uri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Publishing must touch exactly one row, or the save is treated as failed.
                if (context.getContentResolver().update(uri, values, null, null) != 1)
                    throw new IOException("保存图片失败");
            } else {
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                        new String[]{mime}, null);
            }
        } catch (Exception error) {
            // Delete errors are swallowed so the original error is the one rethrown.
            if (uri != null) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }
            if (file != null) file.delete();
            throw error;
        }
        // The label is the same on both paths and omits the actual file name, which may carry a
        // numeric prefix.
        return "Pictures/Pocket Agent";
    }
}
