/*
 * Runs one named diagnostic step for a saved server profile and returns its checks as JSON. Steps
 * cover DNS and TCP reachability of the SSH host or HTTPS agent, an SSH handshake and login, and
 * an authenticated agent status call. Each result goes through check(), which records a state of
 * passed, failed or skipped, a failure code and the milliseconds elapsed since a given start. Most
 * failures become checks rather than exceptions; an unknown step name throws.
 */
package app.alteria.android;

import android.content.Context;

import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerDiagnostics {
  /**
   * started is a System.nanoTime value, so a start 2_500_000 ns earlier gives elapsedMs 2.
   */
  static JSONObject check(String name, String state, String code, String detail, long started) throws Exception {
    return new JSONObject().put("name", name).put("state", state).put("code", code)
        .put("detail", detail).put("elapsedMs", (System.nanoTime() - started) / 1_000_000L);
  }

  // 在守护线程中解析主机名，最多等待 4 秒。
  private static InetAddress[] resolve(String host) throws Exception {
    // A timed-out get throws TimeoutException, which address() records as a failed DNS check.
    FutureTask<InetAddress[]> lookup = new FutureTask<>(() -> InetAddress.getAllByName(host));
    Thread thread = new Thread(lookup, "pocket-diagnostic-dns");
    thread.setDaemon(true);
    thread.start();
    try {
      return lookup.get(4, TimeUnit.SECONDS);
    } finally {
      // 超时后放弃等待；守护线程不会阻止进程退出。
      lookup.cancel(true);
    }
  }

  private static void address(JSONArray checks, String label, String host, int port) throws Exception {
    long started = System.nanoTime();
    InetAddress[] addresses;
    try {
      addresses = resolve(host);
      StringBuilder detail = new StringBuilder(host);
      // At most the first three addresses are listed, as "host → a1, a2, a3".
      for (int index = 0; index < Math.min(3, addresses.length); index++) {
        detail.append(index == 0 ? " → " : ", ").append(addresses[index].getHostAddress());
      }
      checks.put(check(label + " · DNS", "passed", "", detail.toString(), started));
    } catch (Exception error) {
      checks.put(check(label + " · DNS", "failed", ConnectionFailure.code(error), host, started));
      // With no addresses the TCP check cannot run, so it is recorded as skipped with code
      // "dependency".
      checks.put(check(label + " · TCP", "skipped", "dependency", "DNS 尚未解析成功", started));
      return;
    }
    long connectStarted = System.nanoTime();
    Exception lastError = null;
    for (int index = 0; index < Math.min(3, addresses.length); index++) {
      // All attempts share one 4-second budget, and each gets at most 1.8 seconds. Two timeouts
      // leave 400 ms for the third address.
      long remainingMs = 4_000 - ((System.nanoTime() - connectStarted) / 1_000_000L);
      if (remainingMs <= 0) break;
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(addresses[index], port), (int) Math.min(1_800, remainingMs));
        // The first address that connects passes and ends the check, and its elapsed time excludes
        // DNS.
        checks.put(check(label + " · TCP", "passed", "",
            addresses[index].getHostAddress() + ":" + port, connectStarted));
        return;
      } catch (Exception connectError) {
        lastError = connectError;
      }
    }
    // lastError stays null only if no connection was attempted, which is reported as "timeout".
    checks.put(check(label + " · TCP", "failed", lastError == null ? "timeout" : ConnectionFailure.code(lastError),
        host + ":" + port, connectStarted));
  }

  static JSONObject run(Context context, String id, String step) throws Exception {
    JSONObject server = ServerProfiles.get(context, id);
    JSONArray checks = new JSONArray();
    long started = System.nanoTime();
    String apiUrl = server.optString("apiUrl");
    if (step.equals("ssh-address")) {
      address(checks, "SSH", server.getString("host"), server.optInt("port", 22));
    } else if (step.equals("ssh-auth")) {
      Session session = null;
      try {
        // The session only proves that the handshake and login worked, so finally disconnects it
        // either way.
        session = SshTerminal.trustedTransport(server);
        checks.put(check("SSH · 身份验证", "passed", "", "主机指纹和登录凭据验证通过", started));
      } catch (Exception error) {
        checks.put(check("SSH · 身份验证", "failed", ConnectionFailure.code(error), "未通过 SSH 握手或身份验证", started));
      } finally {
        if (session != null) session.disconnect();
      }
    } else if (step.equals("agent-address")) {
      URI uri = new URI(apiUrl);
      // Only https URLs with a host are checked. URI returns -1 when no port is given, so 443 is
      // used.
      if ("https".equals(uri.getScheme()) && uri.getHost() != null) {
        address(checks, "Agent", uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443);
      } else {
        checks.put(check("Agent · 地址", "failed", "configuration", "需要配置有效的 HTTPS 连接服务地址", started));
      }
    } else if (step.equals("agent")) {
      // Checks run in order: no apiUrl is a skip, a missing token is a pairing failure, and only
      // after both does the status request run.
      if (apiUrl.isEmpty()) {
        checks.put(check("Agent · 服务", "skipped", "unconfigured", "尚未配置连接服务", started));
      } else if (server.optString("token").isEmpty()) {
        checks.put(check("Agent · 服务", "failed", "pairing", "尚未保存连接服务配对凭据", started));
      } else {
        try {
          JSONObject status = new JSONObject(Api.diagnosticStatus(context, server));
          if (status.optString("version").isEmpty()) {
            checks.put(check("Agent · 服务", "failed", "response", "接口响应缺少连接服务版本信息", started));
          } else {
            checks.put(check("Agent · 服务", "passed", "",
                "鉴权和状态接口正常 · " + status.getString("version"), started));
          }
        } catch (Exception error) {
          // HTTP errors become "http-" plus the status, for example "http-401", and unparsable
          // JSON becomes "response".
          String code = error instanceof Api.HttpError ? "http-" + ((Api.HttpError) error).status
              : error instanceof JSONException ? "response" : ConnectionFailure.code(error);
          if (code.equals("connection") && apiUrl.startsWith("ssh://")) code = "agent-tunnel";
          checks.put(check("Agent · 服务", "failed", code, apiUrl.startsWith("ssh://")
              ? "SSH 可登录，但隧道或远端连接服务请求失败" : "HTTPS 连接服务请求失败", started));
        }
      }
    } else {
      // In this branch chain, only unknown step names throw.
      throw new IOException("诊断步骤无效");
    }
    return new JSONObject().put("id", id).put("checkedAt", System.currentTimeMillis()).put("checks", checks);
  }
}
