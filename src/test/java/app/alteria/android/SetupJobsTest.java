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

/** Job 23: server environment setup over SSH, deploy, and host management once deployed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class SetupJobsTest {
    private static File tools;
    private static SshHost host;

    /** A host with a few tools only: no package manager, no Node.js, no Docker. */
    static File toolbox() throws Exception {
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

    static JSONObject setup(Page page, String profile, String kind, String payload) throws Exception {
        Page.Reply reply = page.call(id -> page.bridge.remoteSetup(id, profile, kind, payload));
        assertNull(reply.error, reply.error);
        return new JSONObject(reply.value);
    }

    private static JSONObject task(Page page, String action) throws Exception {
        JSONArray tasks = new JSONArray(page.bridge.globalServerTasks());
        for (int i = tasks.length() - 1; i >= 0; i--) if (tasks.getJSONObject(i).getString("action").equals(action)) return tasks.getJSONObject(i);
        return null;
    }

    @Test public void detectPerformanceAndTheSettingsOverSsh() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "新主机");
        String first = "first";
        page.bridge.remoteSetup(first, profile, "detect", "{}");
        assertEquals("此服务器有正在进行的环境操作", page.call(id -> page.bridge.remoteSetup(id, profile, "performance", "{}")).error);
        Page.idleUntil(() -> Page.reply(first) != null);
        JSONObject detected = new JSONObject(Page.reply(first).value);
        assertTrue(detected.getBoolean("ok"));
        assertEquals(host.home.getPath(), detected.getJSONObject("system").getString("home"));
        assertTrue(detected.getJSONObject("tools").getString("tmux").startsWith("tmux"));
        assertTrue(detected.getJSONObject("tools").isNull("docker"));
        assertFalse(detected.getJSONObject("connector").getBoolean("installed"));
        assertEquals("检测完成", new JSONObject(page.bridge.remoteSetupProgress(profile)).getString("label"));
        assertEquals("completed", task(page, "detect").getString("status"));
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
        assertEquals("GitHub 认证失败，请确认公钥已添加", setup(page, profile, "github-test", "{}").getString("error"));
        assertEquals("{}", page.call(id -> page.bridge.clearGlobalServerTasks(id)).value);
        assertEquals(0, new JSONArray(page.bridge.globalServerTasks()).length());
    }

    @Test public void installsStopAtTheFirstFailure() throws Exception {
        Page page = Page.open();
        String profile = host.trustedProfile(page.activity, "安装");
        JSONObject installed = setup(page, profile, "install", "{\"tools\":[\"python\",\"tmux\"]}");
        assertTrue(installed.toString(), installed.getBoolean("ok"));
        assertEquals(2, installed.getJSONArray("toolResults").length());
        assertEquals("Linux", installed.getJSONObject("system").getString("os"));
        assertEquals("安装选项无效", setup(page, profile, "install", "{\"tools\":[\"rust\"]}").getString("error"));
        JSONObject failed = setup(page, profile, "install", "{\"tools\":[\"docker\",\"tmux\"]}");
        assertFalse(failed.getBoolean("ok"));
        assertEquals(1, failed.getJSONArray("toolResults").length());
        assertTrue(failed.getString("error").startsWith("未找到系统包管理器"));
        assertEquals("failed", task(page, "install").getString("status"));
        assertNotNull(shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications());
    }
}
