/*
 * Runs interactive SSH terminals and one-off remote commands for saved server profiles through
 * JSch. Every connection goes through openTransport, which accepts a host key only when its
 * SHA-256 fingerprint matches the profile. A mismatch becomes a needsTrust reply plus a Candidate,
 * which trust() must confirm within two minutes. Each connected Shell collects remote output on a
 * daemon receiver thread and sends keystrokes through its own single-thread executor; the UI polls
 * the output with read(). The receiver thread reconnects after a dropped link or a power-mode
 * suspension and re-attaches any bound tmux session, while exec-style calls open a fresh session
 * per call and parse the output as JSON.
 */
package app.alteria.android;

import android.content.Context;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SshTerminal {
    /**
     * True while background power-saving mode is on; openTransport and the reconnect loop read it
     * to pick longer keepalive intervals and longer backoff caps, and receiver threads read it
     * too, hence volatile.
     */
    private static volatile boolean lightBackground;

    /**
     * Lazily created process-wide instance, guarded by the class lock in shared(Context).
     */
    private static SshTerminal shared;

    private final Context context;
    /**
     * Keyed by Shell.id and touched by connect, receiver threads and the close methods; a shell is
     * only put here after its channel connected.
     */
    private final Map<String, Shell> shells = new ConcurrentHashMap<>();
    /**
     * Latest unconfirmed host key per profile id; a newer mismatch for the same profile overwrites
     * it and trust() removes it.
     */
    private final Map<String, Candidate> candidates = new ConcurrentHashMap<>();

    static {
        // Points JSch's global algorithm table at the bc implementations for XDH key exchange and
        // EdDSA keys, so every session created later can negotiate them.
        JSch.setConfig("xdh", "com.jcraft.jsch.bc.XDH");
        JSch.setConfig("keypairgen.eddsa", "com.jcraft.jsch.bc.KeyPairGenEdDSA");
        JSch.setConfig("ssh-ed25519", "com.jcraft.jsch.bc.SignatureEd25519");
        JSch.setConfig("ssh-ed448", "com.jcraft.jsch.bc.SignatureEd448");
    }

    /**
     * Synchronized so two first callers cannot build two instances; the Context passed on later
     * calls is ignored.
     */
    static synchronized SshTerminal shared(Context context) {
        if (shared == null) shared = new SshTerminal(context);
        return shared;
    }

    SshTerminal(Context context) { this.context = context; }

    JSONObject files(String profileId, JSONObject request) throws Exception {
        // 只复用该主机已连接的 SSH 终端；没有时直接报错。
        Shell found = null;
        // Picks the first live shell of the profile in map iteration order, which is unspecified,
        // so with several terminals any of them may supply the session.
        for (Shell shell : shells.values()) {
            if (shell.profileId.equals(profileId) && !shell.closed && shell.session != null && shell.session.isConnected()) {
                found = shell;
                break;
            }
        }
        Shell shell = found;
        if (shell == null) throw new IOException("请先连接该主机的 SSH 终端");
        // 同一 SSH Session 复用一个 SFTP 通道。
        synchronized (shell.fileLock) {
            Session session = shell.session;
            if (shell.closed || session == null || !session.isConnected())
                throw new IOException("SSH 连接已断开，请重新连接");
            // The cached SFTP channel is dropped when it belongs to an older session (the receiver
            // may have reconnected and replaced shell.session) or has disconnected on its own, so
            // a new one is opened on the current session.
            if (shell.fileChannel != null && (shell.fileSession != session || !shell.fileChannel.isConnected())) {
                shell.fileChannel.disconnect();
                shell.fileChannel = null;
            }
            try {
                if (shell.fileChannel == null) {
                    shell.fileChannel = (ChannelSftp) session.openChannel("sftp");
                    shell.fileSession = session;
                    shell.fileChannel.connect(15000);
                }
                return SshFiles.run(shell.fileChannel, request);
            } catch (Exception exception) {
                // Any failure, including one from SshFiles.run, throws the channel away so the
                // next request starts on a fresh one; the exception still reaches the caller.
                if (shell.fileChannel != null) shell.fileChannel.disconnect();
                shell.fileChannel = null; shell.fileSession = null;
                throw exception;
            }
        }
    }

    /**
     * Without launch data the terminal is a plain login shell.
     */
    synchronized JSONObject connect(String profileId, int columns, int rows) throws Exception {
        return connect(profileId, columns, rows, null);
    }

    /**
     * Synchronized so the four-terminal check and the later shells.put cannot interleave with
     * another connect. Returns either the new terminal's id, number and name, or a needsTrust
     * object when the host key did not match.
     */
    synchronized JSONObject connect(String profileId, int columns, int rows, JSONObject launch) throws Exception {
        // A non-empty cliCommand makes openChannel run that command over exec with a PTY instead
        // of opening a shell.
        String cliCommand = launch == null ? "" : RemoteShell.sessionCli(launch);
        if (shells.size() >= 4) throw new IOException("最多同时打开 4 个终端，请先关闭一个");
        JSONObject profile = ServerProfiles.get(context, profileId);
        Shell shell = new Shell(profileId);
        shell.cliCommand = cliCommand;
        // 终端记住当前会话 ID。
        if (launch != null) shell.sessionId = launch.getString("session_id");
        shell.columns = columns;
        shell.rows = rows;
        shell.number = 1;
        // Number is one more than the highest number among open shells of the same profile, e.g.
        // existing 1 and 3 give 4; gaps are not reused.
        for (Shell other : shells.values()) if (other.profileId.equals(profileId)) shell.number = Math.max(shell.number, other.number + 1);
        shell.name = profile.getString("name");
        // One-element out parameter that the host key check fills when the fingerprint does not
        // match.
        Candidate[] unknown = new Candidate[1];
        try {
            shell.session = openTransport(profile, unknown);
            shell.channel = openChannel(shell.session, shell);
            shell.input = shell.channel.getOutputStream();
            // Both streams are taken before channel.connect so output sent right after the channel
            // opens is not missed.
            InputStreamReader reader = new InputStreamReader(
                shell.channel.getInputStream(), StandardCharsets.UTF_8);
            shell.channel.connect(15000);
            // WSL profiles without a CLI command get their entry command typed into the shell as
            // the first input line, ending in CRLF.
            if (shell.cliCommand.isEmpty() && profile.optString("remoteSystem").equals("wsl")) {
                shell.input.write((RemoteShell.wslEntry(profile) + "\r\n").getBytes(StandardCharsets.UTF_8)); shell.input.flush();
            }
            shell.state = "connected";
            // Registered only once the channel is up, so a failed connect never occupies one of
            // the four slots.
            shells.put(shell.id, shell);
            // One reader thread per terminal; as a daemon it does not keep the process alive.
            Thread receiver = new Thread(() -> receive(shell, reader), "pocket-ssh-read");
            receiver.setDaemon(true); receiver.start();
            return new JSONObject().put("id", shell.id).put("profileId", profileId).put("number", shell.number)
                .put("name", profile.getString("name"));
        } catch (Exception exception) {
            // disconnect also shuts down the discarded Shell's writer executor.
            shell.disconnect();
            // A recorded host key mismatch wins over the thrown error: the caller receives
            // needsTrust rather than an exception.
            if (unknown[0] != null) return trustResult(profileId, profile, unknown[0]);
            if (exception instanceof JSchException
                && exception.getMessage() != null && exception.getMessage().contains("Auth fail"))
                throw new IOException("SSH 认证失败，请检查用户名、密码或私钥");
            throw exception;
        }
    }

    /**
     * Both kinds request xterm-256color with the size clamped to 20–500 columns and 5–300 rows,
     * e.g. 10×400 becomes 20×300; the exec variant needs setPty(true) to get a terminal at all.
     */
    private static Channel openChannel(Session session, Shell shell) throws Exception {
        if (!shell.cliCommand.isEmpty()) {
            ChannelExec channel = (ChannelExec) session.openChannel("exec"); channel.setCommand(shell.cliCommand); channel.setPty(true);
            channel.setPtyType("xterm-256color", clamp(shell.columns, 20, 500), clamp(shell.rows, 5, 300), 0, 0); return channel;
        }
        ChannelShell channel = (ChannelShell) session.openChannel("shell");
        channel.setPtyType("xterm-256color", clamp(shell.columns, 20, 500), clamp(shell.rows, 5, 300), 0, 0); return channel;
    }

    /**
     * Uses the same clamps as openChannel; channel types other than exec and shell are left alone.
     */
    private static void resizeChannel(Channel channel, int columns, int rows) {
        if (channel instanceof ChannelExec)
            ((ChannelExec) channel).setPtySize(clamp(columns, 20, 500), clamp(rows, 5, 300), 0, 0);
        else if (channel instanceof ChannelShell)
            ((ChannelShell) channel).setPtySize(clamp(columns, 20, 500), clamp(rows, 5, 300), 0, 0);
    }

    /**
     * changed is true when the profile already held a fingerprint, which tells a first-time key
     * apart from one that differs from the saved key.
     */
    private JSONObject trustResult(String profileId, JSONObject profile, Candidate candidate) throws Exception {
        candidates.put(profileId, candidate);
        return new JSONObject().put("needsTrust", true).put("profileId", profileId)
            .put("host", candidate.host).put("port", candidate.port).put("fingerprint", candidate.fingerprint)
            .put("changed", !profile.optString("fingerprint").isEmpty());
    }

    /**
     * Passes a throwaway Candidate array, so a mismatch shows up only as JSch's rejection
     * exception and never as needsTrust.
     */
    static Session trustedTransport(JSONObject profile) throws Exception {
        return openTransport(profile, new Candidate[1]);
    }

    private static Session openTransport(JSONObject profile, Candidate[] unknown) throws Exception {
        String host = profile.getString("host"); int port = profile.optInt("port", 22);
        Session session = null;
        try {
        JSch jsch = new JSch();
        jsch.setHostKeyRepository(new HostKeyRepository() {
            // The fingerprint is "SHA256:" plus unpadded Base64 of the SHA-256 digest of the raw
            // key blob. Only an exact match returns OK; otherwise the candidate is recorded and
            // NOT_INCLUDED (nothing saved yet) or CHANGED is returned. The host name argument is
            // ignored because the match is per profile.
            @Override public int check(String ignored, byte[] key) {
                try {
                    String fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(key));
                    if (fingerprint.equals(profile.optString("fingerprint"))) return OK;
                    unknown[0] = new Candidate(host, port, fingerprint);
                    return profile.optString("fingerprint").isEmpty() ? NOT_INCLUDED : CHANGED;
                } catch (Exception exception) { return CHANGED; }
            }
            // Saving and removing are no-ops: the trusted fingerprint lives in the profile and
            // changes only through trust().
            @Override public void add(HostKey hostKey, UserInfo info) {}
            @Override public void remove(String itemHost, String type) {}
            @Override public void remove(String itemHost, String type, byte[] key) {}
            @Override public String getKnownHostsRepositoryID() { return "Pocket Agent"; }
            @Override public HostKey[] getHostKey() { return new HostKey[0]; }
            @Override public HostKey[] getHostKey(String ignored, String type) { return new HostKey[0]; }
        });
        // Key auth needs a non-empty privateKey; an empty passphrase is passed as null.
        if (profile.optString("auth", "password").equals("key")) {
            if (profile.optString("privateKey").isEmpty()) throw new IOException("请先在服务器资料中填写 SSH 私钥");
            jsch.addIdentity("pocket", profile.getString("privateKey").getBytes(StandardCharsets.UTF_8), null,
                profile.optString("passphrase").isEmpty() ? null : profile.getString("passphrase").getBytes(StandardCharsets.UTF_8));
        } else if (profile.optString("password").isEmpty()) throw new IOException("请先在服务器资料中填写 SSH 密码");
        session = jsch.getSession(profile.getString("username"), host, port);
        // With "yes", JSch rejects any key the repository does not answer OK for, instead of
        // prompting for it or adding it.
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setConfig("PreferredAuthentications",
            profile.optString("auth", "password").equals("key") ? "publickey" : "password,keyboard-interactive");
        if (!profile.optString("auth", "password").equals("key")) session.setPassword(profile.getString("password"));
        // JSch drops the session after this many unanswered keepalives: 15 s × 12 in the
        // foreground, 60 s × 3 in the background.
        session.setServerAliveInterval(lightBackground ? 60000 : 15000);
        session.setServerAliveCountMax(lightBackground ? 3 : 12);
        session.connect(15000);
        // The 15 s timeout applies only to connecting. Afterwards the read timeout is the keepalive
        // interval: each timeout sends a keepalive, so idle terminals stay and dead links are found.
        session.setTimeout(session.getServerAliveInterval()); return session;
        } catch (Exception exception) { if (session != null) session.disconnect(); throw exception; }
    }

    /**
     * Same as executeStream but with the stdin bytes held in memory.
     */
    JSONObject execute(String profileId, String command, byte[] input, int timeoutMillis) throws Exception {
        return executeStream(profileId, command, new ByteArrayInputStream(input), timeoutMillis);
    }

    /**
     * Lines of the form {"setupProgress":{...}} are handed to progress as they arrive; everything
     * else forms the JSON result.
     */
    JSONObject executeProgress(String profileId, String command, byte[] input, int timeoutMillis,
        Consumer<JSONObject> progress) throws Exception {
        return executeProfile(ServerProfiles.get(context, profileId), command,
            new ByteArrayInputStream(input), timeoutMillis, false, progress);
    }

    /**
     * Marks the loaded profile with _wslRoot before RemoteShell.wrap builds the command line.
     */
    JSONObject executeWslRoot(String profileId, String command, int timeoutMillis) throws Exception {
        JSONObject profile = ServerProfiles.get(context, profileId);
        if (!profile.optString("remoteSystem").equals("wsl")) throw new IOException("需要 WSL 服务器资料");
        profile.put("_wslRoot", true);
        // 通过独立 exec 执行，不写入用户终端。
        return executeProfile(profile, command, new ByteArrayInputStream(new byte[0]), timeoutMillis, false);
    }

    /**
     * The id must be 64 lowercase hex characters, so it cannot carry a quote or path separator
     * into the spliced script. The script copies stdin to <id>.partial with mode 600 and then
     * renames it to <id>, so an interrupted upload never appears under the final name; the timeout
     * is five minutes.
     */
    JSONObject uploadDownload(String profileId, File source, String id) throws Exception {
        if (!id.matches("[a-f0-9]{64}")) throw new IOException("下载标识无效");
        String script = "import pathlib,sys,os,json; p=pathlib.Path.home()/\".cache/pocket-agent/downloads\";"
            + " p.mkdir(parents=True,exist_ok=True,mode=0o700); t=p/\"" + id
            + ".partial\"; f=t.open(\"wb\"); os.chmod(t,0o600); import shutil; shutil.copyfileobj(sys.stdin.buffer,f);"
            + " f.close(); os.replace(t,p/\"" + id + "\"); print(json.dumps({\"ok\":True}))";
        try (InputStream input = new FileInputStream(source)) {
            // Windows profiles go through RemoteShell.python; others use python3 -c with single
            // quotes, which works because the script contains none.
            String command = RemoteShell.windows(ServerProfiles.get(context, profileId))
                ? RemoteShell.python(script) : "python3 -c '" + script + "'";
            return executeStream(profileId, command, input, 300000);
        }
    }

    /**
     * The output must be a single JSON object unless a caller asks for raw output through the
     * private overload.
     */
    JSONObject executeStream(String profileId, String command, InputStream input, int timeoutMillis) throws Exception {
        return executeStream(profileId, command, input, timeoutMillis, false);
    }

    private JSONObject executeStream(String profileId, String command, InputStream input, int timeoutMillis,
        boolean allowEmptyOutput) throws Exception {
        return executeProfile(ServerProfiles.get(context, profileId), command, input, timeoutMillis,
            allowEmptyOutput);
    }

    private JSONObject executeProfile(JSONObject profile, String command, InputStream input, int timeoutMillis,
        boolean allowEmptyOutput) throws Exception {
        return executeProfile(profile, command, input, timeoutMillis, allowEmptyOutput, null);
    }

    /**
     * Each call opens its own session and exec channel, and the finally block tears both down
     * whatever the outcome.
     */
    private JSONObject executeProfile(JSONObject profile, String command, InputStream input, int timeoutMillis,
        boolean allowEmptyOutput, Consumer<JSONObject> progress) throws Exception {
        Candidate[] unknown = new Candidate[1];
        Session session = null; ChannelExec channel = null;
        try {
            session = openTransport(profile, unknown); channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(RemoteShell.wrap(profile, command)); channel.setInputStream(input);
            ByteArrayOutputStream error = new ByteArrayOutputStream(); channel.setErrStream(error);
            InputStream output = channel.getInputStream();
            // The default remoteSystem is linux, which gets 15 s to open the channel; other
            // systems get 60 s.
            channel.connect(profile.optString("remoteSystem", "linux").equals("linux") ? 15000 : 60000);
            // 进度和结果都在同一次 exec 中返回；普通命令仍把完整响应当成一个 JSON。
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The deadline starts after connect; the long multiply avoids int overflow, since
            // 300000 ms is 3×10^11 ns.
            long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream progressLine = new ByteArrayOutputStream();
            while (true) {
                // exec 通道可能在管道内仍残留远程输出；读空后再检查退出码才不会丢进度。
                boolean closed = channel.isClosed();
                // The loop ends only once the channel is closed and nothing is left buffered.
                if (closed && output.available() <= 0) break;
                while (output.available() > 0) {
                    int count = output.read(buffer);
                    if (count < 0) break;
                    // The 2 MiB limit is checked before writing; in progress mode only
                    // non-progress lines count towards response.
                    if (response.size() + count > 2 * 1024 * 1024)
                        throw new IOException("远程返回内容过大");
                    if (progress == null) { response.write(buffer, 0, count); continue; }
                    // Bytes are collected until '\n' before decoding, so a multi-byte UTF-8
                    // character split across two reads is decoded whole.
                    for (int index = 0; index < count; index++) {
                        progressLine.write(buffer[index]);
                        if (progressLine.size() > 2 * 1024 * 1024)
                            throw new IOException("远程返回内容过大");
                        if (buffer[index] != '\n') continue;
                        String line = progressLine.toString("UTF-8");
                        progressLine.reset();
                        JSONObject parsed = null;
                        try { parsed = new JSONObject(line); } catch (JSONException ignored) {}
                        // A line that parses as JSON and has setupProgress goes to the callback;
                        // any other line, including the final result, is kept with its newline.
                        if (parsed != null && parsed.has("setupProgress"))
                            progress.accept(parsed.getJSONObject("setupProgress"));
                        else response.write(line.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Standard error is only size-checked; its content is never returned.
                if (error.size() > 65536) throw new IOException("远程错误输出过大");
                if (System.nanoTime() > deadline) throw new IOException("远程操作超时，请重新检测环境");
                // Polls every 20 ms, because available() does not block.
                Thread.sleep(20);
            }
            // The exit status is read only after the channel closed; any nonzero status becomes
            // the same generic error.
            if (channel.getExitStatus() != 0)
                throw new IOException("远程命令失败，请检查 Python 3 与 SSH exec 权限");
            // A final line without a newline, e.g. printf '{"ok":true}', is still in progressLine
            // and is appended here.
            progressLine.writeTo(response);
            // Raw-text mode, used by tmux(), whose output is not JSON.
            if (allowEmptyOutput) return new JSONObject().put("output", response.toString("UTF-8"));
            return new JSONObject(response.toString("UTF-8"));
        } catch (Exception exception) {
            // The mismatch is recorded during connect, so the trust reply replaces whatever error
            // the rejected handshake raised.
            if (unknown[0] == null) throw exception;
            return trustResult(profile.getString("id"), profile, unknown[0]);
        } finally {
            if (channel != null) channel.disconnect(); if (session != null) session.disconnect();
        }
    }

    JSONObject installPublicKey(JSONObject profile, String key) throws Exception {
        // Windows and WSL profiles run the Windows install script on a copy forced to remoteSystem
        // windows, leaving the caller's profile untouched. The result must report ok or
        // needsTrust, otherwise its error text is thrown.
        if (RemoteShell.windows(profile) || profile.optString("remoteSystem").equals("wsl")) {
            JSONObject result = executeProfile(new JSONObject(profile.toString()).put("remoteSystem", "windows"),
                RemoteShell.windowsKeyInstall(), new ByteArrayInputStream((key + "\n").getBytes(StandardCharsets.UTF_8)), 15000, false);
            if (!result.optBoolean("needsTrust") && !result.optBoolean("ok"))
                throw new IOException(result.optString("error", "Windows SSH 公钥安装失败"));
            return result;
        }
        // The key arrives on stdin, not in the command line. The umask and chmods give 700 on .ssh
        // and 600 on authorized_keys, and grep -Fqx matches whole lines literally so a key already
        // present is not added twice. The leading newline keeps the key off the end of a file that
        // lacks a trailing newline.
        return executeProfile(profile, "umask 077; IFS= read -r key || exit 1; mkdir -p \"$HOME/.ssh\" && "
            + "chmod 700 \"$HOME/.ssh\" && touch \"$HOME/.ssh/authorized_keys\" && "
            + "chmod 600 \"$HOME/.ssh/authorized_keys\" || exit 1; "
            + "if ! grep -Fqx -- \"$key\" \"$HOME/.ssh/authorized_keys\"; then "
            + "printf '\\n%s\\n' \"$key\" >> \"$HOME/.ssh/authorized_keys\" || exit 1; fi; printf '{\"ok\":true}'",
            new ByteArrayInputStream((key + "\n").getBytes(StandardCharsets.UTF_8)), 15000, false);
    }

    JSONObject tmux(String profileId, String action, String target) throws Exception {
        // Windows profiles report tmux as not installed without connecting.
        if (RemoteShell.windows(ServerProfiles.get(context, profileId)))
            return new JSONObject().put("ok", true).put("installed", false).put("sessions", new JSONArray());
        String command;
        // Lists sessions as four tab-separated fields; if tmux is missing it prints the marker,
        // and a tmux error such as no running server yields empty output.
        if (action.equals("list"))
            command = "if command -v tmux >/dev/null 2>&1; then tmux list-sessions "
                + "-F '#{session_id}\t#{session_windows}\t#{session_attached}\t#{session_name}' "
                + "2>/dev/null || :; else printf '__POCKET_NO_TMUX__'; fi";
        else if (action.equals("stop") && target.matches("\\$[0-9]+|[\\p{L}\\p{N}_-]{1,64}"))
            command = "tmux kill-session -t '" + (target.startsWith("$") ? target : "=" + target) + "'";
        else throw new IOException("tmux 操作无效");
        JSONObject result = executeStream(profileId, command, new ByteArrayInputStream(new byte[0]), 10000, true);
        if (result.optBoolean("needsTrust")) return result;
        String output = result.optString("output"); JSONArray sessions = new JSONArray();
        if (action.equals("list")) for (String line : output.split("\n")) {
            // Limit 4 keeps tabs inside the session name; lines that do not start with $N, such as
            // the marker, are skipped.
            String[] fields = line.split("\t", 4);
            if (fields.length == 4 && fields[0].matches("\\$[0-9]+"))
                sessions.put(new JSONObject().put("target", fields[0]).put("windows", Integer.parseInt(fields[1]))
                    .put("attached", Integer.parseInt(fields[2])).put("name", fields[3]));
        }
        // installed is false only when the output is exactly the marker.
        return new JSONObject().put("installed", !output.equals("__POCKET_NO_TMUX__"))
            .put("sessions", sessions).put("ok", true);
    }

    synchronized void trust(String profileId, String fingerprint) throws Exception {
        // The candidate is removed before checking, so a failed confirmation always needs a new
        // connection attempt. It is rejected after 120 s, or if the fingerprint differs or the
        // profile's host or port changed since.
        Candidate candidate = candidates.remove(profileId); JSONObject profile = ServerProfiles.get(context, profileId);
        if (candidate == null || System.currentTimeMillis() - candidate.time > 120000
            || !fingerprint.equals(candidate.fingerprint) || !candidate.host.equals(profile.getString("host"))
            || candidate.port != profile.optInt("port", 22)) throw new IOException("指纹确认已过期，请重新连接");
        ServerProfiles.update(context, profileId, "fingerprint", fingerprint);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Returns and clears the pending output; an unknown id reads as disconnected with no data.
     */
    String read(String shellId) {
        try { Shell shell = shells.get(shellId); return shell != null ? shell.read().toString() : "{\"state\":\"disconnected\",\"data\":\"\"}"; }
        catch (Exception exception) { return "{\"state\":\"disconnected\",\"data\":\"\"}"; }
    }

    /**
     * Returns up to the last 256K characters of the transcript and also clears pending output, so
     * a following read does not repeat it.
     */
    String snapshot(String shellId) {
        try { Shell shell = shells.get(shellId); return shell != null ? shell.snapshot().toString() : "{}"; }
        catch (Exception exception) { return "{}"; }
    }

    String list() {
        JSONArray value = new JSONArray();
        try { for (Shell shell : shells.values()) value.put(new JSONObject().put("id", shell.id)
            .put("profileId", shell.profileId).put("number", shell.number).put("name", shell.name)
            .put("sessionId", shell.sessionId).put("keepConnection", shell.keepConnection)
            .put("tmuxTarget", shell.tmuxTarget).put("state", shell.state)); }
        catch (Exception ignored) {}
        return value.toString();
    }

    /**
     * Measures a round trip by opening and closing a session channel on the existing connection,
     * with a 3 s limit and a floor of 1 ms.
     */
    JSONObject latency(String shellId) throws Exception {
        Shell shell = shells.get(shellId);
        if (shell == null || !shell.state.equals("connected")) throw new IOException("SSH 未连接");
        Channel channel = null;
        try {
            channel = shell.session.openChannel("session"); long started = System.nanoTime();
            channel.connect(3000); return new JSONObject().put("ms", Math.max(1, (System.nanoTime() - started) / 1_000_000));
        } finally { if (channel != null) channel.disconnect(); }
    }
    /**
     * Only 32-hex session ids are accepted; plain shells also gain the tmux target pocket-ui-<id>,
     * so reconnects re-attach that session.
     */
    void bindSession(String shellId, String sessionId) {
        Shell shell = shells.get(shellId);
        if (shell != null && sessionId.matches("[a-f0-9]{32}")) {
            shell.sessionId = sessionId;
            if (shell.cliCommand.isEmpty()) shell.tmuxTarget = "pocket-ui-" + sessionId;
        }
    }
    void bindTmux(String shellId, String target) {
        Shell shell = shells.get(shellId);
        if (shell != null && target.matches("[\\p{L}\\p{N}_-]{1,64}|\\$[0-9]+")) shell.tmuxTarget = target;
    }
    /**
     * Re-applying the current power mode makes the change take effect now, e.g. unkeeping a shell
     * while in the background suspends it at once.
     */
    void keepConnection(String shellId, boolean keep) throws IOException {
        Shell shell = shells.get(shellId);
        if (shell == null) throw new IOException("SSH 会话不存在");
        shell.keepConnection = keep;
        powerMode(lightBackground);
    }
    void powerMode(boolean active) {
        lightBackground = active;
        // 后台省电模式：未保留且有 tmux 目标的会话会释放连接；仍连接的会话按模式调整保活间隔。
        for (Shell shell : shells.values()) synchronized (shell) {
            if (shell.closed) continue;
            // Only shells that are in background mode, not kept, and have a tmux session to
            // re-attach are suspended; the rest keep their link.
            boolean shouldSuspend = active && !shell.keepConnection && !shell.tmuxTarget.isEmpty();
            if (shouldSuspend && !shell.suspended) {
                shell.suspended = true; shell.state = "suspended";
                // Disconnecting ends the receiver's read, after which it parks in awaitResume.
                if (shell.channel != null) shell.channel.disconnect();
                if (shell.session != null) shell.session.disconnect();
            } else if (!shouldSuspend && shell.suspended) {
                // Resuming only changes state; the receiver thread, woken by notifyAll below, does
                // the actual reconnect.
                shell.suspended = false; shell.state = "reconnecting";
            }
            if (shell.session != null && shell.session.isConnected())
                try { shell.session.setServerAliveInterval(active ? 60000 : 15000); shell.session.setServerAliveCountMax(active ? 3 : 12); }
                catch (Exception ignored) {}
            // Wakes a receiver waiting in awaitResume or in its backoff wait, so mode changes and
            // closes act without delay.
            shell.notifyAll();
        }
    }
    /**
     * Blocks while the shell is suspended; false means the shell was closed meanwhile and the
     * receiver should stop.
     */
    private boolean awaitResume(Shell shell) throws InterruptedException {
        synchronized (shell) { while (shell.suspended && !shell.closed) shell.wait(); return !shell.closed; }
    }
    boolean hasKeptConnections() {
        for (Shell shell : shells.values()) if (shell.keepConnection && !shell.closed) return true; return false;
    }
    void closeUnkept() {
        // Removing entries while iterating is allowed by ConcurrentHashMap.
        for (Shell shell : shells.values()) if (!shell.keepConnection) close(shell.id);
    }

    /**
     * Runs for the shell's whole life: it reads one connection until EOF or error, decides between
     * closing and reconnecting, then loops with the new reader.
     */
    private void receive(Shell shell, InputStreamReader reader) {
        while (!shell.closed) {
            // try-with-resources closes each connection's reader when its read ends, also after
            // read errors.
            try (InputStreamReader input = reader) {
                char[] buffer = new char[8192]; int count;
                while ((count = input.read(buffer)) != -1) shell.append(buffer, count);
            } catch (IOException ignored) {}
            // 后台时主动断开底层通道，终端缓冲仍保留；需要继续输出时再恢复连接。
            try { if (!awaitResume(shell)) return; } catch (InterruptedException exception) {
                Thread.currentThread().interrupt(); return;
            }
            if (shell.closed) return;
            // The server may send EOF before the exit status, so a live channel that is not yet
            // closed gets up to a second for the status to arrive.
            for (int wait = 0; wait < 20 && !shell.closed && shell.session != null && shell.session.isConnected()
                && shell.channel != null && !shell.channel.isClosed() && shell.channel.getExitStatus() < 0; wait++)
                try { Thread.sleep(50); } catch (InterruptedException exception) { Thread.currentThread().interrupt(); return; }
            // A missing session or a missing exit status counts as a lost link and triggers a
            // reconnect; a channel that ended with an exit status closes the terminal.
            if (shell.session == null || !shell.session.isConnected()
                || shell.channel == null || shell.channel.getExitStatus() < 0) {
                shell.state = "reconnecting";
                if (shell.channel != null) shell.channel.disconnect();
                if (shell.session != null) shell.session.disconnect();
            } else { shell.disconnect(); return; }
            reader = null;
            // At most 12 attempts, with a backoff of 1, 2, 4 … 64 s capped at 15 s (60 s in
            // background), e.g. attempt 3 waits min(15000, 8000) = 8 s and attempt 5 waits 15 s.
            for (int attempt = 0; !shell.closed && attempt < 12; attempt++) {
                Session session = null;
                try {
                    if (!awaitResume(shell)) return;
                    synchronized (shell) { if (!shell.closed) shell.wait(Math.min(lightBackground
                        ? 60000L : 15000L, 1000L << Math.min(attempt, 6))); }
                    if (!awaitResume(shell)) return;
                    if (shell.closed) return;
                    JSONObject profile = ServerProfiles.get(context, shell.profileId);
                    session = openTransport(profile, new Candidate[1]);
                    Channel channel = openChannel(session, shell); OutputStream output = channel.getOutputStream();
                    InputStreamReader nextReader = new InputStreamReader(
                        channel.getInputStream(), StandardCharsets.UTF_8);
                    channel.connect(15000);
                    synchronized (shell) {
                        // If the shell was suspended during the attempt, the new session is
                        // dropped and attempt-- keeps the suspension from using up an attempt.
                        if (shell.closed || shell.suspended) { session.disconnect(); if (shell.closed) return; attempt--; continue; }
                        shell.session = session; shell.channel = channel; shell.input = output; shell.error = "";
                        if (shell.cliCommand.isEmpty() && profile.optString("remoteSystem").equals("wsl")) {
                            output.write((RemoteShell.wslEntry(profile) + "\r\n").getBytes(StandardCharsets.UTF_8)); output.flush();
                        }
                        // 重连后重新挂载之前绑定的 tmux 会话。
                        if (!shell.tmuxTarget.isEmpty()) {
                            // The "=" prefix gives exact name matching on attach, while set-option
                            // uses the raw target.
                            String tmuxTarget = shell.tmuxTarget.startsWith("$") ? shell.tmuxTarget : "=" + shell.tmuxTarget;
                            output.write(("tmux set-option -t '" + shell.tmuxTarget
                                + "' mouse on && tmux attach-session -t '" + tmuxTarget + "'\n")
                                .getBytes(StandardCharsets.UTF_8));
                            output.flush();
                        }
                        String notice = "\r\n[SSH 已重新连接" + (!shell.cliCommand.isEmpty() ? " · 已恢复当前会话 CLI"
                            : shell.tmuxTarget.isEmpty() ? " · 新 shell，未重放命令" : " · 已恢复 tmux 终端") + "]\r\n";
                        // The notice goes into the buffers, so the user sees what was restored.
                        shell.append(notice.toCharArray(), notice.length()); shell.state = "connected";
                        // Breaking out with a new reader sends the outer loop back to reading from
                        // the new channel.
                        reader = nextReader; break;
                    }
                } catch (Exception ignored) {
                    // A failed attempt records the error for read() and the loop tries again.
                    if (session != null) session.disconnect(); shell.error = "SSH 重连失败，请检查网络与服务器资料";
                }
            }
            // After all attempts fail the shell is closed.
            if (reader == null) { shell.disconnect(); return; }
        }
    }

    void write(String shellId, String data) {
        // Input is silently dropped unless the shell is connected and the data is at most 65536
        // characters.
        Shell shell = shells.get(shellId); if (shell == null || !shell.state.equals("connected") || data.length() > 65536) return;
        // The single-thread executor keeps writes in order and off the caller's thread; a write
        // failure disconnects the session so the receiver notices and reconnects.
        try { shell.writer.execute(() -> {
            try { shell.input.write(data.getBytes(StandardCharsets.UTF_8)); shell.input.flush(); }
            catch (IOException exception) { shell.error = "SSH 写入失败"; if (shell.session != null) shell.session.disconnect(); }
        }); } catch (RejectedExecutionException ignored) {}
    }

    void resize(String shellId, int columns, int rows) {
        Shell shell = shells.get(shellId); if (shell == null || !shell.state.equals("connected")) return;
        // The size is stored even when the resize fails, so a reconnect opens the PTY at the
        // latest size.
        shell.columns = columns; shell.rows = rows;
        // Runs on the writer thread so a resize is ordered with pending keystrokes; rejection
        // means the shell was already closed.
        try { shell.writer.execute(() -> resizeChannel(shell.channel, columns, rows)); } catch (RejectedExecutionException ignored) {}
    }

    void close(String shellId) {
        // Removing first frees the slot before the slower disconnect runs.
        Shell shell = shells.remove(shellId); if (shell != null) shell.disconnect();
    }

    void closeProfile(String profileId) {
        for (Shell shell : shells.values()) if (shell.profileId.equals(profileId)) close(shell.id);
    }

    void closeAll() { for (String id : shells.keySet()) close(id); }

    private static final class Candidate {
        /**
         * time is stamped at creation and drives trust()'s two-minute expiry.
         */
        final String host, fingerprint; final int port; final long time = System.currentTimeMillis();
        Candidate(String host, int port, String fingerprint) {
            this.host = host; this.port = port; this.fingerprint = fingerprint;
        }
    }

    private static final class Shell {
        /**
         * output holds text not yet fetched by read(); transcript keeps the last 256K characters
         * for snapshot().
         */
        final String id = UUID.randomUUID().toString(); final String profileId; final StringBuilder output = new StringBuilder();
        final StringBuilder transcript = new StringBuilder(); volatile String sessionId = ""; volatile String tmuxTarget = "";
        volatile String cliCommand = ""; volatile int columns = 80; volatile int rows = 24;
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        /**
         * channel and input are replaced by the receiver during reconnect while it holds the shell
         * lock.
         */
        volatile Session session; Channel channel; OutputStream input; volatile String state = "connecting";
        String name; int number; volatile boolean keepConnection; volatile boolean suspended; volatile boolean closed; volatile String error = "";
        final Object fileLock = new Object();
        /**
         * SFTP channel reused by files(), and the session it was opened on, so a reconnect can be
         * detected; both are guarded by fileLock.
         */
        ChannelSftp fileChannel; Session fileSession;
        Shell(String profileId) { this.profileId = profileId; }
        /**
         * When pending output would exceed 256K characters it is cleared and replaced by a notice,
         * e.g. 250K pending plus an 8K chunk; the transcript is instead trimmed from the front to
         * its last 262144 characters.
         */
        synchronized void append(char[] characters, int count) {
            if (output.length() + count > 256 * 1024) {
                output.setLength(0); output.append("\r\n[输出缓冲已满，较早输出已丢弃]\r\n");
            }
            output.append(characters, 0, count); transcript.append(characters, 0, count);
            if (transcript.length() > 256 * 1024) transcript.delete(0, transcript.length() - 256 * 1024);
        }
        synchronized JSONObject read() throws Exception {
            JSONObject value = new JSONObject().put("data", output.toString()).put("state", state).put("error", error);
            output.setLength(0); return value;
        }
        synchronized JSONObject snapshot() throws Exception {
            JSONObject value = new JSONObject().put("data", transcript.toString()).put("state", state);
            output.setLength(0); return value;
        }
        synchronized void disconnect() {
            // closed is set and waiters are woken first, so a receiver parked in awaitResume or a
            // backoff wait exits instead of reconnecting.
            closed = true; notifyAll(); state = "disconnected"; writer.shutdownNow();
            if (channel != null) channel.disconnect(); if (session != null) session.disconnect();
        }
    }
}
