/*
 * Downloads an update package to a file over resumable HTTP, checking its source, size and SHA-256
 * digest. RELEASES decides which URLs the first request and each redirect hop may use, and fetch
 * applies it before every connection. Progress lives on disk as a .part file holding the received
 * bytes and a .resume properties file recording the URL, digest, size and strong ETag those bytes
 * belong to. The pair is reused only when all four still match. The destination appears only when
 * a fully hashed .part is moved into place.
 */
package app.alteria.android;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

final class UpdateDownload {
    /**
     * The first URL and every redirect hop must use https with no user info, fragment or explicit
     * port. Only redirect hops may land on the two asset hosts, and only those may carry a query
     * string. Every other URL must have no query and match one of the fixed host and path prefixes
     * or the exact manifest path.
     */
    static final Policy RELEASES = (url, redirect) -> {
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getRef() != null || url.getPort() != -1)
            return false;
        final var host = url.getHost();
        final var path = url.getPath();
        if (redirect && (host.equals("release-assets.githubusercontent.com")
                || host.equals("objects.githubusercontent.com")))
            return true;
        if (url.getQuery() != null) return false;
        return host.equals("downloads.pocket-agent.example") && path.startsWith("/pocket/")
                || host.equals("github.com") && (path.startsWith("/example-owner/pocket-agent-releases/releases/download/")
                || path.equals("/example-owner/pocket-agent-releases/releases/latest/download/updates.json"));
    };

    /**
     * Accepts only a strong ETag: a double-quoted value of at most 512 chars with no quotes or
     * line breaks inside. A weak tag such as W/"x" fails because it does not start with a quote,
     * so it is never saved or sent as If-Range.
     */
    static boolean strongTag(String value) {
        return value != null && value.length() <= 512 && value.matches("\"[^\"\\r\\n]+\"");
    }

    /**
     * Returns at once if the destination already holds the expected bytes, and throws if it holds
     * anything else. An EOFException means the stream ended early, and a later call with the same
     * arguments continues from the kept part file.
     */
    static void fetch(String address, File destination, long size, String sha256, Policy policy,
            UpdatePackage.Progress progress) throws Exception {
        if (size < 1 || size > UpdatePackage.MAX_PACKAGE || !sha256.matches("[a-f0-9]{64}"))
            throw new IOException("更新下载参数无效");
        if (!policy.allowed(new URL(address), false)) throw new IOException("更新下载来源无效");
        if (destination.exists()) {
            if (destination.length() == size && UpdatePackage.sha256(destination).equals(sha256)) return;
            throw new IOException("更新文件已存在但校验不匹配");
        }
        var part = new File(destination.getPath() + ".part");
        var state = new File(destination.getPath() + ".resume");
        var saved = new Properties();
        if (state.isFile() && state.length() <= 8192) try (var input = new FileInputStream(state)) {
            saved.load(input);
        }
        var savedEtag = saved.getProperty("etag");
        // Resume only when the saved state describes this exact request and the part is non-empty
        // and no larger than the package. Otherwise both files are deleted and the download starts
        // from zero.
        boolean resume = address.equals(saved.getProperty("url")) && sha256.equals(saved.getProperty("sha256"))
                && Long.toString(size).equals(saved.getProperty("size")) && strongTag(savedEtag)
                && part.isFile() && part.length() > 0 && part.length() <= size;
        if (!resume) {
            Files.deleteIfExists(part.toPath());
            Files.deleteIfExists(state.toPath());
        }
        // A part that is already complete and matches the digest is promoted without any network
        // request.
        if (part.length() == size && UpdatePackage.sha256(part).equals(sha256)) {
            Files.move(part.toPath(), destination.toPath());
            Files.deleteIfExists(state.toPath());
            return;
        }
        for (int attempt = 0; attempt < 2; ++attempt) {
            long offset = part.isFile() ? part.length() : 0;
            // A full-length part that reaches this point failed the digest check above, so it is
            // discarded rather than requested with an empty range.
            if (offset == size) {
                Files.deleteIfExists(part.toPath());
                Files.deleteIfExists(state.toPath());
                offset = 0;
            }
            var target = new URL(address);
            boolean retry = false;
            for (int redirect = 0;; ++redirect) {
                if (redirect >= 6) throw new IOException("更新跳转次数过多");
                UpdatePackage.checkCancelled();
                if (!policy.allowed(target, redirect > 0)) throw new IOException("更新跳转来源无效");
                var connection = (HttpURLConnection) target.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // If-Range makes the server answer with 200 and the whole file when its ETag has
                // changed. The 200 branch below then resets offset, so the part is overwritten
                // instead of appended to.
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    connection.setRequestProperty("If-Range", savedEtag);
                }
                try {
                    int code = connection.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        var location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("更新跳转缺少地址");
                        target = new URL(target, location);
                        continue;
                    }
                    // For offset 1000 and size 5000, a valid continuation must carry the saved
                    // ETag and the Content-Range "bytes 1000-4999/5000". A 416, or a 206 without
                    // both, deletes the files and sets retry so the outer loop starts again from
                    // zero.
                    var etag = connection.getHeaderField("ETag");
                    var range = connection.getHeaderField("Content-Range");
                    // A partial response that does not continue the saved download: discard it and start over
                    if (code == 416 || code == 206 && (offset == 0 || !savedEtag.equals(etag)
                            || !("bytes " + offset + "-" + (size - 1) + "/" + size).equals(range))) {
                        Files.deleteIfExists(part.toPath());
                        Files.deleteIfExists(state.toPath());
                        retry = true;
                        break;
                    }
                    if (code != 200 && code != 206) throw new IOException("更新下载失败（HTTP " + code + "）");
                    if (code == 200) offset = 0;
                    var encoding = connection.getHeaderField("Content-Encoding");
                    if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                        throw new IOException("更新传输编码无效");
                    var length = connection.getContentLengthLong();
                    // A declared length must equal the remaining bytes. An unknown length (-1) is
                    // allowed, and the read loop enforces the limit instead.
                    if (length >= 0 && length != size - offset) throw new IOException("更新下载大小不匹配");
                    // Requires the remaining bytes plus a 16 MiB margin to be free on the
                    // destination's volume.
                    if (destination.getAbsoluteFile().getParentFile().getUsableSpace()
                            < size - offset + 16L * 1024 * 1024) throw new IOException("更新所需存储空间不足");
                    // The old state is removed before appending, so a crash mid-write leaves no
                    // state vouching for bytes from another response. State is rewritten only when
                    // this response has a strong ETag, so a download interrupted without one
                    // cannot be resumed.
                    Files.deleteIfExists(state.toPath());
                    try (InputStream input = connection.getInputStream();
                            var output = new FileOutputStream(part, offset > 0)) {
                        if (strongTag(etag)) {
                            var value = new Properties();
                            value.setProperty("etag", etag);
                            value.setProperty("url", address);
                            value.setProperty("sha256", sha256);
                            value.setProperty("size", Long.toString(size));
                            try (var stateOutput = new FileOutputStream(state)) {
                                value.store(stateOutput, "Pocket update resume");
                                // Synced so the tag is on disk before any body bytes are appended
                                // under it.
                                stateOutput.getFD().sync();
                            }
                        }
                        var buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            UpdatePackage.checkCancelled();
                            // Rejects a chunk that would push the file past the expected size
                            // before that chunk is written.
                            if (read > size - offset) throw new IOException("更新内容超出大小限制");
                            output.write(buffer, 0, read);
                            offset += read;
                            progress.update(offset, size);
                        }
                        // The part and state files are kept here so that the next call can
                        // continue with a Range request.
                        if (offset != size) throw new EOFException("更新下载中断，可以继续下载");
                        output.getFD().sync();
                    }
                    break;
                } finally {
                    connection.disconnect();
                }
            }
            if (retry) continue;
            // The digest covers the whole part file, including bytes kept from earlier calls. A
            // mismatch deletes both files.
            if (!UpdatePackage.sha256(part).equals(sha256)) {
                Files.deleteIfExists(part.toPath());
                Files.deleteIfExists(state.toPath());
                throw new IOException("更新安装包校验失败");
            }
            UpdatePackage.checkCancelled();
            Files.move(part.toPath(), destination.toPath());
            Files.deleteIfExists(state.toPath());
            return;
        }
        // Reached only when both attempts ended with a discarded partial response.
        throw new IOException("服务器不支持可靠续传，请稍后重试");
    }

    /**
     * redirect is false for the starting URL and true for each Location that is followed.
     */
    interface Policy { boolean allowed(URL url, boolean redirect); }
}
