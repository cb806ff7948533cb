/*
 * Downloads selected project files from the server into the cache and builds share intents for
 * them. prepare first prunes share folders older than a day, then validates each path. Each file
 * is streamed into its own random cache folder, and the combined size of all files is capped at
 * 200 MB. Each file is mapped to a content URI under the package's ".shares" authority. intent
 * turns that non-empty list into a chooser that grants read access. If any download fails,
 * everything written so far is removed.
 */
package app.alteria.android;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectShares {
    static ArrayList<Uri> prepare(Context context, JSONObject profile, String projectId,
                                  JSONArray paths) throws Exception {
        // The project id must be 1 to 128 letters, digits, '_' or '-', and between 1 and 100 paths
        // are allowed.
        if (!projectId.matches("[A-Za-z0-9_-]{1,128}") || paths.length() < 1 || paths.length() > 100)
            throw new IOException("分享选择无效，最多 100 个文件");
        File directory = new File(context.getCacheDir(), "shares");
        File[] old = directory.listFiles();
        if (old != null) for (File item : old) {
            // 86,400,000 ms is 24 hours. Only one level of children is deleted, which matches the
            // one-file-per-folder layout.
            if (System.currentTimeMillis() - item.lastModified() > 86_400_000L) {
                File[] children = item.listFiles();
                if (children != null) for (File child : children) child.delete();
                item.delete();
            }
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        // A one-element array lets the anonymous stream below update a single running total shared
        // across every file in this call.
        long[] total = new long[1];
        try {
            for (int index = 0; index < paths.length(); index++) {
                String path = paths.getString(index);
                DownloadPaths.validate(path);
                String name = DownloadPaths.filename(path)
                        .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                // A fresh UUID folder per file keeps identical file names apart. The folder name
                // later becomes the URI's first segment.
                File parent = new File(directory, UUID.randomUUID().toString());
                if (!parent.mkdirs()) throw new IOException("无法创建分享缓存");
                File file = new File(parent, name);
                // The file is recorded before downloading so a partial file is cleaned up on
                // failure.
                files.add(file);
                OutputStream output = new FilterOutputStream(new FileOutputStream(file)) {
                    @Override
                    public void write(byte[] buffer, int offset, int count) throws IOException {
                        total[0] += count;
                        // The limit is 209,715,200 bytes. With three 80 MB files, the third
                        // overflows partway through, and the bytes are rejected before reaching
                        // disk.
                        if (total[0] > 200L * 1024 * 1024)
                            throw new IOException("分享文件总量不能超过 200 MB");
                        out.write(buffer, offset, count);
                    }
                };
                String route = "/projects/" + Uri.encode(projectId) +
                        "/files/download?path=" + Uri.encode(path);
                try (output) {
                    // Progress is ignored here. The counting stream receives the downloaded body.
                    Api.downloadPinnedAt(context, profile, route, output, (done, all) -> {},
                            new Api.UploadControl());
                }
                // The URI segments are the UUID folder and the cleaned name, matching the cache
                // layout.
                uris.add(new Uri.Builder().scheme("content")
                        .authority(context.getPackageName() + ".shares")
                        .appendPath(parent.getName()).appendPath(name).build());
            }
            return uris;
        } catch (Exception error) {
            for (File file : files) {
                // After the file is deleted, its now-empty UUID folder is deleted too.
                file.delete();
                file.getParentFile().delete();
            }
            throw error;
        }
    }

    static Intent intent(Context context, ArrayList<Uri> uris) {
        Intent intent = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(uris.size() == 1 ? context.getContentResolver().getType(uris.get(0)) : "*/*");
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // uris.get(0) requires a non-empty list. Putting every URI in ClipData along with the read
        // flag lets the receiving app open them.
        ClipData clip = ClipData.newUri(context.getContentResolver(), "文件", uris.get(0));
        for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant is set on the chooser too, not only on the inner intent.
        return Intent.createChooser(intent, "分享文件")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
