/*
 * Gathers a quick status snapshot of a saved server: SSH port reachability with latency, the agent
 * state, and, once the agent answers, its status, projects, sessions and recent native sessions.
 * Agent state moves from unconfigured (no apiUrl) to unpaired (no token), then to online or
 * offline depending on whether the status request succeeds. Request failures become fields in the
 * result rather than exceptions.
 */
package app.alteria.android;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerProbe {
  static JSONObject read(Context context, String id) throws Exception {
    JSONObject server = ServerProfiles.get(context, id);
    JSONObject result = new JSONObject().put("id", id).put("checkedAt", System.currentTimeMillis());
    long started = System.nanoTime();
    try (Socket socket = new Socket()) {
      // The connect has a 2.5-second timeout, and latencyMs covers only the connect.
      socket.connect(new InetSocketAddress(server.getString("host"), server.optInt("port", 22)), 2500);
      result.put("ssh", "reachable").put("latencyMs", (System.nanoTime() - started) / 1_000_000L);
    } catch (Exception ignored) { result.put("ssh", "unreachable"); }
    result.put("agent", server.optString("apiUrl").isEmpty() ? "unconfigured" : "unpaired");
    // Any failure in the status call or its parsing marks the agent offline and skips every later
    // request.
    if (!server.optString("token").isEmpty() && !server.optString("apiUrl").isEmpty()) try {
      result.put("status", new JSONObject(get(context, server, "/system/status")));
      result.put("agent", "online");
      try {
        // Projects and sessions share one try, so if projects fails, sessions is not requested and
        // only navigationError is set.
        result.put("projects", new JSONArray(get(context, server, "/projects")));
        result.put("sessions", new JSONArray(get(context, server, "/sessions")));
      } catch (Exception ignored) { result.put("navigationError", "项目或会话加载失败"); }
      try { result.put("nativeCodex", new JSONObject(get(context, server, "/native-codex/recent"))); } catch (Exception unsupported) {
        // A 404 stores an empty placeholder marked unsupported, while other errors leave
        // nativeCodex absent.
        if (unsupported instanceof Api.HttpError && ((Api.HttpError) unsupported).status == 404)
          result.put("nativeCodex", new JSONObject().put("data", new JSONArray()).put("unsupported", true)
              .put("error", "请更新此服务器的连接服务以自动发现原生会话"));
      }
    } catch (Exception ignored) { result.put("agent", "offline"); }
    return result;
  }
  private static String get(Context context, JSONObject server, String path) throws Exception {
    // Every probe request is a GET with an empty body, using the profile's apiUrl and token.
    return Api.requestAt(context, server.getString("apiUrl"), "GET", path, "", null, server.getString("token"), 3500);
  }
}
