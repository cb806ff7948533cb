/*
 * Manages SSH local port forwards for server profiles. Rule configs are stored as one JSON array
 * under "portForwards" and loaded into the entries map. Each enabled entry gets its own JSch
 * session, opened on a small worker pool. The instance monitor guards all entry state. Background
 * connects re-check a per-entry generation counter under the lock, so a stop, edit or disconnect
 * made meanwhile makes them drop their session. run serves UI actions, and it and the lifecycle
 * callbacks end in maintain, which starts, pauses and retries connections. Temporary rules expire
 * ten minutes after creation.
 */
package app.alteria.android;

import android.content.Context;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortForwards {
    /**
     * Ten minutes in milliseconds, which is 600000.
     */
    private static final long TEMPORARY_MS = 10 * 60_000;

    private static PortForwards instance;

    /**
     * Lazily created singleton. If the constructor throws while reading or parsing stored rules,
     * instance stays null and the next call tries again.
     */
    static synchronized PortForwards shared(Context context) throws Exception {
        if (instance == null) instance = new PortForwards(context);
        return instance;
    }

    /**
     * Does nothing if no caller has created the singleton yet.
     */
    static synchronized void visibility(boolean visible) {
        if (instance != null) instance.setForeground(visible);
    }

    private final Context context;
    private final LongSupplier clock;
    /**
     * Keyed by rule id and insertion-ordered, so listing and persisting keep the order in which
     * rules were added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Shared by connect attempts and by the scheduled maintain for temporary rules. The threads
     * are daemon threads, so they do not keep the JVM alive.
     */
    private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(2,
            runnable -> { Thread thread = new Thread(runnable, "pocket-forward"); thread.setDaemon(true); return thread; });
    private boolean closed;
    private boolean foreground = true;
    /**
     * Volatile because connect reads it outside the monitor when it configures a new session.
     */
    private volatile boolean lightMode;

    PortForwards(Context context) throws Exception { this(context, System::currentTimeMillis); }

    /**
     * The clock is injectable for wall-clock expiry checks. Loaded entries start disabled and
     * "stopped", so nothing connects until a start action.
     */
    PortForwards(Context context, LongSupplier clock) throws Exception {
        this.context = context; this.clock = clock;
        JSONArray saved = new JSONArray(Secrets.get(context, "portForwards", "[]"));
        for (int index = 0; index < saved.length(); index++) {
            JSONObject item = saved.getJSONObject(index);
            entries.put(item.getString("id"), new Entry(item, clock.getAsLong()));
        }
    }

    /**
     * Only config is persisted; the other fields are runtime state. localPort holds the actually
     * bound port, which can differ from a configured 0. generation is bumped by disconnect so that
     * in-flight connects become stale.
     */
    private static final class Entry {
        final JSONObject config; Session session; ServerSocket listener;
        boolean enabled; boolean blocked; boolean connecting; long generation; int attempts; long retryAt;
        int localPort; long expiryNanos;
        String state = "stopped"; String error = "";
        Entry(JSONObject config, long now) {
            this.config = config; this.localPort = config.optInt("localPort");
            // Turns the wall-clock deadline into a monotonic one. For example, expiresAt five
            // minutes ahead gives nanoTime plus 300 seconds. A past deadline clamps to nanoTime,
            // so the rule counts as expired at once.
            if (config.has("expiresAt")) expiryNanos = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(Math.max(0, config.optLong("expiresAt") - now));
        }
    }

    /**
     * Rewrites the full rule list each time, so callers change the map first and roll back if this
     * throws.
     */
    private void persist() throws Exception {
        JSONArray array = new JSONArray();
        for (Entry entry : entries.values()) array.put(entry.config);
        Secrets.setDurable(context, "portForwards", array.toString());
    }

    /**
     * Every action expires due rules first, then ends with maintain and returns this profile's
     * rule list.
     */
    synchronized JSONObject run(String profileId, String action, JSONObject request) throws Exception {
        if (closed) throw new IOException("端口转发管理已关闭");
        ServerProfiles.get(context, profileId);
        expire();
        String createdId = null;
        if (action.equals("save") || action.equals("temporary")) {
            boolean temporary = action.equals("temporary");
            // A temporary rule is always new, so any supplied id is dropped and no existing rule
            // is looked up.
            if (temporary) request.remove("id");
            String id = request.optString("id");
            Entry previous = id.isEmpty() ? null : owned(profileId, id);
            String name = request.optString("name").trim();
            if (name.isEmpty() || name.length() > 80)
                throw new IOException("请填写名称（最多 80 字）");
            String host = request.optString("remoteHost", "127.0.0.1").trim();
            // (?s) lets the class match newlines too. Whitespace, control characters, '/', '@',
            // '\', '?' and '#' are refused, which rejects URLs and user@host forms.
            if (host.isEmpty() || host.length() > 253
                || host.matches("(?s).*[\\s\\p{Cntrl}/@\\\\?#].*"))
                throw new IOException("目标地址需为主机名或 IP，不含协议和路径");
            // A bracketed IPv6 literal such as "[::1]" is stored as "::1".
            if (host.startsWith("[") && host.endsWith("]"))
                host = host.substring(1, host.length() - 1);
            int remotePort = port(request, "remotePort", false);
            int localPort = port(request, "localPort", true);
            // The limit of 32 counts rules of all profiles. Editing an existing rule is exempt.
            if (previous == null && entries.size() >= 32)
                throw new IOException("最多保存 32 条转发规则");
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            JSONObject config = new JSONObject()
                .put("id", id).put("profileId", profileId)
                .put("name", name).put("remoteHost", host)
                .put("remotePort", remotePort).put("localPort", localPort)
                .put("background", request.optBoolean("background", true))
                .put("https", request.optBoolean("https"));
            // Editing a temporary rule keeps its original deadline. Only "promote" removes it.
            if (temporary) config.put("expiresAt", clock.getAsLong() + TEMPORARY_MS);
            else if (previous != null && previous.config.has("expiresAt"))
                config.put("expiresAt", previous.config.getLong("expiresAt"));
            Entry entry = new Entry(config, clock.getAsLong());
            // Copies the monotonic deadline too, so an edit does not reset the clamp done in the
            // constructor.
            if (previous != null) entry.expiryNanos = previous.expiryNanos;
            // Keeps the bound port when the configured one is unchanged. For example, config 0
            // bound as 41234 keeps showing 41234 until a reconnect.
            if (previous != null && previous.config.optInt("localPort") == localPort)
                entry.localPort = previous.localPort;
            entries.put(id, entry);
            // On a persist failure the old entry is put back, so memory matches storage.
            try { persist(); }
            catch (Exception error) {
                if (previous == null) entries.remove(id); else entries.put(id, previous);
                throw error;
            }
            // The replacement inherits enabled state, and the old session is closed. Because the
            // new entry has no session, maintain reconnects it with the new settings.
            if (previous != null) { entry.enabled = previous.enabled; stop(previous); }
            if (temporary) { entry.enabled = true; createdId = id;
                // Schedules maintain at the deadline (600 s), so expiry stops the rule without any
                // further user action.
                workers.schedule(this::maintain, TEMPORARY_MS / 1000, TimeUnit.SECONDS);
            }
        } else if (action.equals("promote")) {
            Entry entry = owned(profileId, request.getString("id"));
            // Dropping expiresAt makes the rule permanent. expired() checks for the key first, so
            // the stale expiryNanos no longer matters.
            Object previous = entry.config.remove("expiresAt");
            try { persist(); }
            catch (Exception error) { if (previous != null) entry.config.put("expiresAt", previous);
                throw error; }
            // An expired rule was already stopped by expire, so it only leaves the "expired" state
            // and still needs a start.
            if (entry.state.equals("expired")) entry.state = "stopped";
        } else if (action.equals("start")) {
            Entry entry = owned(profileId, request.getString("id"));
            if (expired(entry)) throw new IOException("临时转发已到期，请转为长期后开启");
            // Clears blocked and backoff, so a failed rule is retried on the next maintain.
            entry.enabled = true; entry.blocked = false; entry.attempts = 0; entry.retryAt = 0;
        } else if (action.equals("stop")) {
            stop(owned(profileId, request.getString("id")));
        } else if (action.equals("delete")) {
            Entry entry = owned(profileId, request.getString("id"));
            // The entry is removed before persisting and restored if that fails. The session is
            // stopped only after the removal is stored.
            entries.remove(request.getString("id"));
            try { persist(); }
            catch (Exception error) { entries.put(entry.config.getString("id"), entry); throw error; }
            stop(entry);
        } else if (!action.equals("list")) throw new IOException("端口转发操作无效");
        maintain();
        JSONObject result = list(profileId);
        if (createdId != null) result.put("createdId", createdId);
        return result;
    }

    /**
     * Either clock reaching the deadline is enough, so setting the wall clock back does not extend
     * a temporary rule.
     */
    private boolean expired(Entry entry) {
        return entry.config.has("expiresAt") && (clock.getAsLong() >= entry.config.optLong("expiresAt")
            || System.nanoTime() >= entry.expiryNanos);
    }

    /**
     * stop runs only on the first transition. Writing "expired" afterwards overrides the "stopped"
     * that stop sets.
     */
    private void expire() {
        for (Entry entry : entries.values()) if (expired(entry)) {
            if (!entry.state.equals("expired")) stop(entry);
            entry.state = "expired";
        }
    }

    /**
     * A rule owned by another profile is reported exactly like a missing one.
     */
    private Entry owned(String profileId, String id) throws Exception {
        Entry entry = entries.get(id);
        if (entry == null || !profileId.equals(entry.config.optString("profileId")))
            throw new IOException("转发规则不存在");
        return entry;
    }

    /**
     * A missing key becomes "null" and fails the digit check, while numbers and numeric strings
     * pass. At most five digits keeps parseInt from overflowing, and 99999 is then refused by the
     * range check. Zero, meaning any free port, is allowed only when allowZero is true.
     */
    private static int port(JSONObject request, String key, boolean allowZero) throws Exception {
        String text = String.valueOf(request.opt(key));
        if (!text.matches("[0-9]{1,5}")) throw new IOException("端口需为整数");
        int value = Integer.parseInt(text);
        if (value < (allowZero ? 0 : 1) || value > 65535) throw new IOException(
            "目标端口需为 1–65535，本地端口留空或为 1–65535");
        return value;
    }

    /**
     * Copies the session and config under the lock but opens the probe channel outside it, so a
     * five-second connect does not block other calls. Any failure, including a session closed
     * meanwhile, is reported as unreachable.
     */
    JSONObject test(String profileId, String id) throws Exception {
        Session session; JSONObject config;
        synchronized (this) {
            expire(); Entry entry = owned(profileId, id);
            if (!entry.enabled || entry.session == null || !entry.session.isConnected())
                throw new IOException("请先开启转发并等待 SSH 连接完成");
            session = entry.session; config = entry.config;
        }
        JSONObject result = new JSONObject().put("id", id);
        ChannelDirectTCPIP channel = null;
        try {
            channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel.setHost(config.getString("remoteHost"));
            channel.setPort(config.getInt("remotePort"));
            // Origin address and port that the SSH server is told for this direct-tcpip channel.
            channel.setOrgIPAddress("127.0.0.1");
            channel.setOrgPort(0);
            channel.connect(5000);
            result.put("ok", true).put("message", "目标 TCP 服务可达");
        } catch (Exception error) {
            result.put("ok", false).put("message",
                "目标连接失败，请检查远端监听地址、端口和 SSH 转发权限");
        } finally {
            if (channel != null) channel.disconnect();
        }
        synchronized (this) { return list(profileId).put("test", result); }
    }

    /**
     * Builds each item from a copy of the config, so adding runtime fields never alters the
     * persisted object. retryInSeconds truncates, and a past or zero retryAt gives 0.
     */
    private JSONObject list(String profileId) throws Exception {
        expire(); JSONArray array = new JSONArray();
        for (Entry entry : entries.values()) {
            if (!profileId.equals(entry.config.optString("profileId"))) continue;
            JSONObject item = new JSONObject(entry.config.toString())
                .put("enabled", entry.enabled).put("state", entry.state)
                .put("error", entry.error).put("boundPort", entry.localPort)
                .put("retryInSeconds", Math.max(0, (entry.retryAt - System.nanoTime()) / 1_000_000_000L));
            // A URL is shown only once a concrete local port is known.
            if (entry.localPort > 0) item.put("url", (entry.config.optBoolean("https")
                ? "https" : "http") + "://127.0.0.1:" + entry.localPort);
            array.put(item);
        }
        return new JSONObject().put("rules", array);
    }

    synchronized boolean hasEnabled() { expire(); for (Entry entry : entries.values()) if (entry.enabled) return true; return false; }
    synchronized int enabledCount() { expire(); int count = 0; for (Entry entry : entries.values()) if (entry.enabled) count++; return count; }

    /**
     * True if some enabled, unblocked rule is allowed to run in the current foreground or
     * background state.
     */
    synchronized boolean needsKeepAlive() {
        expire();
        for (Entry entry : entries.values())
            if (entry.enabled && !entry.blocked && (foreground || entry.config.optBoolean("background")))
                return true;
        return false;
    }

    /**
     * Updates only the sessions that already exist; new sessions read lightMode in connect.
     */
    synchronized void powerMode(boolean light) {
        if (lightMode == light) return;
        lightMode = light;
        for (Entry entry : entries.values()) if (entry.session != null) {
            try { entry.session.setServerAliveInterval(light ? 60_000 : 15_000); }
            catch (Exception ignored) {}
        }
    }

    synchronized void setForeground(boolean visible) {
        foreground = visible;
        maintain();
    }

    /**
     * Drops every live forward and clears backoff so that maintain reconnects at once. Blocked
     * rules wait for start or a profile change.
     */
    synchronized void networkChanged() {
        for (Entry entry : entries.values()) {
            if (!entry.enabled || entry.blocked) continue;
            disconnect(entry); entry.retryAt = 0;
        }
        maintain();
    }

    /**
     * Skips rules that are disabled, blocked, already connecting, connected, or still inside their
     * backoff window.
     */
    synchronized void maintain() {
        if (closed) return;
        expire();
        for (Entry entry : entries.values()) {
            if (!entry.enabled) continue;
            // A rule without background permission is torn down when the app is hidden. With no
            // session left, it reconnects on return.
            if (!foreground && !entry.config.optBoolean("background")) {
                disconnect(entry); entry.state = "paused"; continue;
            }
            if (entry.blocked || entry.connecting
                || (entry.session != null && entry.session.isConnected())
                || System.nanoTime() < entry.retryAt) continue;
            // disconnect bumps generation before it is captured, so only this new attempt counts
            // as current.
            disconnect(entry); entry.connecting = true;
            entry.state = entry.attempts == 0 ? "connecting" : "reconnecting";
            entry.error = ""; long generation = entry.generation;
            workers.execute(() -> connect(entry, generation));
        }
    }

    /**
     * Runs on a worker thread. Network setup happens outside the lock, and current is checked both
     * before and after, so a stale attempt never installs its session.
     */
    private void connect(Entry entry, long generation) {
        Session session = null;
        try {
            synchronized (this) { if (!current(entry, generation)) return; }
            session = SshTerminal.trustedTransport(ServerProfiles.get(context, entry.config.getString("profileId")));
            session.setServerAliveInterval(lightMode ? 60_000 : 15_000); session.setServerAliveCountMax(3);
            synchronized (this) {
                if (!current(entry, generation)) return;
                // The socket factory makes the forward use a ForwardListener kept on the entry.
                // The returned port is the bound one, such as the system-chosen port when
                // localPort is 0.
                int bound = session.setPortForwardingL("127.0.0.1", entry.localPort,
                    entry.config.getString("remoteHost"), entry.config.getInt("remotePort"),
                    (port, backlog, address) -> {
                        entry.listener = new ForwardListener(port, backlog, address);
                        return entry.listener;
                    });
                // Clearing the local variable hands ownership to the entry, so finally will not
                // disconnect it.
                entry.session = session; session = null; entry.localPort = bound;
                entry.state = "listening"; entry.error = ""; entry.attempts = 0;
            }
        } catch (Exception error) {
            synchronized (this) { if (current(entry, generation)) {
                closeListener(entry); String code = ConnectionFailure.code(error);
                // A local bind failure or a host-key or authentication problem blocks the rule
                // until start or profileChanged. Other failures retry automatically.
                boolean permanent = (error.getMessage() != null && error.getMessage().contains("cannot be bound"))
                    || code.equals("host-key") || code.equals("credentials") || code.equals("ssh-auth");
                entry.blocked = permanent;
                entry.error = (error.getMessage() != null && error.getMessage().contains("cannot be bound")) ? "本地端口被占用，请更换端口或停止占用它的转发" : code.equals("host-key") ? "请先连接 SSH，核对并确认服务器主机指纹"
                    : code.equals("credentials") || code.equals("ssh-auth") ? "SSH 认证失败，请检查服务器凭据后重试"
                    : code.equals("dns") ? "手机无法解析 SSH 地址，将自动重试" : "SSH 转发连接中断或建立失败，将自动重试";
                entry.state = permanent ? "failed" : "reconnecting";
                // Backoff in seconds is 2^min(6, attempts), capped at 60: attempts 0→1, 1→2, 2→4,
                // 5→32, and 6 or more gives 64, capped to 60. The attempts counter rises after
                // use.
                entry.retryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.min(60, 1L << Math.min(6, entry.attempts++)));
            } }
        } finally {
            // Closes a session that was never handed to the entry, whether stale or failed.
            if (session != null) session.disconnect();
            // Cleared on every path, so maintain can start a later attempt.
            synchronized (this) { entry.connecting = false; }
        }
    }

    /**
     * The identity check treats an entry that was replaced or deleted in the map as stale. The
     * expire call can also stop this entry and bump its generation.
     */
    private boolean current(Entry entry, long generation) {
        expire();
        return !closed && entry.enabled && entry.generation == generation
            && entries.get(entry.config.optString("id")) == entry;
    }

    private void closeListener(Entry entry) {
        if (entry.listener == null) return;
        try { entry.listener.close(); } catch (IOException ignored) {}
        entry.listener = null;
    }

    /**
     * close waits for in-progress accept calls to finish, and a socket accepted while closing is
     * closed, so no connection slips through once close returns.
     */
    static final class ForwardListener extends ServerSocket {
        private final Object lifecycle = new Object();
        private int accepting;
        private boolean closing;

        ForwardListener(int port, int backlog, InetAddress address) throws IOException {
            try {
                bind(new InetSocketAddress(address, port), backlog);
            } catch (IOException | RuntimeException error) {
                try { super.close(); } catch (IOException closeError) { error.addSuppressed(closeError); }
                throw error;
            }
        }

        @Override public Socket accept() throws IOException {
            synchronized (lifecycle) {
                if (closing) throw new SocketException("Forward listener closed");
                accepting++;
            }
            try {
                Socket socket = super.accept();
                synchronized (lifecycle) {
                    // Re-checked after the blocking accept, because close may have started while
                    // it waited.
                    if (!closing) return socket;
                }
                socket.close();
                throw new SocketException("Forward listener closed");
            } finally {
                synchronized (lifecycle) {
                    accepting--;
                    lifecycle.notifyAll();
                }
            }
        }

        @Override public void close() throws IOException {
            // closing is set before super.close unblocks pending accepts, so they see it. An
            // interrupt during the wait is re-asserted afterwards.
            synchronized (lifecycle) { closing = true; }
            super.close();
            boolean interrupted = false;
            synchronized (lifecycle) {
                while (accepting > 0) {
                    try { lifecycle.wait(); }
                    catch (InterruptedException ignored) { interrupted = true; }
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void disconnect(Entry entry) {
        // The generation bump comes first, so any connect still running will discard its session.
        // Errors from removing the forward are ignored, and the session is disconnected anyway.
        entry.generation++; closeListener(entry);
        if (entry.session != null) { try { entry.session.delPortForwardingL("127.0.0.1", entry.localPort); }
            catch (JSchException ignored) {} entry.session.disconnect(); }
        entry.session = null;
    }

    /**
     * Disables the rule, so maintain skips it until a start action.
     */
    private void stop(Entry entry) { entry.enabled = false; disconnect(entry); entry.state = "stopped"; entry.error = ""; }

    /**
     * Same remove, persist, roll back, then stop order as delete, applied to all rules of the
     * profile.
     */
    synchronized void removeProfile(String profileId) throws Exception {
        Map<String, Entry> removed = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> item : entries.entrySet())
            if (profileId.equals(item.getValue().config.optString("profileId")))
                removed.put(item.getKey(), item.getValue());
        for (String id : removed.keySet()) entries.remove(id);
        try { persist(); }
        catch (Exception error) { entries.putAll(removed); throw error; }
        for (Entry entry : removed.values()) stop(entry);
    }

    /**
     * Forces every rule of the profile to reconnect with fresh settings, and unblocks rules that
     * failed permanently.
     */
    synchronized void profileChanged(String profileId) {
        for (Entry entry : entries.values()) {
            if (!profileId.equals(entry.config.optString("profileId"))) continue;
            disconnect(entry); entry.blocked = false; entry.retryAt = 0; entry.attempts = 0;
        }
        maintain();
    }

    /**
     * Afterwards run throws and maintain returns at once. shutdownNow interrupts running connect
     * workers.
     */
    synchronized void close() { closed = true; stopAll(); workers.shutdownNow(); }
    synchronized void stopAll() { for (Entry entry : entries.values()) stop(entry); }
}
