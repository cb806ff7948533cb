/*
 * Exercises the SSH-side rules against one SshHost that is started before all tests and closed
 * after them. RemoteShell's quoting, wrapping and launch checks are tested as plain functions; for
 * PowerShell output, decoded reads the last token as Base64 of UTF-16LE text. The SFTP test
 * connects through the page bridge, seeds files under host.home, and drives SshTerminal.files. The
 * forward test drives PortForwards.run, first with a hand-set clock and then with the default
 * constructor, and polls rule state through the state helper.
 */
package app.alteria.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** The rules the SSH jobs rest on: remote command quoting, SFTP escaping and limits, forward rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class SshRulesTest {
    /**
     * Shared by every test in the class, so the server starts only once per class run.
     */
    private static SshHost host;

    @BeforeClass public static void start() throws Exception { host = new SshHost(); }

    @AfterClass public static void stop() throws Exception { host.close(); }

    /**
     * Takes everything after the last space as the encoded payload. If there is no space,
     * lastIndexOf gives -1 and the whole string is decoded. UTF-16LE is the encoding PowerShell
     * expects for an encoded command.
     */
    private static String decoded(String powershell) {
        String encoded = powershell.substring(powershell.lastIndexOf(' ') + 1);
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_16LE);
    }

    @Test public void remoteCommandsAreQuotedAndWrapped() throws Exception {
        // Inside single quotes, a single quote is doubled, so it's becomes 'it''s'. The argument
        // form uses double quotes and doubles a backslash only before a quote or before the
        // closing quote: a\"b gets both escaped, and a trailing backslash is doubled, but c:\dir\x
        // keeps its single backslashes.
        assertEquals("'it''s'", RemoteShell.quote("it's"));
        assertEquals("\"a\\\\\\\"b\"", RemoteShell.argument("a\\\"b"));
        assertEquals("\"a\\\\\"", RemoteShell.argument("a\\"));
        assertEquals("\"c:\\dir\\x\"", RemoteShell.argument("c:\\dir\\x"));
        // With no remoteSystem, or with windows, the command passes through unchanged, whereas wsl
        // turns it into an encoded command.
        assertEquals("ls", RemoteShell.wrap(new JSONObject(), "ls"));
        assertEquals("ls", RemoteShell.wrap(new JSONObject().put("remoteSystem", "windows"), "ls"));
        // The WSL wrapper names the distribution and runs sh -lc on an inner script, which is
        // itself Base64 of UTF-8. That script begins with set +f and unset IFS, which restore
        // default globbing and field splitting before the user's command runs.
        String wsl = decoded(RemoteShell.wrap(new JSONObject().put("remoteSystem", "wsl").put("wslDistribution", "Debian"), "echo 'hi'"));
        assertTrue(wsl, wsl.contains("--distribution Debian --exec sh -lc"));
        String inner = Base64.getEncoder().encodeToString("set +f; unset IFS; echo 'hi'".getBytes(StandardCharsets.UTF_8));
        assertTrue(wsl.contains(inner));

        // A launch record that passes: a 32-character lowercase hex session id, a dashed thread id
        // and absolute paths. Each case below changes one field — a different launcher script, a
        // .. segment in the data path, or a short uppercase session id — and expects
        // IllegalArgumentException with its own message.
        JSONObject launch = new JSONObject().put("kind", "windows-cli").put("session_id", "0123456789abcdef0123456789abcdef")
                .put("thread_id", "01234567-89ab-cdef-0123-456789abcdef").put("python", "C:\\Python\\python.exe")
                .put("launcher", "C:/pocket/session_cli.py").put("data", "C:/Users/me/data");
        String cli = decoded(RemoteShell.sessionCli(launch));
        // The backslashes in the interpreter path come out as forward slashes, and each path is
        // single-quoted after the & call operator.
        assertTrue(cli, cli.startsWith("& 'C:/Python/python.exe' 'C:/pocket/session_cli.py' --data 'C:/Users/me/data'"));
        try { RemoteShell.sessionCli(new JSONObject(launch.toString()).put("launcher", "C:/pocket/other.py")); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("CLI 启动程序无效", expected.getMessage()); }
        try { RemoteShell.sessionCli(new JSONObject(launch.toString()).put("data", "C:/a/../b")); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("CLI 路径无效", expected.getMessage()); }
        try { RemoteShell.sessionCli(new JSONObject(launch.toString()).put("session_id", "ABC")); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("CLI 会话身份无效", expected.getMessage()); }
    }

    @Test public void sftpTakesGlobCharactersLiterallyAndKeepsItsLimits() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "规则");
        assertNotNull(page.call(id -> page.bridge.sshConnect(id, profile, 80, 24)).value);
        Files.writeString(new File(host.home, "a*b.txt").toPath(), "星号");
        Files.writeString(new File(host.home, "ab.txt").toPath(), "普通");
        // One byte over 1 MiB, which is just past the preview size limit; bin.dat holds a NUL byte
        // so it counts as binary.
        Files.write(new File(host.home, "big.txt").toPath(), new byte[1024 * 1024 + 1]);
        Files.write(new File(host.home, "bin.dat").toPath(), new byte[] {'a', 0, 'b'});
        new File(host.home, "full/inner").mkdirs();
        SshTerminal terminal = SshTerminal.shared(page.activity);
        // Reading /a*b.txt must return the starred file's text. Deleting it must leave ab.txt,
        // which a glob a*b.txt would also match, because * can match nothing.
        assertEquals("星号", terminal.files(profile, new JSONObject().put("action", "read").put("path", "/a*b.txt")).getString("text"));
        terminal.files(profile, new JSONObject().put("action", "delete").put("path", "/a*b.txt"));
        assertTrue(new File(host.home, "ab.txt").exists());
        assertFalse(new File(host.home, "a*b.txt").exists());
        // A copied link keeps its text, glob characters included.
        new File(host.home, "links").mkdirs();
        Files.createSymbolicLink(new File(host.home, "links/a").toPath(), Paths.get("a*b"));
        terminal.files(profile, new JSONObject().put("action", "copy").put("path", "/links").put("target", "/copied"));
        assertEquals("a*b", Files.readSymbolicLink(new File(host.home, "copied/a").toPath()).toString());
        // Each row gives the action, the path, and the exact message the refusal must carry.
        String[][] refused = {
                {"read", "/big.txt", "文本预览最多 1 MiB"},
                {"read", "/bin.dat", "此文件不支持文本预览"},
                {"read", "", "路径无效"},
                {"chmod", "/ab.txt", "不支持的文件操作"}};
        // Every refusal arrives as an IOException whose message is the user-facing text.
        for (String[] call : refused) {
            try { terminal.files(profile, new JSONObject().put("action", call[0]).put("path", call[1])); fail(call[0]); }
            catch (IOException expected) { assertEquals(call[2], expected.getMessage()); }
        }
        // Without recursive, only an empty directory goes.
        try { terminal.files(profile, new JSONObject().put("action", "delete").put("path", "/full")); fail(); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith("文件操作失败")); }
        // The refused delete leaves the whole tree in place.
        assertTrue(new File(host.home, "full/inner").exists());
        // Closes the shared terminal's connections at the end of the test.
        terminal.closeAll();
    }

    @Test public void forwardRulesAreValidatedExpireAndBlockOnBadCredentials() throws Exception {
        Page page = Page.open();
        Context context = page.activity;
        String profile = host.trustedProfile(context, "转发规则");
        // The clock starts at 1,000,000 ms and is only moved by hand, so expiry is tested without
        // waiting.
        AtomicLong now = new AtomicLong(1_000_000);
        PortForwards forwards = new PortForwards(context, now::get);
        // Rows pair a rule with the message save must raise: an empty name, a URL in place of a
        // host, port 0, local port 70000 (above 65535), and a local port given as an empty string,
        // which fails integer parsing before any range check.
        String[][] invalid = {
                {"{\"name\":\"\",\"remotePort\":80}", "请填写名称（最多 80 字）"},
                {"{\"name\":\"a\",\"remoteHost\":\"http://x\",\"remotePort\":80}", "目标地址需为主机名或 IP，不含协议和路径"},
                {"{\"name\":\"a\",\"remotePort\":0}", "目标端口需为 1–65535，本地端口留空或为 1–65535"},
                {"{\"name\":\"a\",\"remotePort\":80,\"localPort\":70000}", "目标端口需为 1–65535，本地端口留空或为 1–65535"},
                {"{\"name\":\"a\",\"remotePort\":80,\"localPort\":\"\"}", "端口需为整数"}};
        for (String[] rule : invalid) {
            try { forwards.run(profile, "save", new JSONObject(rule[0])); fail(rule[0]); }
            catch (IOException expected) { assertEquals(rule[1], expected.getMessage()); }
        }
        // The brackets around the IPv6 literal are stripped before storing, and localPort 0 is
        // accepted.
        JSONObject ipv6 = forwards.run(profile, "save", new JSONObject("{\"name\":\"v6\",\"remoteHost\":\"[::1]\",\"remotePort\":80,\"localPort\":0}"));
        assertEquals("::1", ipv6.getJSONArray("rules").getJSONObject(0).getString("remoteHost"));
        // Thirty-one more saves bring the total to 32, so the next save hits the cap.
        for (int i = 1; i < 32; i++) forwards.run(profile, "save", new JSONObject().put("name", "r" + i).put("remotePort", 80).put("localPort", 0));
        try { forwards.run(profile, "save", new JSONObject("{\"name\":\"more\",\"remotePort\":80,\"localPort\":0}")); fail(); }
        catch (IOException expected) { assertEquals("最多保存 32 条转发规则", expected.getMessage()); }
        String first = ipv6.getJSONArray("rules").getJSONObject(0).getString("id");
        forwards.run(profile, "delete", new JSONObject().put("id", first));
        // The id was just deleted and is now asked for under another profile; stop reports it as
        // missing.
        try { forwards.run("other", "stop", new JSONObject().put("id", first)); fail(); }
        catch (IOException expected) { assertEquals("转发规则不存在", expected.getMessage()); }

        // temporary returns the new rule's id in createdId.
        String temporary = forwards.run(profile, "temporary", new JSONObject("{\"name\":\"临时\",\"remotePort\":80,\"localPort\":0}"))
                .getString("createdId");
        forwards.run(profile, "stop", new JSONObject().put("id", temporary));
        // Ten minutes later, the stopped temporary rule lists as expired and cannot be started;
        // promoting it clears the expired state.
        now.addAndGet(10 * 60_000);
        assertTrue(forwards.run(profile, "list", new JSONObject()).toString().contains("\"state\":\"expired\""));
        try { forwards.run(profile, "start", new JSONObject().put("id", temporary)); fail(); }
        catch (IOException expected) { assertEquals("临时转发已到期，请转为长期后开启", expected.getMessage()); }
        forwards.run(profile, "promote", new JSONObject().put("id", temporary));
        assertFalse(forwards.run(profile, "list", new JSONObject()).toString().contains("\"state\":\"expired\""));
        org.json.JSONArray rules = forwards.run(profile, "list", new JSONObject()).getJSONArray("rules");
        // Each listed rule object carries its id, so it can be passed straight to delete.
        for (int i = 0; i < rules.length(); i++) forwards.run(profile, "delete", rules.getJSONObject(i));
        forwards.close();

        // Wrong credentials, or a local port already taken, block the retries.
        PortForwards blocking = new PortForwards(context);
        // With a wrong password, the temporary forward's attempt fails authentication, and the
        // rule ends up failed with the credential message.
        ServerProfiles.update(context, profile, "password", "wrong");
        String denied = blocking.run(profile, "temporary", new JSONObject("{\"name\":\"x\",\"remotePort\":80,\"localPort\":0}")).getString("createdId");
        // Binding port 0 on loopback picks a free port; holding the socket open makes that port
        // already taken for the second rule.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Page.idleUntil(() -> state(blocking, profile, denied).contains("\"state\":\"failed\""));
            assertTrue(state(blocking, profile, denied).contains("SSH 认证失败，请检查服务器凭据后重试"));
            // Putting the right password back makes the taken port the only cause of the second
            // failure.
            ServerProfiles.update(context, profile, "password", SshHost.PASSWORD);
            String busy = blocking.run(profile, "temporary", new JSONObject().put("name", "y").put("remotePort", 80)
                    .put("localPort", taken.getLocalPort())).getString("createdId");
            Page.idleUntil(() -> state(blocking, profile, busy).contains("\"state\":\"failed\""));
            assertTrue(state(blocking, profile, busy).contains("本地端口被占用"));
        }
        blocking.close();
    }

    /**
     * Returns the JSON text of the rule with the given id from a fresh list, or an empty string
     * when none matches. Checked exceptions become AssertionError so that the method can run
     * inside idleUntil lambdas.
     */
    private static String state(PortForwards forwards, String profile, String id) {
        try {
            org.json.JSONArray rules = forwards.run(profile, "list", new JSONObject()).getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++)
                if (rules.getJSONObject(i).getString("id").equals(id)) return rules.getJSONObject(i).toString();
            return "";
        } catch (Exception e) { throw new AssertionError(e); }
    }
}
