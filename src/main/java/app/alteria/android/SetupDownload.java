package app.alteria.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file for a host that cannot download it itself; RemoteSetup pushes the result over
 * SSH and deletes it afterwards.
 */
final class SetupDownload {
    /**
     * Returns a temporary file in the cache directory. Only https is followed, redirects included
     * (at most five hops), and more than maximum bytes fails; the partial file is deleted on any
     * failure.
     */
    static File fetch(Context context, String address, long maximum) throws Exception {
        URL target = new URL(address);
        for (int redirect = 0;; ++redirect) {
            if (!"https".equals(target.getProtocol())) throw new IOException("下载地址必须使用 HTTPS");
            if (redirect > 5) throw new IOException("下载跳转次数过多");
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("下载跳转缺少地址");
                    target = new URL(target, location);
                    continue;
                }
                if (code != 200) throw new IOException("下载失败（HTTP " + code + "）");
                if (connection.getContentLengthLong() > maximum) throw new IOException("下载文件过大");
                File file = File.createTempFile("setup-", ".download", context.getCacheDir());
                try (InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        total += read;
                        if (total > maximum) throw new IOException("下载文件过大");
                        output.write(buffer, 0, read);
                    }
                    return file;
                } catch (Exception e) {
                    file.delete();
                    throw e;
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
