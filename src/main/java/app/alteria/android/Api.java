package app.alteria.android;

import android.content.Context;
import android.net.Uri;

import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

final class Api {
  /**
   * 12 * 1024 * 1024 = 12,582,912 bytes, computed in int and widened to long.
   */
  static final long IMAGE_UPLOAD_LIMIT = 12 * 1024 * 1024;
  /**
   * The 200L makes the product long: 209,715,200 bytes.
   */
  static final long FILE_UPLOAD_LIMIT = 200L * 1024 * 1024;
  static final String DEFAULT_SERVER = "https://203.0.113.10/pocket-api";

  /**
   * On downloads, total is -1 when the response has no Content-Length.
   */
  interface UploadProgress {
    void update(long done, long total);
  }

  /**
   * A cancellation handle shared between the transfer thread and whichever thread calls cancel.
   */
  static final class UploadControl {
    /**
     * volatile lets the transfer thread see a cancel without taking the lock. submitted turns true
     * just before a multipart body starts streaming, so true means the server may have received
     * data.
     */
    volatile boolean cancelled, submitted;
    private HttpURLConnection connection;

    /**
     * Called between chunks. It throws a plain IOException, so a cancel takes the same paths as a
     * dropped connection.
     */
    void check() throws IOException { if (cancelled) throw new IOException("上传已取消"); }
    /**
     * Checks under the same lock as cancel, so a connection bound after a cancel is refused rather
     * than left running.
     */
    synchronized void bind(HttpURLConnection next) throws IOException { check(); connection = next; }
    /**
     * Takes the connection inside the lock but disconnects outside it. The disconnect makes a
     * blocked read or write on the transfer thread fail.
     */
    void cancel() { HttpURLConnection next; synchronized (this) { cancelled = true; next = connection; } if (next != null) next.disconnect(); }
    /**
     * Clears only a matching connection, so a late release cannot drop a newer binding.
     */
    synchronized void release(HttpURLConnection done) { if (connection == done) connection = null; }
  }
  /**
   * Marks a failure where the server answered. requestPayloadAt neither retries it nor invalidates
   * the SSH endpoint.
   */
  static final class HttpError extends IOException {
    private static final long serialVersionUID = 1L;
    final int status;
    /**
     * Set by requestOnce from the response header, which can be null when absent.
     */
    String contentType = "";
    HttpError(int status, String message) { super(message); this.status = status; }
  }
  /**
   * Probes /system/status once with a 3.5 s timeout and no retry. Any SSH session it opens is
   * disconnected in finally, which ends the forward.
   */
  static String diagnosticStatus(Context context, JSONObject server) throws Exception {
    String url = server.getString("apiUrl"); Session transport = null;
    try {
      if (url.startsWith("ssh://")) {
        transport = SshTerminal.trustedTransport(server);
        // A local port of 0 lets JSch bind any free port; the returned port goes into the URL.
        // agentPort defaults to 18866.
        int port = transport.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", server.optInt("agentPort", 18866));
        url = "http://127.0.0.1:" + port;
      } else if (!url.startsWith("https://")) throw new IOException("HTTPS required");
      return requestOnce(context, url, "GET", "/system/status", "", null, null, server.optString("token"), 3500);
    } finally { if (transport != null) transport.disconnect(); }
  }

