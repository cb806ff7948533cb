/*
 * Rebuilds a full installation package from the currently installed file plus a delta zip, after
 * checking both against SHA-256 values from a remote JSON description. apply validates the output
 * location, both input hashes and free space. It then checks every zip entry name and reads a
 * size-capped manifest that must repeat the remote values. It replays the manifest's operations in
 * order into a temp file; each operation either copies a byte range of the installed file or
 * streams one numbered data entry. The rebuilt file is hashed again before it is moved to the
 * output, and long loops poll the interrupt flag so a cancel surfaces as InterruptedIOException.
 */
package app.alteria.android;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdatePackage {
    static final long MAX_PACKAGE = 1024L * 1024L * 1024L;
    static final int MAX_MANIFEST = 4 * 1024 * 1024;
    /**
     * Also caps the zip's entries: one manifest plus at most one data entry per operation.
     */
    static final int MAX_OPERATIONS = 32768;

    /**
     * Called after each operation with bytes written so far and the target size; throwing aborts
     * the rebuild.
     */
    interface Progress { void update(long done, long total) throws IOException; }

    /**
     * Reads the interrupt flag without clearing it.
     */
    static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("更新已取消");
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest()) {
            // The mask turns the signed byte into 0 to 255, so -1 prints as "ff".
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return value.toString();
    }

    static String hash(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        // Only 64 lowercase hex digits pass, the form sha256 returns, so plain string equality
        // works; uppercase hashes are rejected.
        if (value instanceof String && ((String) value).matches("[a-f0-9]{64}")) {
            return (String) value;
        }
        throw new IOException("更新校验值无效");
    }

    static long integer(JSONObject json, String name, long minimum, long maximum) throws Exception {
        Object value = json.get(name);
        // Doubles such as 1.0 and numeric strings are rejected, not converted.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("更新大小无效");
        }
        long result = ((Number) value).longValue();
        if (result < minimum || result > maximum) {
            throw new IOException("更新大小超出限制");
        }
        return result;
    }

    static byte[] bounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            checkCancelled();
            // Written as a subtraction so output.size() + read cannot overflow; exactly maximum
            // bytes is still accepted.
            if (output.size() > maximum - read) throw new IOException("更新清单过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static void apply(File installed, File packageFile, File output, JSONObject remote, Progress progress) throws Exception {
        // Checked before any hashing, because the final move does not replace an existing file.
        if (output.getCanonicalFile().equals(installed.getCanonicalFile()) || output.getCanonicalFile().equals(packageFile.getCanonicalFile()) || output.exists()) {
            throw new IOException("更新输出位置已被占用");
        }
        long targetSize = integer(remote, "targetSize", 1, MAX_PACKAGE);
        String targetSha256 = hash(remote, "targetSha256");
        String baseSha256 = hash(remote, "baseSha256");
        if (!sha256(packageFile).equals(hash(remote, "sha256"))) throw new IOException("增量包校验失败");
        if (!sha256(installed).equals(baseSha256)) throw new IOException("当前安装包不匹配，将使用完整更新");
        File parent = output.getAbsoluteFile().getParentFile();
        // Requires 16 MiB of headroom beyond the rebuilt size.
        if (!parent.isDirectory() || parent.getUsableSpace() < targetSize + 16L * 1024L * 1024L) {
            throw new IOException("更新所需存储空间不足");
        }
        // Created beside the output so the final move stays on one file system.
        File temp = File.createTempFile("update-rebuild-", ".tmp", parent);
        try {
            try (ZipFile zip = new ZipFile(packageFile);
                 RandomAccessFile source = new RandomAccessFile(installed, "r");
                 FileOutputStream target = new FileOutputStream(temp)) {
                // Reject unexpected or duplicate entries before trusting the manifest.
                Enumeration<? extends ZipEntry> seen = zip.entries();
                HashSet<String> names = new HashSet<>();
                while (seen.hasMoreElements()) {
                    ZipEntry item = seen.nextElement();
                    // MAX_OPERATIONS + 1 allows the manifest plus one entry per operation.
                    if (!names.add(item.getName()) || names.size() > MAX_OPERATIONS + 1) {
                        throw new IOException("增量包条目重复或过多");
                    }
                    // Only "manifest.json" and names like "data/7" are allowed, so no directories
                    // or nested paths.
                    if (!(item.getName().equals("manifest.json") || item.getName().matches("data/[0-9]+"))) {
                        throw new IOException("增量包条目无效");
                    }
                }
                ZipEntry manifest = zip.getEntry("manifest.json");
                // getSize can be -1 when unknown; bounded still enforces the cap while reading.
                if (manifest == null || manifest.getSize() > MAX_MANIFEST) throw new IOException("增量包缺少有效清单");
                JSONObject local;
                try (InputStream input = zip.getInputStream(manifest)) {
                    local = new JSONObject(new String(bounded(input, MAX_MANIFEST), StandardCharsets.UTF_8));
                }
                // The manifest must repeat the already verified remote hashes and size, so it
                // cannot describe a different target.
                if (!"pocket-copy-delta-v1".equals(local.optString("format"))
                        || !targetSha256.equals(hash(local, "targetSha256"))
                        || !baseSha256.equals(hash(local, "baseSha256"))
                        || targetSize != integer(local, "targetSize", 1, MAX_PACKAGE)) {
                    throw new IOException("增量包目标不匹配");
                }
                JSONArray operations = local.getJSONArray("operations");
                if (operations.length() < 1 || operations.length() > MAX_OPERATIONS) throw new IOException("增量操作数量无效");
                byte[] buffer = new byte[1 << 16];
                long produced = 0;
                for (int index = 0; index < operations.length(); index++) {
                    checkCancelled();
                    JSONObject operation = operations.getJSONObject(index);
                    // Each operation writes 1 to 262144 bytes.
                    long size = integer(operation, "size", 1, 1 << 18);
                    // Rejects any step that would overshoot targetSize, and requires exactly one
                    // of "copy" or "data".
                    if (size > targetSize - produced || operation.has("copy") == operation.has("data")) {
                        throw new IOException("增量操作无效");
                    }
                    if (operation.has("copy")) {
                        long offset = integer(operation, "copy", 0, installed.length());
                        // Subtraction avoids overflow; with a 1000-byte installed file, offset 900
                        // and size 200 is rejected.
                        if (size > installed.length() - offset) throw new IOException("增量读取越界");
                        source.seek(offset);
                        for (long remaining = size; remaining > 0; ) {
                            checkCancelled();
                            int count = (int) Math.min(buffer.length, remaining);
                            // readFully throws EOFException if the installed file is shorter than
                            // expected.
                            source.readFully(buffer, 0, count);
                            target.write(buffer, 0, count);
                            remaining -= count;
                        }
                    } else {
                        String name = operation.getString("data");
                        // Operation i may only use entry "data/i", so each data entry is consumed
                        // at most once and in order.
                        if (!name.equals("data/" + index)) throw new IOException("增量条目编号无效");
                        ZipEntry data = zip.getEntry(name);
                        // The declared uncompressed size must match; the read loop below then
                        // enforces the actual length.
                        if (data == null || data.getSize() != size) throw new IOException("增量内容大小无效");
                        try (InputStream input = zip.getInputStream(data)) {
                            long remaining = size;
                            while (remaining > 0) {
                                checkCancelled();
                                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                                if (read < 0) throw new EOFException("增量内容不完整");
                                target.write(buffer, 0, read);
                                remaining -= read;
                            }
                            // One extra byte after the declared size means the entry holds more
                            // content than declared.
                            if (input.read() != -1) throw new IOException("增量内容超出限制");
                        }
                    }
                    produced += size;
                    progress.update(produced, targetSize);
                }
                // The loop cannot overshoot, so this only catches a total that is too short.
                if (produced != targetSize) throw new IOException("重建后的安装包不完整");
                // Forces the bytes to storage before the file is hashed and moved.
                target.getFD().sync();
            }
            // Hashed after the streams close, reading back what was actually written.
            if (!sha256(temp).equals(targetSha256)) throw new IOException("重建安装包校验失败");
            checkCancelled();
            // Without REPLACE_EXISTING this fails if the output appeared in the meantime.
            Files.move(temp.toPath(), output.toPath());
        } finally {
            // Removes a partial file on failure; after a successful move the temp path no longer
            // exists.
            temp.delete();
        }
    }
}
