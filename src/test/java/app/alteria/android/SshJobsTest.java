/*
 * Drives the SSH features of the page bridge end to end against SshHost servers on 127.0.0.1. It
 * covers host-key trust and terminal sessions, limits and reconnects, keepalives, exited sessions,
 * SFTP file actions, tmux, key management, port forwards with their service, diagnosis, and agent
 * profiles tunnelled over SSH. Each test opens a Page, saves a profile on the shared host (mostly
 * already trusted), calls bridge methods through page.call, and checks replies with ok or by their
 * exact error text. Tests that need a changed PATH start their own host in try-with-resources.
 * Asynchronous results are awaited with Page.idleUntil instead of fixed sleeps.
 */
package app.alteria.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static app.alteria.android.Page.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Terminals, SFTP, tmux, keys, forwards and SSH diagnosis, against an SSH host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class SshJobsTest {
    /**
     * Started once for the class and shared, so files a test writes under its home remain for
     * later tests.
     */
    private static SshHost host;

    @BeforeClass public static void start() throws Exception { host = new SshHost(); }

    @AfterClass public static void stop() throws Exception { host.close(); }

    /** Reads the terminal until its output holds text. */
    private static String readUntil(Page page, String session, String text) {
        // Replies are appended to one buffer, so text split across several sshRead replies is
        // still found.
        StringBuilder seen = new StringBuilder();
        Page.idleUntil(() -> {
            try { seen.append(new JSONObject(page.bridge.sshRead(session)).getString("data")); }
            catch (Exception e) { throw new AssertionError(e); }
            return seen.indexOf(text) >= 0;
        });
        return seen.toString();
    }

    private static String connect(Page page, String profile) throws Exception {
        // Opens a 100-column by 30-row terminal; this works only on a trusted profile, whose reply
        // carries the session id.
        return ok(page.call(id -> page.bridge.sshConnect(id, profile, 100, 30))).getString("id");
    }

    @Test public void trustConnectTalkAndClose() throws Exception {
        Page page = Page.open();
        String profile = host.profile(page.activity, "终端主机");
        // On an untrusted profile the connect returns needsTrust and the server's fingerprint
        // instead of a session.
        JSONObject challenge = ok(page.call(id -> page.bridge.sshConnect(id, profile, 100, 30)));
        assertTrue(challenge.getBoolean("needsTrust"));
        String fingerprint = challenge.getString("fingerprint");
        // 43 base64 characters with no padding encode the 32 bytes of a SHA-256 digest.
        assertTrue(fingerprint.matches("SHA256:[A-Za-z0-9+/]{43}"));
        // After a mismatched fingerprint the test connects again before it trusts the one offered.
        assertEquals("指纹确认已过期，请重新连接", page.call(id -> page.bridge.sshTrust(id, profile, "SHA256:other")).error);
        ok(page.call(id -> page.bridge.sshConnect(id, profile, 100, 30)));
        // Trusting the offered fingerprint answers with an empty object, and later connects open
        // sessions directly.
        assertEquals("{}", page.call(id -> page.bridge.sshTrust(id, profile, fingerprint)).value);

        String session = connect(page, profile);
        // The shell evaluates $((6*7)), so seeing pocket-42 shows the command ran remotely, not
        // just an echo of the typed input.
        page.bridge.sshInput(session, "echo pocket-$((6*7))\n");
        readUntil(page, session, "pocket-42");
        page.bridge.sshResize(session, 120, 40);
        // Output written before the resize is still in the snapshot afterwards.
        assertTrue(new JSONObject(page.bridge.sshSnapshot(session)).getString("data").contains("pocket-42"));
        assertTrue(ok(page.call(id -> page.bridge.sshLatency(id, session))).getLong("ms") >= 1);
        // Binding a 32-hex-digit id makes the tmux target pocket-ui- followed by that id;
        // sshBindTmux then replaces it with a plain session name.
        page.bridge.sshBindSession(session, "0123456789abcdef0123456789abcdef");
        JSONObject listed = new JSONArray(page.bridge.sshSessions()).getJSONObject(0);
        assertEquals("pocket-ui-0123456789abcdef0123456789abcdef", listed.getString("tmuxTarget"));
        page.bridge.sshBindTmux(session, "work");
        assertEquals("work", new JSONArray(page.bridge.sshSessions()).getJSONObject(0).getString("tmuxTarget"));

        // Closing removes the session from the list, yet sshRead on its id still answers, with the
        // state disconnected.
        page.bridge.sshClose(session);
        assertEquals(0, new JSONArray(page.bridge.sshSessions()).length());
        assertEquals("disconnected", new JSONObject(page.bridge.sshRead(session)).getString("state"));
    }

    @Test public void refusalsAuthenticationAndReconnect() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "主机");
        // A shell launch whose session_id and thread_id are just x and y is refused as an invalid
        // CLI identity.
        assertEquals("CLI 会话身份无效", page.call(id -> page.bridge.sshConnectCli(id, profile, 80, 24,
                "{\"kind\":\"shell\",\"session_id\":\"x\",\"thread_id\":\"y\"}")).error);
        String[] sessions = new String[4];
        // Four open terminals are the limit, so the fifth connect is refused. Three are then
        // closed, and sessions[0] is kept for the reconnect check.
        for (int i = 0; i < 4; i++) sessions[i] = connect(page, profile);
        assertEquals("最多同时打开 4 个终端，请先关闭一个", page.call(id -> page.bridge.sshConnect(id, profile, 80, 24)).error);
        for (int i = 1; i < 4; i++) page.bridge.sshClose(sessions[i]);

        // With the wrong password, connect fails with the authentication message; the password is
        // put back so the later reconnect can log in.
        ServerProfiles.update(page.activity, profile, "password", "wrong");
        assertEquals("SSH 认证失败，请检查用户名、密码或私钥", page.call(id -> page.bridge.sshConnect(id, profile, 80, 24)).error);
        ServerProfiles.update(page.activity, profile, "password", SshHost.PASSWORD);

        // Dropping every server session makes the open terminal reconnect by itself and write a
        // reconnect notice into its output. The $((2+3)) echo proves the new shell takes input.
        host.dropConnections();
        readUntil(page, sessions[0], "[SSH 已重新连接");
        page.bridge.sshInput(sessions[0], "echo again-$((2+3))\n");
        readUntil(page, sessions[0], "again-5");
        page.bridge.sshClose(sessions[0]);
    }

    @Test public void idleTerminalsSendKeepalives() throws Exception {
        Page page = Page.open();
        String session = connect(page, host.trustedProfile(page.activity, "空闲"));
        // The count is read before waiting, because the shared host's counter also holds requests
        // from earlier tests.
        int before = host.keepalives.get();
        Page.idleUntil(() -> host.keepalives.get() > before);
        page.bridge.sshClose(session);
    }

    @Test public void exitedTerminalsCloseInsteadOfReconnecting() throws Exception {
        // A fake powershell.exe is put at the front of PATH; each run appends a line to cli-runs
        // under HOME, prints, and exits.
        File bin = Files.createTempDirectory("cli-bin").toFile(), cli = new File(bin, "powershell.exe");
        Files.writeString(cli.toPath(), "#!/bin/sh\necho ran >> \"$HOME/cli-runs\"\necho cli-done\n");
        assertTrue(cli.setExecutable(true));
        try (SshHost cliHost = new SshHost(bin + ":" + System.getenv("PATH"))) {
            Page page = Page.open();
            String profile = cliHost.trustedProfile(page.activity, "退出");
            String launch = new JSONObject().put("kind", "windows-cli").put("session_id", "0123456789abcdef0123456789abcdef")
                    .put("thread_id", "01234567-89ab-cdef-0123-456789abcdef").put("python", "C:/py/python.exe")
                    .put("launcher", "C:/app/session_cli.py").put("data", "C:/data").toString();
            // Even rounds open a shell that is told to exit, and odd rounds launch the windows-cli
            // session. Both kinds must end disconnected instead of staying connected through a
            // reconnect.
            for (int round = 0; round < 8; round++) {
                boolean shell = round % 2 == 0;
                String session = shell ? connect(page, profile)
                        : ok(page.call(id -> page.bridge.sshConnectCli(id, profile, 80, 24, launch))).getString("id");
                if (shell) page.bridge.sshInput(session, "echo bye\nexit\n");
                String[] state = {"connected"};
                Page.idleUntil(() -> {
                    try { state[0] = new JSONObject(page.bridge.sshRead(session)).getString("state"); }
                    catch (Exception e) { throw new AssertionError(e); }
                    return !state[0].equals("connected");
                });
                assertEquals("disconnected", state[0]);
                page.bridge.sshClose(session);
            }
            // Four CLI rounds give four lines, so no exited CLI session was launched a second time
            // by a reconnect.
            assertEquals(4, Files.readAllLines(new File(cliHost.home, "cli-runs").toPath()).size());
        }
    }

    @Test public void keptConnectionsRunTheTerminalService() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "保活");
        String session = connect(page, profile);
        // Keeping the connection starts TerminalService and flags the session with keepConnection;
        // turning it off stops the service.
        assertEquals("{}", page.call(id -> page.bridge.sshKeepConnection(id, session, true)).value);
        assertEquals(TerminalService.class.getName(), shadowOf(page.activity).getNextStartedService().getComponent().getClassName());
        assertTrue(new JSONArray(page.bridge.sshSessions()).getJSONObject(0).getBoolean("keepConnection"));
        assertEquals("{}", page.call(id -> page.bridge.sshKeepConnection(id, session, false)).value);
        assertEquals(TerminalService.class.getName(), shadowOf(page.activity).getNextStoppedService().getComponent().getClassName());
        // An unknown session id fails with the keep-connection error instead of starting the
        // service.
        assertEquals("无法启用后台保活，请检查系统限制", page.call(id -> page.bridge.sshKeepConnection(id, "gone", true)).error);
        page.bridge.sshClose(session);
    }

    @Test public void remoteFilesOverSftp() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "文件");
        // SFTP actions need an open terminal for the profile, so they fail before connect.
        assertEquals("请先连接该主机的 SSH 终端", page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"list\",\"path\":\"/\"}")).error);
        String session = connect(page, profile);
        // Written straight into the host home, which the SFTP file system maps to /.
        Files.writeString(new File(host.home, "notes.txt").toPath(), "第一行\n");
        JSONObject list = ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"list\",\"path\":\"/\"}")));
        assertTrue(list.getJSONArray("entries").toString().contains("\"notes.txt\""));
        assertEquals("第一行\n", ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"read\",\"path\":\"/notes.txt\"}"))).getString("text"));
        ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"mkdir\",\"path\":\"/docs\"}")));
        // Copy and then rename; the result is checked on disk rather than through the bridge.
        ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"copy\",\"path\":\"/notes.txt\",\"target\":\"/docs/copy.txt\"}")));
        ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"rename\",\"path\":\"/docs/copy.txt\",\"target\":\"/docs/moved.txt\"}")));
        assertEquals("第一行\n", Files.readString(new File(host.home, "docs/moved.txt").toPath()));
        // Copying onto an existing name is refused instead of overwriting it.
        assertEquals("目标已存在，请换一个名称", page.call(id -> page.bridge.sshFiles(id, profile,
                "{\"action\":\"copy\",\"path\":\"/notes.txt\",\"target\":\"/docs/moved.txt\"}")).error);
        // A recursive delete removes the folder and its contents, while deleting / is refused.
        ok(page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"delete\",\"path\":\"/docs\",\"recursive\":true}")));
        assertFalse(new File(host.home, "docs").exists());
        assertEquals("不允许删除文件系统根目录", page.call(id -> page.bridge.sshFiles(id, profile, "{\"action\":\"delete\",\"path\":\"/\"}")).error);
        page.bridge.sshClose(session);
    }

    @Test public void remoteTmuxListAndStop() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "tmux");
        // The tmux session is started directly on this machine with TMUX_TMPDIR set to the host
        // home, the same socket folder the SSH prefix exports, so the remote list finds it.
        ProcessBuilder tmux = new ProcessBuilder("tmux", "new-session", "-d", "-s", "work", "sleep 60");
        tmux.environment().put("TMUX_TMPDIR", host.home.getPath());
        assertEquals(0, tmux.start().waitFor());
        JSONObject listed = ok(page.call(id -> page.bridge.sshTmux(id, profile, "list", "")));
        assertTrue(listed.getBoolean("installed"));
        assertEquals("work", listed.getJSONArray("sessions").getJSONObject(0).getString("name"));
        assertTrue(ok(page.call(id -> page.bridge.sshTmux(id, profile, "stop", "work"))).getBoolean("ok"));
        assertEquals(0, ok(page.call(id -> page.bridge.sshTmux(id, profile, "list", ""))).getJSONArray("sessions").length());
        // A name containing ; is rejected as an invalid tmux action.
        assertEquals("tmux 操作无效", page.call(id -> page.bridge.sshTmux(id, profile, "stop", "a;b")).error);
        // With PATH set to /nonexistent the shell finds no tmux, and list reports installed as
        // false instead of failing.
        try (SshHost bare = new SshHost("/nonexistent")) {
            String other = bare.trustedProfile(page.activity, "无 tmux");
            assertFalse(ok(page.call(id -> page.bridge.sshTmux(id, other, "list", ""))).getBoolean("installed"));
        }
    }

    private static String privateKey() throws Exception {
        // A fresh 2048-bit RSA key made with JSch; its private key text is what the import actions
        // receive.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pair.writePrivateKey(out);
        return out.toString("UTF-8");
    }

    @Test public void keysGenerateImportInstallAndUse() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "密钥");
        // generate replies with createdId and the key list; neither this reply nor the install
        // reply may contain private key text.
        JSONObject generated = ok(page.call(id -> page.bridge.sshKeys(id, "generate", "{\"name\":\"手机\"}")));
        String key = generated.getString("createdId");
        assertFalse(generated.toString().contains("PRIVATE KEY"));
        // The generated key is at index 0, and its public key is in OpenSSH form starting with
        // ssh-rsa.
        assertTrue(generated.getJSONArray("keys").getJSONObject(0).getString("publicKey").startsWith("ssh-rsa "));
        String text = privateKey();
        String importing = new JSONObject().put("name", "旧电脑").put("privateKey", text).toString();
        JSONObject imported = ok(page.call(id -> page.bridge.sshKeys(id, "import", importing)));
        assertEquals(2, imported.getJSONArray("keys").length());
        assertEquals("新名字", ok(page.call(id -> page.bridge.sshKeys(id, "rename", "{\"id\":\"" + key + "\",\"name\":\"新名字\"}")))
                .getJSONArray("keys").getJSONObject(0).getString("name"));

        // The document picker hands over a key file.
        ContentValues values = new ContentValues();
        // A key file is placed in the Downloads media store so the picker result can point at its
        // Uri.
        values.put(MediaStore.Downloads.DISPLAY_NAME, "id_rsa");
        Uri file = page.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(file)) { out.write(privateKey().getBytes(StandardCharsets.UTF_8)); }
        // sshKeyImport opens a picker activity. The test answers it with the file Uri, and the
        // reply arrives later under the id picked, bringing the list to three keys.
        page.bridge.sshKeyImport("picked", "文件密钥", "");
        Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        Page.idleUntil(() -> Page.reply("picked") != null);
        assertEquals(3, ok(Page.reply("picked")).getJSONArray("keys").length());

        // install logs in with the password, appends the generated public key to authorized_keys,
        // and switches the profile to key auth with that keyId.
        String install = new JSONObject().put("id", key).put("profileId", profile).put("password", SshHost.PASSWORD).toString();
        JSONObject installed = ok(page.call(id -> page.bridge.sshKeys(id, "install", install)));
        assertTrue(Files.readString(new File(host.home, ".ssh/authorized_keys").toPath()).contains(
                generated.getJSONArray("keys").getJSONObject(0).getString("publicKey")));
        assertFalse(installed.toString().contains("PRIVATE KEY"));
        JSONObject keyed = ServerProfiles.get(page.activity, profile);
        assertEquals("key", keyed.getString("auth"));
        assertEquals(key, keyed.getString("keyId"));
        // A connect now succeeds with key login, since only that public key is in authorized_keys.
        page.bridge.sshClose(connect(page, profile));
        // A key still named by a profile cannot be deleted.
        assertEquals("密钥仍被服务器使用，请先更换该服务器的认证方式",
                page.call(id -> page.bridge.sshKeys(id, "delete", "{\"id\":\"" + key + "\"}")).error);
        String other = imported.getString("createdId");
        String use = new JSONObject().put("id", other).put("profileId", profile).toString();
        // Switching the profile to the imported key returns an error; that key's public half was
        // never added to authorized_keys.
        assertNotNull(page.call(id -> page.bridge.sshKeys(id, "use", use)).error);
        // The unused imported key can be deleted, leaving the generated and picked keys.
        assertEquals(2, ok(page.call(id -> page.bridge.sshKeys(id, "delete", "{\"id\":\"" + other + "\"}"))).getJSONArray("keys").length());
    }

    @Test public void portForwardsReachAServiceOnTheHost() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "转发");
        // A service on a free loopback port writes pong to each client and then closes the
        // connection.
        try (ServerSocket service = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread echo = new Thread(() -> {
                try { while (true) try (Socket client = service.accept()) { client.getOutputStream().write("pong".getBytes()); } }
                catch (Exception ignored) {}
            });
            echo.setDaemon(true);
            echo.start();
            // A remotePort that is not an integer is rejected at save.
            assertEquals("端口需为整数", page.call(id -> page.bridge.portForward(id, profile, "save",
                    "{\"name\":\"x\",\"remotePort\":\"80a\"}")).error);
            // localPort 0 lets the forward bind any free local port, which list later reports as
            // boundPort.
            String rule0 = new JSONObject().put("name", "服务").put("remotePort", service.getLocalPort()).put("localPort", 0).toString();
            JSONObject saved = ok(page.call(id -> page.bridge.portForward(id, profile, "save", rule0)));
            String rule = saved.getJSONArray("rules").getJSONObject(0).getString("id");
            ok(page.call(id -> page.bridge.portForward(id, profile, "start", "{\"id\":\"" + rule + "\"}")));
            // start asks for PortForwardService. Robolectric only records that request, so the
            // test builds and starts the service from the recorded intent.
            Intent started = shadowOf(page.activity).getNextStartedService();
            assertEquals(PortForwardService.class.getName(), started.getComponent().getClassName());
            org.robolectric.android.controller.ServiceController<PortForwardService> keeper =
                    org.robolectric.Robolectric.buildService(PortForwardService.class, started).create().startCommand(0, 1);
            Page.idleUntil(() -> true);
            assertFalse(shadowOf(keeper.get()).isStoppedBySelf());
            // Notification id 8 is posted while the service keeps the forward running.
            assertNotNull(shadowOf(page.activity.getSystemService(android.app.NotificationManager.class)).getNotification(8));
            Page.idleUntil(() -> {
                try { return ok(page.call(id -> page.bridge.portForward(id, profile, "list", "{}")))
                        .getJSONArray("rules").getJSONObject(0).getString("state").equals("listening"); }
                catch (Exception e) { throw new AssertionError(e); }
            });
            int local = ok(page.call(id -> page.bridge.portForward(id, profile, "list", "{}"))).getJSONArray("rules").getJSONObject(0).getInt("boundPort");
            // Connecting to the bound port reaches the service through the SSH tunnel;
            // readAllBytes gets pong and then end of stream.
            try (Socket client = new Socket("127.0.0.1", local); InputStream in = client.getInputStream()) {
                assertEquals("pong", new String(in.readAllBytes()));
            }
            assertTrue(ok(page.call(id -> page.bridge.portForward(id, profile, "test", "{\"id\":\"" + rule + "\"}")))
                    .getJSONObject("test").getBoolean("ok"));
            String rule1 = new JSONObject().put("name", "临时").put("remotePort", service.getLocalPort()).put("localPort", 0).toString();
            // A temporary rule carries expiresAt, and promote removes it, making the rule
            // permanent.
            JSONObject temporary = ok(page.call(id -> page.bridge.portForward(id, profile, "temporary", rule1)));
            String created = temporary.getString("createdId");
            assertTrue(temporary.getJSONArray("rules").getJSONObject(1).has("expiresAt"));
            assertFalse(ok(page.call(id -> page.bridge.portForward(id, profile, "promote", "{\"id\":\"" + created + "\"}")))
                    .getJSONArray("rules").getJSONObject(1).has("expiresAt"));
            // stop keeps the rule but disables it, and delete then removes it, leaving only the
            // promoted rule.
            assertFalse(ok(page.call(id -> page.bridge.portForward(id, profile, "stop", "{\"id\":\"" + rule + "\"}")))
                    .getJSONArray("rules").getJSONObject(0).getBoolean("enabled"));
            assertEquals(1, ok(page.call(id -> page.bridge.portForward(id, profile, "delete", "{\"id\":\"" + rule + "\"}")))
                    .getJSONArray("rules").length());
            assertEquals("转发规则不存在", page.call(id -> page.bridge.portForward(id, profile, "start", "{\"id\":\"" + rule + "\"}")).error);
            // With nothing enabled the service stops itself at its next check.
            ok(page.call(id -> page.bridge.portForward(id, profile, "stop", "{\"id\":\"" + created + "\"}")));
            // Advancing the main looper by 3 seconds lets the service's periodic check run and
            // stop the service.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            assertTrue(shadowOf(keeper.get()).isStoppedBySelf());
        }
    }

    @Test public void diagnoseAndProbeTheSshHost() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "诊断");
        // For ssh-address the check at index 1 passes against the live host.
        JSONArray address = ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "ssh-address"))).getJSONArray("checks");
        assertEquals("passed", address.getJSONObject(1).getString("state"));
        assertEquals("passed", ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "ssh-auth")))
                .getJSONArray("checks").getJSONObject(0).getString("state"));
        // With a wrong password the first ssh-auth check reports the ssh-auth code; with the
        // fingerprint cleared it reports host-key instead.
        ServerProfiles.update(page.activity, profile, "password", "wrong");
        assertEquals("ssh-auth", ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "ssh-auth")))
                .getJSONArray("checks").getJSONObject(0).getString("code"));
        ServerProfiles.update(page.activity, profile, "fingerprint", "");
        assertEquals("host-key", ok(page.call(id -> page.bridge.serverDiagnose(id, profile, "ssh-auth")))
                .getJSONArray("checks").getJSONObject(0).getString("code"));
        // probe reports the SSH side as reachable.
        assertEquals("reachable", ok(page.call(id -> page.bridge.serverProbe(id, profile))).getString("ssh"));
    }

    @Test public void agentProfilesReachTheConnectorThroughTheTunnel() throws Exception {
        // A connector that requires agent-token, reached by the profile through the SSH tunnel.
        try (Connector agent = Connector.plain("agent-token")) {
            Page page = Page.open();
            String profile = host.trustedProfile(page.activity, "隧道");
            ServerProfiles.connectAgent(page.activity, profile, Integer.toString(agent.port), "agent-token", agent.root.getPath());
            ServerProfiles.activate(page.activity, profile);
            assertEquals("ssh://" + profile, new JSONObject(page.bridge.settings()).getString("server"));
            assertEquals("demo", new JSONArray(page.call(id -> page.bridge.request(id, "GET", "/projects", "")).value)
                    .getJSONObject(0).getString("name"));
            // The project id is read from the connector directly, not through the tunnel.
            String project = new JSONArray(agent.call("GET", "/projects", null, "agent-token")).getJSONObject(0).getString("id");
            // Download through the tunnel.
            assertEquals("{\"shared\":true}", page.call(id -> page.bridge.shareProjectFiles(id, profile, project, "[\"src/hello.txt\"]")).value);
            // Upload through the tunnel.
            String session = new JSONObject(agent.call("POST", "/sessions", "{}", "agent-token")).getString("id");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, "tunnel.txt");
            Uri file = page.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = page.activity.getContentResolver().openOutputStream(file)) { out.write("穿过隧道".getBytes(StandardCharsets.UTF_8)); }
            // pick uploads the chosen file into the session; the reply path is where the connector
            // stored it, read back from disk.
            page.bridge.pick("up", session, "file");
            Page.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
            shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(file));
            Page.idleUntil(() -> Page.reply("up") != null);
            assertEquals("穿过隧道", Files.readString(new File(ok(Page.reply("up")).getString("path")).toPath()));
            // A dead tunnel is replaced once for a request that is safe to send again.
            host.dropConnections();
            // After every SSH session is dropped, the GET still returns the project list.
            assertEquals("demo", new JSONArray(page.call(id -> page.bridge.request(id, "GET", "/projects", "")).value)
                    .getJSONObject(0).getString("name"));
        }
    }
}
