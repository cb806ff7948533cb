/*
 * Checks that a download path is relative and contains no empty, dot or dot-dot segment, and
 * extracts its last segment as a file name.
 */
package app.alteria.android;

import java.io.IOException;

final class DownloadPaths {
    static void validate(String path) throws IOException {
        if (path == null || path.isEmpty() || path.length() > 4096
                || path.startsWith("/") || path.startsWith("\\")
                || path.matches("^[A-Za-z]:.*") || path.indexOf(0) >= 0) {
            throw new IOException("文件路径无效");
        }
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are both rejected.
        for (String part : path.split("[/\\\\]", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("文件路径无效");
            }
        }
    }

    static String filename(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
