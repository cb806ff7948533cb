/*
 * Keeps one SSH session per server profile id, each forwarding a local loopback port to the
 * profile's agent port on the remote loopback. endpoint() returns an http URL on that local port.
 * It reconnects when the session is missing, disconnected, or the profile's connection fields have
 * changed. powerMode() sets keepalive timing on live sessions and on later ones. close() and
 * invalidate() tear a session down, but the map entry stays.
 */
package app.alteria.android;

import android.content.Context;

import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SshAgent {
  /**
   * session is volatile so powerMode can read it without holding the tunnel's lock.
   */
  private static final class Tunnel { volatile Session session; int port; String configuration; }
  private static final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
  private static volatile boolean lightMode;

  /**
   * Both settings allow about 180 seconds of silence (60s × 3 or 15s × 12); light mode sends fewer
   * keepalives.
   */
  static void powerMode(boolean enabled) {
    lightMode = enabled;
    for (Tunnel current : tunnels.values()) {
      Session session = current.session;
      if (session == null) continue;
      try {
        session.setServerAliveInterval(enabled ? 60_000 : 15_000);
        session.setServerAliveCountMax(enabled ? 3 : 12);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Any change to host, credentials, fingerprint, port (default 22) or agentPort (default 18866)
   * alters this string and forces a reconnect.
   */
  private static String configuration(JSONObject profile) {
    JSONArray values = new JSONArray();
    for (String key : new String[]{"host","username","auth","password","privateKey","passphrase","fingerprint"}) values.put(profile.optString(key));
    values.put(profile.optInt("port", 22));
    values.put(profile.optInt("agentPort", 18866));
    return values.toString();
  }

  static String endpoint(Context context, String uri) throws Exception {
    String id = uri.substring("ssh://".length());
    Tunnel tunnel = tunnels.computeIfAbsent(id, ignored -> new Tunnel());
    // The lock is per id, so two calls for the same profile can't both connect.
    synchronized (tunnel) {
      JSONObject profile = ServerProfiles.get(context, id);
      String next = configuration(profile);
      if (tunnel.session == null || !tunnel.session.isConnected() || !next.equals(tunnel.configuration)) {
        if (tunnel.session != null) tunnel.session.disconnect();
        tunnel.session = null;
        int agentPort = profile.optInt("agentPort", 18866);
        if (agentPort < 1 || agentPort > 65535) throw new IOException("Agent 端口无效");
        Session session = SshTerminal.trustedTransport(profile);
        try {
          // Local port 0 lets JSch pick a free port, and the chosen number is stored.
          tunnel.port = session.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", agentPort);
          tunnel.configuration = next;
          tunnel.session = session;
          session.setServerAliveInterval(lightMode ? 60_000 : 15_000);
          session.setServerAliveCountMax(lightMode ? 3 : 12);
        } catch (Exception error) {
          session.disconnect();
          tunnel.session = null;
          throw new IOException("SSH Agent 隧道建立失败", error);
        }
      }
      return "http://127.0.0.1:" + tunnel.port;
    }
  }

  static void close(String id) {
    Tunnel tunnel = tunnels.get(id);
    if (tunnel == null) return;
    synchronized (tunnel) {
      if (tunnel.session != null) tunnel.session.disconnect();
      tunnel.session = null;
    }
  }

  static void invalidate(String id, String endpoint) {
    Tunnel tunnel = tunnels.get(id);
    if (tunnel == null) return;
    // Closes only when the caller's endpoint still matches the current port, so a stale URL can't
    // close a newer tunnel; close re-enters the same lock.
    synchronized (tunnel) { if (endpoint.equals("http://127.0.0.1:" + tunnel.port)) close(id); }
  }
}
