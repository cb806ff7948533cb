/*
 * Runs SFTP file operations described by a JSON request: listing, text preview, delete, mkdir,
 * rename and copy. `run` dispatches on `action`, and paths taken from the request pass through
 * `path`/`escape`; `unquote` turns them back into plain paths for calls that need one. Recursive
 * delete and copy first walk the tree with `collect` into a parent-before-child list of `Entry`
 * objects. `remove` then walks that list backwards. Copy writes through a second channel on the
 * same session and deletes what it created if it fails. `SftpException`s leave `run` wrapped in an
 * `IOException` with a readable message.
 */
package app.alteria.android;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SshFiles {
    private static final int MAX_ENTRIES = 5_000;
    private static final int MAX_DEPTH = 64;
    /**
     * Upper bound of 256 MiB for one copy, checked against the sizes summed by `collect` and again
     * against the bytes actually streamed.
     */
    private static final long MAX_COPY = 256L * 1024 * 1024;

    /**
     * One node of a walk: `source` is the escaped absolute path, and `suffix` is the escaped path
     * relative to the walk root ("" for the root, "/a/b" below it), so `target + suffix` names the
     * matching destination. The flags come from `lstat`, so they describe a symlink itself, not
     * what it points to.
     */
    private static final class Entry {
        final String source, suffix;
        final boolean directory, link;
        Entry(String source, String suffix, SftpATTRS attrs) {
            this.source = source; this.suffix = suffix;
            directory = attrs.isDir(); link = attrs.isLink();
        }
    }

    // Escapes glob characters so JSch treats the path literally.
    private static String path(JSONObject request, String key) throws Exception {
        String value = request.getString(key);
        // Empty paths and paths containing NUL are rejected before any escaping.
        if (value.isEmpty() || value.indexOf('\0') >= 0) throw new IOException("路径无效");
        return escape(value);
    }

    private static String escape(String value) {
        // Backslashes must be doubled first, or the backslashes added before `*` and `?` would be
        // doubled as well; "a*b" becomes "a\*b" and "a\b" becomes "a\\b".
        return value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
    }

    // Reverses the glob escaping for calls that take a plain path.
    private static String unquote(String path) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char character = path.charAt(i);
            // A backslash takes the next character literally, so "a\*b" becomes "a*b"; a lone
            // trailing backslash is kept.
            if (character == '\\' && i + 1 < path.length()) character = path.charAt(++i);
            value.append(character);
        }
        return value.toString();
    }

    /**
     * Depth-first pre-order walk that appends each node before its children. `bytes` is a
     * one-element out-parameter summing the sizes of regular files, and the shared `entries` list
     * makes the caps apply to the whole tree.
     */
    private static void collect(ChannelSftp sftp, String source, String suffix, List<Entry> entries,
            long[] bytes, int depth) throws Exception {
        // The check runs before adding, so the whole tree is held to 5000 entries and 64 levels
        // below the root.
        if (entries.size() >= MAX_ENTRIES || depth > MAX_DEPTH) {
            throw new IOException("目录过大，请分批操作（最多 5000 项、64 层）");
        }
        SftpATTRS attrs = sftp.lstat(source);
        entries.add(new Entry(source, suffix, attrs));
        if (!attrs.isDir() && !attrs.isLink()) bytes[0] += attrs.getSize();
        // Symlinks are recorded but never descended into.
        if (!attrs.isDir() || attrs.isLink()) return;
        List<String> names = new ArrayList<>();
        // Returning 1 from the selector stops the listing; it stops once one name past the cap has
        // been gathered, so the check below sees the overflow.
        sftp.ls(source, item -> {
            String name = item.getFilename();
            if (name.equals(".") || name.equals("..")) return 0;
            names.add(name);
            return names.size() > MAX_ENTRIES ? 1 : 0;
        });
        if (names.size() > MAX_ENTRIES) throw new IOException("目录过大，请分批操作");
        for (String name : names) {
            // Server names are raw, so they are escaped before being joined; this keeps both
            // `source` and `target + suffix` valid escaped paths.
            String child = escape(name);
            collect(sftp, source + "/" + child, suffix + "/" + child, entries, bytes, depth + 1);
        }
    }

    /**
     * Walking backwards removes every child before `rmdir` runs on its parent. A null `target`
     * removes the walked paths themselves, while a non-null one removes the copies at `target +
     * suffix`. Links are removed with `rm`, which leaves what they point to in place.
     */
    private static void remove(ChannelSftp sftp, List<Entry> entries, String target) throws Exception {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            String current = target == null ? entry.source : target + entry.suffix;
            if (entry.directory && !entry.link) sftp.rmdir(current);
            else sftp.rm(current);
        }
    }

    static JSONObject run(ChannelSftp sftp, JSONObject request) throws Exception {
        try {
            String action = request.getString("action");
            String source = path(request, "path");
            if (action.equals("list")) {
                // The canonical root is returned to the client and then re-escaped for `ls`.
                String root = sftp.realpath(request.getString("path"));
                JSONArray result = new JSONArray();
                // Paging counts every name in `seen`, skips the first `offset` of them, and fills
                // up to 200. For example, with offset 200, names 1–200 are skipped and 201–400 are
                // kept; if a 401st name exists, `more` becomes true and the listing stops.
                int offset = Math.max(0, request.optInt("offset"));
                int[] seen = {0};
                boolean[] more = {false};
                sftp.ls(root.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?"), item -> {
                    String name = item.getFilename();
                    if (name.equals(".") || name.equals("..")) return 0;
                    if (seen[0]++ < offset) return 0;
                    if (result.length() == 200) { more[0] = true; return 1; }
                    try {
                        result.put(new JSONObject().put("name", name)
                                .put("directory", item.getAttrs().isDir())
                                .put("link", item.getAttrs().isLink())
                                .put("size", item.getAttrs().getSize())
                                .put("permissions", item.getAttrs().getPermissionsString()));
                    } catch (Exception ignored) {}
                    return 0;
                });
                return new JSONObject().put("path", root).put("entries", result)
                        .put("more", more[0]);
            }
            if (action.equals("read")) {
                // The size is checked up front, and the read loop checks again because the file
                // may grow while it is read; 1 MiB is 1,048,576 bytes.
                if (sftp.stat(source).getSize() > 1024 * 1024) {
                    throw new IOException("文本预览最多 1 MiB");
                }
                try (InputStream input = sftp.get(source);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (bytes.size() + read > 1024 * 1024) throw new IOException("文件过大");
                        bytes.write(buffer, 0, read);
                    }
                    byte[] value = bytes.toByteArray();
                    // A single zero byte marks the file as binary.
                    for (byte current : value) {
                        if (current == 0) throw new IOException("此文件不支持文本预览");
                    }
                    return new JSONObject().put("text", new String(value, StandardCharsets.UTF_8));
                }
            }
            if (action.equals("delete")) {
                String resolved = sftp.realpath(request.getString("path"));
                // Refuses "/" as well as drive roots in forms such as "C:", "C:/" and "/C:/".
                if (resolved.equals("/") || resolved.matches("/?[A-Za-z]:/?")) {
                    throw new IOException("不允许删除文件系统根目录");
                }
                List<Entry> entries = new ArrayList<>();
                // Without `recursive`, a directory gets a single `rmdir`. Files and links go
                // through `collect`, which yields just one entry for them.
                if (sftp.lstat(source).isDir() && !request.optBoolean("recursive")) {
                    sftp.rmdir(source);
                } else {
                    collect(sftp, source, "", entries, new long[]{0}, 0);
                    remove(sftp, entries, null);
                }
            } else if (action.equals("mkdir")) sftp.mkdir(unquote(source));
            else if (action.equals("rename") || action.equals("copy")) {
                String target = path(request, "target");
                // `lstat` succeeding means the target exists. Only "no such file" is swallowed;
                // other SFTP errors propagate. The `IOException` thrown inside the `try` is not an
                // `SftpException`, so it escapes the catch.
                try { sftp.lstat(target); throw new IOException("目标已存在，请换一个名称"); }
                catch (SftpException error) { if (error.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw error; }
                if (action.equals("rename")) sftp.rename(source, target);
                else {
                    List<Entry> entries = new ArrayList<>();
                    long[] bytes = {0};
                    collect(sftp, source, "", entries, bytes, 0);
                    if (bytes[0] > MAX_COPY) throw new IOException("本次复制超过 256 MiB，请分批操作");
                    // Reads stay on `sftp` while writes go through this separate channel on the
                    // same session.
                    ChannelSftp worker = (ChannelSftp) sftp.getSession().openChannel("sftp");
                    List<Entry> copied = new ArrayList<>();
                    try {
                        try {
                            worker.connect(15_000);
                            // `written` totals the streamed bytes across all files, which catches
                            // files that grew after `collect` measured them.
                            long written = 0;
                            for (Entry entry : entries) {
                                String destination = target + entry.suffix;
                                if (entry.link) {
                                    // The link text is escaped like a path, so JSch keeps it as is.
                                    worker.symlink(escape(sftp.readlink(entry.source)), destination);
                                } else if (entry.directory) {
                                    worker.mkdir(unquote(destination));
                                } else {
                                    try (InputStream input = sftp.get(entry.source);
                                            OutputStream output = worker.put(destination)) {
                                        // The file is recorded as soon as its destination is
                                        // opened, so a partly written file is also removed on
                                        // failure.
                                        copied.add(entry);
                                        byte[] buffer = new byte[32 * 1024]; int read;
                                        while ((read = input.read(buffer)) != -1) {
                                            written += read;
                                            if (written > MAX_COPY) {
                                                throw new IOException("源文件持续增长，复制已停止");
                                            }
                                            output.write(buffer, 0, read);
                                        }
                                    }
                                    // Skips the shared `add` below, so a file is not recorded
                                    // twice.
                                    continue;
                                }
                                copied.add(entry);
                            }
                        } catch (Exception failure) {
                            // Only entries in `copied` are removed, in reverse order at `target +
                            // suffix`. If that cleanup fails, the original failure becomes the
                            // cause of a new error that names the target.
                            try { remove(worker, copied, target); }
                            catch (Exception cleanup) {
                                throw new IOException(
                                        "复制未完成，目标可能包含部分文件，请检查：" + request.getString("target"),
                                        failure);
                            }
                            throw failure;
                        }
                    } finally {
                        worker.disconnect();
                    }
                }
            } else throw new IOException("不支持的文件操作");
            // Every non-list action that finishes without throwing answers `{"ok": true}`.
            return new JSONObject().put("ok", true);
        } catch (SftpException error) {
            // Permission errors get their own message; every other `SftpException` is wrapped with
            // the server's message.
            if (error.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                throw new IOException("SSH 登录用户无权访问此路径，请选择有权限的目录", error);
            }
            throw new IOException("文件操作失败：" + error.getMessage(), error);
        }
    }
}