  /**
   * Streams one project file into output, checking for cancellation after every chunk. An SSH
   * server gets its own session and forward.
   */
  static void downloadPinnedAt(
      Context context, JSONObject server, String relativePath, OutputStream output,
      UploadProgress progress, UploadControl control) throws Exception {
    String url = server.getString("apiUrl"); Session transport = null;
    HttpURLConnection connection = null;
    try {
      control.check();
      if (url.startsWith("ssh://")) {
        transport = SshTerminal.trustedTransport(server);
        // Sends keepalives every 15 s and drops the session after 12 unanswered ones, about 180 s
        // of silence.
        transport.setServerAliveInterval(15000);
        transport.setServerAliveCountMax(12);
        int port = server.optInt("agentPort", 18866);
        // Checks the range before forwarding, so bad stored values fail with a clear message.
        if (port < 1 || port > 65535) throw new IOException("Agent 端口无效");
        url = "http://127.0.0.1:" + transport.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", port);
      } else if (!url.startsWith("https://")) throw new IOException("HTTPS required");
      // Only project download queries pass; anything else fails before a connection is opened.
      if (!relativePath.startsWith("/projects/") || !relativePath.contains("/files/download?path="))
        throw new IOException("下载路径无效");
      URL target = new URL(url + relativePath);
      connection = (HttpURLConnection) target.openConnection();
      // Bound before the request, so a cancel during connect or the wait for a response
      // disconnects it.
      control.bind(connection);
      // A redirect arrives as a non-200 status and fails below instead of being followed.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000); connection.setReadTimeout(60000);
      // Must run before getResponseCode opens the connection, because the socket factory cannot
      // change afterwards.
      pinCertificate(context, target, connection);
      connection.setRequestProperty("Authorization", "Bearer " + server.optString("token"));
      int status = connection.getResponseCode();
      if (status != 200) throw new IOException(status == 404 ? "文件不存在或连接服务需要更新"
          : "下载失败（HTTP " + status + "）");
      // -1 when the length is unknown; the completeness check below is then skipped.
      long total = connection.getContentLengthLong();
      progress.update(0, total);
      long copied = 0;
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[65536];
        int read; long reported = 0;
        while ((read = input.read(buffer)) != -1) {
          control.check();
          output.write(buffer, 0, read); copied += read;
          // Milliseconds. reported starts at 0, so the first chunk always reports, then at most
          // every 200 ms.
          long now = System.nanoTime() / 1_000_000;
          if (now - reported >= 200) { progress.update(copied, total); reported = now; }
        }
      }
      // Catches a cancel that lands after the last chunk was read.
      control.check();
      // For example, total 1,000 and copied 800 means the stream ended early.
      if (total >= 0 && copied != total) throw new IOException("下载不完整，请重试");
      progress.update(copied, total);
    } finally { control.release(connection); if (connection != null) connection.disconnect(); if (transport != null) transport.disconnect(); }
  }
  /**
   * Other hosts keep the platform's default trust. For the fixed host, a fresh key store holds
   * only the bundled server.crt, so only that chain is accepted.
   */
  private static void pinCertificate(Context context, URL target, HttpURLConnection connection) throws Exception {
    if (!target.getHost().equals("203.0.113.10")) return;
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // load(null) creates an empty store; it must be called before entries can be added.
    store.load(null);
    try (InputStream certificate = context.getAssets().open("server.crt")) {
      store.setCertificateEntry("pocket", CertificateFactory.getInstance("X.509")
          .generateCertificate(certificate));
    }
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    SSLContext secure = SSLContext.getInstance("TLS");
    secure.init(null, factory.getTrustManagers(), null);
    ((HttpsURLConnection) connection).setSSLSocketFactory(secure.getSocketFactory());
  }
  static String uploadPinnedAt(Context context, JSONObject server, String path,
      String fileName, File file, UploadProgress progress) throws Exception {
    // Same as the full form with no cancellation handle.
    return uploadPinnedAt(context, server, path, fileName, file, progress, null);
  }

  static String uploadPinnedAt(Context context, JSONObject server, String path,
      String fileName, File file, UploadProgress progress, UploadControl control) throws Exception {
    // Checks before any session or connection is opened.
    if (control != null) control.check();
    String url = server.getString("apiUrl");
    if (!url.startsWith("ssh://")) {
      if (!url.startsWith("https://")) throw new IOException("HTTPS required");
      return requestOnce(context, url, "POST", path, fileName, null, file,
          server.optString("token"), 240_000, progress, control);
    }
    // 上传使用独立 SSH 会话并开启保活。
    Session transport = SshTerminal.trustedTransport(server);
    // The forward lives for exactly one upload; finally disconnects the session on success or
    // failure.
    try {
      transport.setServerAliveInterval(15_000);
      transport.setServerAliveCountMax(12);
      int port = server.optInt("agentPort", 18866);
      if (port < 1 || port > 65535) throw new IOException("Agent 端口无效");
      int local = transport.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", port);
      return requestOnce(context, "http://127.0.0.1:" + local, "POST", path, fileName,
          null, file, server.optString("token"), 240_000, progress, control);
    } finally { transport.disconnect(); }
  }

  /**
   * Same as the full form with no cancellation handle.
   */
  static File stageUpload(Context context, Uri uri, long limit) throws IOException {
    return stageUpload(context, uri, limit, null);
  }

  /**
   * Copies a content Uri into a temp file in the cache directory, enforcing limit while copying.
   * requestOnce later reads the file's length for fixed-length streaming. On success the caller
   * owns the returned file.
   */
  static File stageUpload(Context context, Uri uri, long limit, UploadControl control) throws IOException {
    File staged = File.createTempFile("pocket-upload-", ".tmp", context.getCacheDir());
    try (InputStream input = context.getContentResolver().openInputStream(uri);
        OutputStream output = new FileOutputStream(staged)) {
      if (input == null) throw new IOException("无法读取文件");
      byte[] buffer = new byte[65536];
      long total = 0, read;
      while ((read = input.read(buffer)) != -1) {
        if (control != null) control.check();
        total += read;
        // Checked before writing, so the file never exceeds limit. With a 12 MiB limit, the chunk
        // that takes total past 12,582,912 throws before it is written.
        if (total > limit) throw new IOException("文件超过 " + limit / 1024 / 1024 + " MB");
        output.write(buffer, 0, (int) read);
      }
      // Empty sources are rejected and their temp file is deleted like any other failure.
      if (total == 0) throw new IOException("文件为空");
    } catch (IOException | RuntimeException failure) {
      staged.delete();
      throw failure;
    }
    return staged;
  }

  static String uploadFileAt(Context context, String apiUrl, String path, String fileName,
      File file, String token) throws Exception {
    return uploadFileAt(context, apiUrl, path, fileName, file, token, null);
  }

  /**
   * HttpError passes through unchanged because the server replied. Other IOExceptions get a prefix
   * saying receipt is unknown, keeping the cause.
   */
  static String uploadFileAt(Context context, String apiUrl, String path, String fileName,
      File file, String token, UploadProgress progress) throws Exception {
    try {
      return requestPayloadAt(context, apiUrl, "POST", path, fileName, null, file, token,
          240_000, progress);
    } catch (HttpError failure) {
      throw failure;
    } catch (IOException failure) {
      throw new IOException("上传连接中断，接收状态未知，请检查目标目录后重试：" + failure.getMessage(), failure);
    }
  }

  /**
   * Checks the port, opens a session from the stored profile and calls /system/status with a 20 s
   * timeout. The response must carry a non-empty version.
   */
  static void verifySsh(Context context, String profileId, int port, String token) throws Exception {
    if (port < 1 || port > 65535) throw new IOException("Agent 端口无效");
    Session transport = SshTerminal.trustedTransport(ServerProfiles.get(context, profileId));
    try {
      int local = transport.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", port);
      JSONObject status = new JSONObject(requestOnce(context,
          "http://127.0.0.1:" + local, "GET", "/system/status", "", null, null,
          token, 20_000));
      if (status.optString("version").isEmpty()) throw new IOException("Agent 服务返回无效，已保留原连接");
    } finally {
      transport.disconnect();
    }
  }
  static String request(Context context, String method, String path, String body, byte[] upload) throws Exception {
    // Uses the active profile's URL and token.
    JSONObject server = ServerProfiles.active(context);
    return requestAt(context, server.optString("apiUrl"), method, path, body, upload, server.optString("token"));
  }
  static String requestAt(Context context, String url, String method, String path, String body, byte[] upload) throws Exception {
    // No token, so no Authorization header is sent.
    return requestAt(context, url, method, path, body, upload, "");
  }
  static String requestAt(Context context, String url, String method, String path, String body, byte[] upload, String token) throws Exception {
    // Default timeout of 110 s.
    return requestAt(context, url, method, path, body, upload, token, 110_000);
  }
  static String requestAt(Context context, String url, String method, String path, String body, byte[] upload, String token, int timeout) throws Exception {
    return requestPayloadAt(context, url, method, path, body, upload, null, token, timeout);
  }

  private static String requestPayloadAt(Context context, String apiUrl, String method, String path, String body, byte[] upload, File file, String token, int timeout) throws Exception {
    return requestPayloadAt(context, apiUrl, method, path, body, upload, file, token, timeout, null);
  }

  /**
   * Runs at most two attempts, and the second only over SSH for replayable requests after a
   * transport failure.
   */
  private static String requestPayloadAt(Context context, String apiUrl, String method, String path, String body, byte[] upload, File file, String token, int timeout, UploadProgress progress) throws Exception {
    boolean ssh = apiUrl.startsWith("ssh://");
    if (!ssh && !apiUrl.startsWith("https://")) throw new IOException("HTTPS required");
    // GET is always replayable. A POST is only when it goes to /sessions/x/queue and its JSON body
    // has a non-empty id, e.g. {"id":"m1"}; the && order keeps other bodies from being parsed as
    // JSON.
    boolean safeReplay = method.equals("GET") || (method.equals("POST") && path.matches("/sessions/[^/]+/queue") && !new JSONObject(body).optString("id").isEmpty());
    // Idempotent requests over SSH are retried once on a fresh endpoint.
    for (int attempt = 0; ; attempt++) {
      // Recomputed on each pass, so the retry asks SshAgent again after the failed base was
      // invalidated.
      String base = ssh ? SshAgent.endpoint(context, apiUrl) : apiUrl;
      try {
        // Replayable non-file SSH requests outside /native-codex/ are capped at 20 s so a stalled
        // tunnel fails fast and reaches the retry; 110,000 becomes 20,000.
        int requestTimeout = ssh && safeReplay && file == null && !path.startsWith("/native-codex/") ? Math.min(timeout, 20_000) : timeout;
        return requestOnce(context, base, method, path, body, upload, file, token, requestTimeout, progress);
      } catch (IOException failure) {
        if (ssh && !(failure instanceof HttpError)) SshAgent.invalidate(apiUrl.substring(6), base);
        // Rethrows for direct HTTPS, non-replayable requests, the second attempt or any HTTP
        // error; otherwise the loop retries once.
        if (!ssh || !safeReplay || attempt != 0 || failure instanceof HttpError) throw failure;
      }
    }
  }

  private static String requestOnce(Context context, String apiUrl, String method, String path, String body, byte[] upload, File uploadFile, String token, int timeout) throws Exception {
    return requestOnce(context, apiUrl, method, path, body, upload, uploadFile, token, timeout, null);
  }

  private static String requestOnce(Context context, String apiUrl, String method, String path, String body, byte[] upload, File uploadFile, String token, int timeout, UploadProgress progress) throws Exception {
    return requestOnce(context, apiUrl, method, path, body, upload, uploadFile, token, timeout, progress, null);
  }

  /**
   * Performs exactly one request and returns the body as UTF-8 text. control, when present, is
   * bound for the whole exchange and released in finally.
   */
  private static String requestOnce(Context context, String apiUrl, String method, String path, String body, byte[] upload, File uploadFile, String token, int timeout, UploadProgress progress, UploadControl control) throws Exception {
    // Rejects relative paths, traversal segments and backslashes before building the URL.
    if (!path.startsWith("/") || path.contains("..") || path.contains("\\")) throw new IOException("Invalid API path");
    URL target = new URL(apiUrl + path);
    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
    try {
    if (control != null) control.bind(connection);
    connection.setInstanceFollowRedirects(false);
    // The connect timeout is at most 15 s: 3,500 stays 3,500, while 240,000 becomes 15,000.
    connection.setConnectTimeout(Math.min(15000, timeout));
    connection.setReadTimeout(timeout);
    connection.setRequestMethod(method);
    pinCertificate(context, target, connection);
    // /pair is sent without Authorization even when a token exists.
    if (!token.isEmpty() && !path.equals("/pair")) connection.setRequestProperty("Authorization", "Bearer " + token);
    if (!method.equals("GET")) {
      connection.setDoOutput(true);
      // With no byte or file payload, body is sent as JSON.
      if (upload == null && uploadFile == null) {
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.getBytes("UTF-8"));
        }
      } else {
        String boundary = "PocketBoundary";
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // body serves as the filename here. CR, LF, double quotes and backslashes become
        // underscores so it cannot break the header line.
        String upper = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
            + body.replaceAll("[\\r\\n\\\"\\\\]", "_") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        String lower = "\r\n--" + boundary + "--\r\n";
        byte[] upperBytes = upper.getBytes("UTF-8");
        byte[] lowerBytes = lower.getBytes("UTF-8");
        // 按固定长度流式发送正文。
        long length = upperBytes.length + (uploadFile != null ? uploadFile.length() : upload.length)
            + lowerBytes.length;
        // Must equal the bytes written exactly: a 150-byte header, a 1,000-byte file and a 20-byte
        // trailer give 1,170.
        connection.setFixedLengthStreamingMode(length);
        if (control != null) {
          control.check();
          // Set after the last check and just before the body starts streaming.
          control.submitted = true;
        }
        try (OutputStream output = connection.getOutputStream()) {
          output.write(upperBytes);
          if (uploadFile != null) {
            try (InputStream input = new FileInputStream(uploadFile)) {
              byte[] buffer = new byte[65_536]; int read; long copied = 0, reported = 0;
              // Reports 0 first, so progress shows before the first chunk.
              if (progress != null) progress.update(0, uploadFile.length());
              while ((read = input.read(buffer)) != -1) {
                if (control != null) control.check();
                output.write(buffer, 0, read); copied += read;
                long now = System.nanoTime() / 1_000_000;
                // Also reports when copied reaches the length, so throttling cannot swallow the
                // final update.
                if (progress != null && (now - reported >= 150 || copied == uploadFile.length())) {
                  progress.update(copied, uploadFile.length()); reported = now;
                }
              }
            }
          } else output.write(upload);
          output.write(lowerBytes);
        }
      }
    }
    // Sends the request and reads the status line.
    int status = connection.getResponseCode();
    // The error stream can be null, hence the check below.
    InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    if (input != null) {
      try (input) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
      }
    }
    // No body yields an empty string.
    String responseBody = buffer.toString("UTF-8");
    if (status >= 400) {
      String fallback = status == 401 || status == 403 ? "连接认证失败，请检查服务器凭据" : "连接服务返回错误（HTTP " + status + "）";
      // A JSON detail field replaces the fallback message; a non-JSON body keeps it.
      try { fallback = new JSONObject(responseBody).optString("detail", fallback); } catch (Exception ignore) {}
      // This override wins even over a server-supplied detail.
      if (status == 404 && path.startsWith("/native-codex/"))
        fallback = "请更新此服务器的连接服务以自动发现原生会话";
      HttpError error = new HttpError(status, fallback);
      error.contentType = connection.getContentType();
      throw error;
    }
    return responseBody;
    } finally { if (control != null) control.release(connection); connection.disconnect(); }
  }
}
