package app.alteria.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Locale;

/** Validates export filenames and stages bounded text content for saving. */
final class TextExports {
	static final int MAX_BYTES = 2 * 1024 * 1024;

	/** Keep the requested name readable while removing path and control hazards. */
	static String filename(String requested) {
		if (requested == null || requested.length() > 1024) return "claude-conversation.txt";
		StringBuilder value = new StringBuilder();
		// Only the first 80 code points are kept. Control, format and surrogate code points and
		// reserved path characters become '_'.
		requested.codePoints().limit(80).forEach(codePoint -> {
			int type = Character.getType(codePoint);
			boolean unsafe = type == Character.CONTROL || type == Character.FORMAT
					|| type == Character.SURROGATE || "<>:\"/\\|?*".indexOf(codePoint) >= 0;
			value.appendCodePoint(unsafe ? '_' : codePoint);
		});
		// Strips leading and trailing spaces, dots and underscores, for example "..a b_" becomes
		// "a b".
		String name = value.toString().replaceAll("^[ ._]+|[ ._]+$", "");
		// Drop trailing code points until the UTF-8 name fits in 240 bytes.
		while (name.getBytes(StandardCharsets.UTF_8).length > 240) {
			name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
		}
		if (name.isEmpty()) name = "claude-conversation.txt";
		if (!name.toLowerCase(Locale.ROOT).endsWith(".txt")) name += ".txt";
		// Reserved device names get a prefix, for example "CON.txt" becomes "claude-CON.txt".
		if (name.toUpperCase(Locale.ROOT).matches("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])\\..*")) {
			name = "claude-" + name;
		}
		return name;
	}

	/** Write the content to a temp file under the size cap and sync it to disk. */
	static File stage(File directory, String content) throws IOException {
		// The character count is checked before encoding. UTF-8 can need up to 3 bytes per char,
		// so the byte length is still checked below.
		if (content == null || content.length() > MAX_BYTES) {
			throw new IOException("导出内容超过 2 MB");
		}
		byte[] value = content.getBytes(StandardCharsets.UTF_8);
		if (value.length > MAX_BYTES) {
			throw new IOException("导出内容超过 2 MB");
		}
		File staged = File.createTempFile("pocket-export-", ".tmp", directory);
		try (FileOutputStream output = new FileOutputStream(staged)) {
			output.write(value);
			// The data is synced to disk before the staged file is handed out.
			output.getFD().sync();
		} catch (IOException error) {
			// A partly written file is removed before the error is rethrown.
			staged.delete();
			throw error;
		}
		return staged;
	}

	/** Resolve a token to one of this application's bounded staged files. */
	static File restore(File directory, String token) throws IOException {
		// The token must be a bare name matching stage's prefix and suffix. With no path
		// separators allowed, it cannot leave the directory.
		if (token == null || !token.matches("pocket-export-[A-Za-z0-9-]+\\.tmp")) {
			throw new IOException("导出临时文件已失效，请重新导出");
		}
		File staged = new File(directory, token);
		// Symbolic links are rejected rather than followed.
		if (!Files.isRegularFile(staged.toPath(), LinkOption.NOFOLLOW_LINKS)
				|| Files.size(staged.toPath()) > MAX_BYTES) {
			throw new IOException("导出临时文件已失效，请重新导出");
		}
		return staged;
	}

	/** Copy the staged file to the target stream with a hard cap check. */
	static void write(File source, OutputStream target) throws IOException {
		if (target == null) throw new IOException("无法打开保存位置");
		try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			byte[] buffer = new byte[8192];
			int read;
			int total = 0;
			while ((read = input.read(buffer)) != -1) {
				total += read;
				// The running total caps files that grew after staging. Bytes already written stay
				// in the target.
				if (total > MAX_BYTES) throw new IOException("导出内容超过 2 MB");
				target.write(buffer, 0, read);
			}
			target.flush();
		}
	}

	/** Remove staged files older than one day. */
	static void clean(File directory, long nowMilliseconds) {
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.getName().matches("pocket-export-[A-Za-z0-9-]+\\.tmp")
					&& nowMilliseconds - file.lastModified() > 24L * 60 * 60 * 1000) {
				file.delete();
			}
		}
	}
}
