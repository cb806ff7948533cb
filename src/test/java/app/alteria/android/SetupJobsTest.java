/*
 * Runs remote setup through the page bridge against a local SSH host whose PATH holds only the
 * tools linked by toolbox. One SshHost serves the class, built in start and closed in stop; some
 * tests make their own hosts with other arguments. Each action goes through setup, which waits for
 * every running task record to settle before reading the reply, so task status checks see the
 * final state. Tests cover detection and settings over SSH, installs that stop at the first
 * failure, deploying and then host management through the connector, a failed verification that
 * keeps the old link, managed updates, and installs whose files the app downloads and pushes.
 */
package app.alteria.android;

import android.app.NotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Server environment setup over SSH, deploy, and host management once deployed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class SetupJobsTest {
    private static File tools;
    private static SshHost host;

    /** A host with a few tools only: no package manager, no Node.js, no Docker. */
    static File toolbox() throws Exception {
        // For each tool the folders are tried in order and only the first executable found is
        // linked, so /usr/local/bin wins over /usr/bin and /bin; toRealPath makes the link point
        // at the real binary rather than another link.
        File bin = Files.createTempDirectory("host-bin").toFile();
        for (String tool : new String[] {"python3", "sh", "tmux", "base64", "mktemp", "head", "tr", "cat", "rm", "chmod",
                "mkdir", "git", "ssh", "ssh-keygen", "id", "env", "tar", "xz"}) {
            for (String folder : new String[] {"/usr/local/bin", "/usr/bin", "/bin"}) {
                File found = new File(folder, tool);
                if (found.canExecute() && !new File(bin, tool).exists()) Files.createSymbolicLink(new File(bin, tool).toPath(), found.toPath().toRealPath());
            }
        }
        return bin;
    }

    @BeforeClass public static void start() throws Exception {
        tools = toolbox();
        host = new SshHost(tools.getPath());
    }

    @AfterClass public static void stop() throws Exception { host.close(); }

    /**
     * Fails the test with the bridge's error text if there is one, otherwise parses the reply
     * value as JSON; settling first keeps task records in step with the reply.
     */
    static JSONObject setup(Page page, String profile, String kind, String payload) throws Exception {
        Page.Reply reply = page.call(id -> page.bridge.remoteSetup(id, profile, kind, payload));
        settle(page);
        assertNull(reply.error, reply.error);
        return new JSONObject(reply.value);
    }

    /** The bridge replies before it finishes the task record, so this waits until none is running. */
    private static void settle(Page page) {
        Page.idleUntil(() -> !page.bridge.globalServerTasks().contains("\"status\":\"running\""));
    }

    /**
     * Scans from the end so the latest task for the action is returned; null when there is none.
     */
    private static JSONObject task(Page page, String action) throws Exception {
        JSONArray tasks = new JSONArray(page.bridge.globalServerTasks());
        for (int i = tasks.length() - 1; i >= 0; i--) if (tasks.getJSONObject(i).getString("action").equals(action)) return tasks.getJSONObject(i);
        return null;
    }

    @Test public void detectPerformanceAndTheSettingsOverSsh() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "新主机");
        String first = "first";
        // The detect call is not awaited, so the performance request that follows is refused while
        // detection still runs on the same server.
        page.bridge.remoteSetup(first, profile, "detect", "{}");
        assertEquals("此服务器有正在进行的环境操作", page.call(id -> page.bridge.remoteSetup(id, profile, "performance", "{}")).error);
        Page.idleUntil(() -> Page.reply(first) != null);
        settle(page);
        JSONObject detected = new JSONObject(Page.reply(first).value);
        assertTrue(detected.getBoolean("ok"));
        assertEquals(host.home.getPath(), detected.getJSONObject("system").getString("home"));
        assertTrue(detected.getJSONObject("tools").getString("tmux").startsWith("tmux"));
        assertTrue(detected.getJSONObject("tools").isNull("docker"));
        assertFalse(detected.getJSONObject("connector").getBoolean("installed"));
        assertEquals("检测完成", new JSONObject(page.bridge.remoteSetupProgress(profile)).getString("label"));
        assertEquals("completed", task(page, "detect").getString("status"));
        // Running setup started the setup task service.
        assertEquals(SetupTaskService.class.getName(), shadowOf(page.activity).getNextStartedService().getComponent().getClassName());

        assertTrue(setup(page, profile, "performance", "{}").getJSONObject("cpu").getInt("count") > 0);
        assertFalse(setup(page, profile, "docker", "{}").getBoolean("installed"));
        assertTrue(setup(page, profile, "configure-tmux", "{}").getBoolean("ok"));
        assertTrue(Files.readString(new File(host.home, ".tmux.conf").toPath()).contains("set -g mouse on"));
        assertTrue(setup(page, profile, "github-identity", "{\"name\":\"Pocket\",\"email\":\"p@example.org\"}").getBoolean("ok"));
        String key = setup(page, profile, "github-keygen", "{}").getString("key");
        assertTrue(key.startsWith("ssh-ed25519 "));
        assertTrue(setup(page, profile, "github-apply", "{}").getBoolean("ok"));
        JSONObject status = setup(page, profile, "github-status", "{}");
        assertEquals("p@example.org", status.getString("email"));
        assertEquals(key, status.getString("key"));
        assertTrue(status.getBoolean("applied"));
        // github-test still replies without a bridge error; the failure is reported in the
        // result's "error" field because the key was never added to GitHub.
        assertEquals("GitHub 认证失败，请确认公钥已添加", setup(page, profile, "github-test", "{}").getString("error"));
        assertEquals("{}", page.call(id -> page.bridge.clearGlobalServerTasks(id)).value);
        assertEquals(0, new JSONArray(page.bridge.globalServerTasks()).length());
    }

    @Test public void installsStopAtTheFirstFailure() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "安装");
        JSONObject installed = setup(page, profile, "install", "{\"tools\":[\"python\",\"tmux\"]}");
        assertTrue(installed.toString(), installed.getBoolean("ok"));
        // Both tools were installed, so there are two results.
        assertEquals(2, installed.getJSONArray("toolResults").length());
        assertEquals("Linux", installed.getJSONObject("system").getString("os"));
        // An unknown tool is refused as an invalid install option.
        assertEquals("安装选项无效", setup(page, profile, "install", "{\"tools\":[\"rust\"]}").getString("error"));
        JSONObject failed = setup(page, profile, "install", "{\"tools\":[\"docker\",\"tmux\"]}");
        assertFalse(failed.getBoolean("ok"));
        // Docker fails first, for lack of a package manager, and tmux is never attempted, so there
        // is one result.
        assertEquals(1, failed.getJSONArray("toolResults").length());
        assertTrue(failed.getString("error").startsWith("未找到系统包管理器"));
        assertEquals("failed", task(page, "install").getString("status"));
        assertNotNull(shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications());
    }

    private static int freePort() throws Exception {
        // Binds port 0 so the system picks a free port, then closes the socket and returns that
        // number for the connector to use.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private static void stopConnector(SshHost on) throws Exception {
        File pid = new File(on.home, ".pocket-agent/connector.pid");
        // Stops a connector left running by a deploy, using the pid it wrote in the host's home;
        // nothing happens if the file is absent.
        if (pid.exists()) new ProcessBuilder("kill", Files.readString(pid.toPath()).trim()).start().waitFor();
    }

    @Test public void deployVerifiesThroughTheTunnelThenHostManagementTakesOver() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "部署");
        int port = freePort();
        ServerProfiles.update(page.activity, profile, "agentPort", port);
        try {
            JSONObject deployed = setup(page, profile, "deploy", "{}");
            assertTrue(deployed.toString(), deployed.getBoolean("ok"));
            // The deploy reply carries no token, and its last log step ended with exit code 0.
            assertFalse(deployed.has("token"));
            JSONArray logs = deployed.getJSONArray("logs");
            assertEquals(0, logs.getJSONObject(logs.length() - 1).getInt("exitCode"));
            JSONObject linked = ServerProfiles.get(page.activity, profile);
            assertEquals("ssh://" + profile, linked.getString("apiUrl"));
            assertEquals(port, linked.getInt("agentPort"));
            assertEquals(host.home.getPath() + "/projects", linked.getString("projectRoot"));
            assertTrue(new File(host.home, ".pocket-agent/connector/server/remote_setup.py").isFile());
            ServerProfiles.activate(page.activity, profile);
            // Once activated, the profile's requests travel over SSH to the deployed connector,
            // which reports its version.
            assertEquals("1.0.0-stand-in", new JSONObject(page.call(id -> page.bridge.request(id, "GET", "/system/status", "")).value)
                    .getString("version"));

            // Paired now: every action is a host management command.
            JSONObject detected = setup(page, profile, "detect", "{}");
            assertTrue(detected.getJSONObject("connector").getBoolean("running"));
            // In paired mode detection returns a management command id, which is checked later
            // through management-job and management-cancel.
            String command = detected.getString("managementCommandId");
            String added = setup(page, profile, "provider-add", "{\"provider\":{\"name\":\"官方\",\"pocket\":true}}")
                    .getJSONObject("provider").getString("id");
            assertEquals("官方", setup(page, profile, "provider-get", "{\"id\":\"" + added + "\"}").getJSONObject("provider").getString("name"));
            setup(page, profile, "provider-update", "{\"id\":\"" + added + "\",\"name\":\"主力\"}");
            setup(page, profile, "provider-duplicate", "{\"id\":\"" + added + "\"}");
            assertEquals(added, setup(page, profile, "provider-switch", "{\"id\":\"" + added + "\"}").getString("current"));
            // Duplicating the added provider leaves two providers.
            assertEquals(2, setup(page, profile, "provider-list", "{}").getJSONArray("providers").length());
            assertEquals(2, setup(page, profile, "pocket-providers", "{}").getJSONArray("providers").length());
            assertEquals(added, setup(page, profile, "ccswitch", "{\"operation\":\"status\"}").getString("current"));
            assertTrue(setup(page, profile, "configure-codex", "{\"config\":{\"model\":\"gpt\"}}").getBoolean("ok"));
            JSONObject installed = setup(page, profile, "install", "{\"tools\":[\"tmux\"]}");
            assertTrue(installed.getBoolean("ok"));
            assertEquals("completed", task(page, "install").getString("status"));

            assertTrue(setup(page, profile, "management-jobs", "{}").getJSONArray("managementJobs").length() >= 9);
            assertEquals("completed", setup(page, profile, "management-job", "{\"id\":\"" + command + "\"}")
                    .getJSONObject("managementJob").getString("status"));
            // Cancelling a command that already completed leaves its status "completed".
            assertEquals("completed", setup(page, profile, "management-cancel", "{\"id\":\"" + command + "\"}")
                    .getJSONObject("managementJob").getString("status"));
            assertTrue(setup(page, profile, "management-sync", "{}").getBoolean("ok"));
            // An id such as "x" is refused before any command is sent.
            assertEquals("管理命令 ID 无效", page.call(id -> page.bridge.remoteSetup(id, profile, "management-job", "{\"id\":\"x\"}")).error);
        } finally {
            // Stops the deployed connector so it does not keep running after the test.
            stopConnector(host);
        }
    }

    @Test public void failedVerificationKeepsTheOldLink() throws Exception {
        // A separate host built with other arguments, on which the tunnel check after deploy
        // fails.
        try (SshHost closed = new SshHost(tools.getPath(), "", false)) {
            Page page = Page.open();
            String profile = closed.trustedProfile(page.activity, "不转发");
            ServerProfiles.update(page.activity, profile, "agentPort", freePort());
            try {
                JSONObject deployed = setup(page, profile, "deploy", "{}");
                assertFalse(deployed.getBoolean("ok"));
                assertTrue(deployed.getString("error").startsWith("SSH Agent 连接验证失败，已保留原连接："));
                // The failed verification leaves apiUrl as it was, empty.
                assertEquals("", ServerProfiles.get(page.activity, profile).optString("apiUrl"));
            } finally {
                stopConnector(closed);
            }
        }
    }

    @Test public void deployWithUpdateGoesThroughTheManagedConnectorUpdate() throws Exception {
        try (Connector connector = new Connector()) {
            Page page = Page.open();
            // The profile is paired straight to the connector, so deploying with update goes
            // through a managed connector update and returns its command id.
            String profile = connector.pairedProfile(page.activity, connector.pairDirectly());
            JSONObject updated = setup(page, profile, "deploy", "{\"update\":true}");
            assertTrue(updated.getBoolean("managedUpdate"));
            assertFalse(updated.getString("managementCommandId").isEmpty());
            // A managed update leaves the profile's address unchanged.
            assertEquals(connector.url(), ServerProfiles.get(page.activity, profile).getString("apiUrl"));
        }
    }

    @Test public void aHostThatCannotFetchGetsTheFileFromTheApp() throws Exception {
        // The Node.js archive name follows the JVM's architecture: aarch64 gives "arm64", anything
        // else "x64".
        String arch = System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x64";
        Path mirror = Files.createTempDirectory("mirror");
        // Serves the mirror folder over HTTPS with the connector's certificate and prints its port
        // as the first line, which the next step reads to build the URL.
        Process server = new ProcessBuilder("python3", "-c", "import functools,http.server,ssl,sys;"
                + "s=http.server.ThreadingHTTPServer(('127.0.0.1',0),functools.partial(http.server.SimpleHTTPRequestHandler,directory=sys.argv[1]));"
                + "c=ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER);c.load_cert_chain(sys.argv[2],sys.argv[3]);"
                + "s.socket=c.wrap_socket(s.socket,server_side=True);print(s.server_address[1],flush=True);s.serve_forever()",
                mirror.toString(), Connector.STUBS + "/connector/connector-cert.pem", Connector.STUBS + "/connector/connector-key.pem").start();
        try {
            String url = "https://127.0.0.1:" + new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
            // Node.js for this host, whose npm cannot reach its registry and installs from a local tarball.
            String name = "node-v20.18.0-linux-" + arch;
            File bin = new File(mirror.toFile(), "build/" + name + "/bin");
            bin.mkdirs();
            // The npm script fails "ping", answers "view" with the tarball URL, and on "install"
            // writes a codex script into the prefix bin only if the local file given as its fifth
            // argument exists.
            Files.writeString(new File(bin, "npm").toPath(), "#!/bin/sh\ncase \"$1\" in\n  ping) exit 1 ;;\n"
                    + "  view) echo " + url + "/packages/codex-1.0.0.tgz ;;\n"
                    + "  install) [ -f \"$5\" ] || exit 1; mkdir -p \"$4/bin\"; printf '#!/bin/sh\\necho codex 1.0.0\\n' > \"$4/bin/codex\"; chmod +x \"$4/bin/codex\" ;;\nesac\n");
            new File(bin, "npm").setExecutable(true);
            new File(mirror.toFile(), "v20.18.0").mkdirs();
            // Packs the Node.js tree into v20.18.0/<name>.tar.xz under the mirror.
            assertEquals(0, new ProcessBuilder("tar", "-cJf", mirror + "/v20.18.0/" + name + ".tar.xz", "-C", mirror + "/build", name)
                    .start().waitFor());
            new File(mirror.toFile(), "packages").mkdirs();
            Files.write(mirror.resolve("packages/codex-1.0.0.tgz"), new byte[] {1, 2, 3});
            // NVM_NODEJS_ORG_MIRROR points the host at the local mirror for Node.js.
            try (SshHost offline = new SshHost(tools.getPath(), "NVM_NODEJS_ORG_MIRROR='" + url + "'", true)) {
                Page page = Page.open();
                String profile = offline.trustedProfile(page.activity, "离线主机");
                JSONObject installed = setup(page, profile, "install", "{\"tool\":\"codex\"}");
                assertTrue(installed.toString(), installed.getBoolean("ok"));
                // localDownload is true because the host's npm could not reach its registry, so
                // the app fetched the tarball itself.
                assertTrue(installed.getBoolean("localDownload"));
                assertTrue(new File(offline.home, ".local/bin/codex").canExecute());
                // Pushed files are kept under the SHA-256 of their address.
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                StringBuilder key = new StringBuilder();
                for (byte b : digest.digest((url + "/packages/codex-1.0.0.tgz").getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                    key.append(String.format("%02x", b & 255));
                assertTrue(new File(offline.home, ".cache/pocket-agent/downloads/" + key).isFile());
                JSONArray logs = installed.getJSONArray("logs");
                boolean pushed = false;
                for (int i = 0; i < logs.length(); i++)
                    pushed |= logs.getJSONObject(i).getString("command").equals("本机下载并通过 SSH 推送 " + url + "/packages/codex-1.0.0.tgz");
                assertTrue(pushed);
            }
        } finally {
            server.destroy();
        }
    }
}
