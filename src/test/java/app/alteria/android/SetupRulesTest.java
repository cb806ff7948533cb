/*
 * Checks the rules that environment setup relies on. It tests which actions HostManagement routes
 * to host management, when a profile counts as having management available, that a provider action
 * on an unpaired active profile fails with an IOException, and how SetupTaskService tasks move
 * between statuses. The task test depends on call order: begin refuses a second task on a profile
 * while one is open, finish turns the result object into a status, and snapshot lists the kept
 * tasks in start order. The snapshot indexes 0 and 1 follow from the begin calls and from the
 * clear in between.
 */
package app.alteria.android;

import android.content.Context;

import app.alteria.android.device.Device;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The rules the setup job rests on: which actions need host management, and the task states. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {
    @Test public void hostManagementRouting() throws Exception {
        for (String action : new String[] {"provider-add", "management-jobs", "pocket-providers", "ccswitch", "configure-codex", "connector-update"})
            assertTrue(action, HostManagement.required(action));
        for (String action : new String[] {"detect", "install", "deploy", "github-status"})
            assertFalse(action, HostManagement.required(action));
        // available needs both an apiUrl and a non-empty token, so an empty token alone makes it
        // false.
        assertTrue(HostManagement.available(new JSONObject().put("apiUrl", "ssh://p").put("token", "t")));
        assertFalse(HostManagement.available(new JSONObject().put("apiUrl", "ssh://p").put("token", "")));
        // Device.install runs before the application context and the active profile id are read,
        // and the task test uses the same order.
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        String profile = ServerProfiles.activeId(context);
        // Unpaired, a provider action is refused instead of running over SSH.
        try { RemoteSetup.run(context, SshTerminal.shared(context), profile, "provider-list", new JSONObject()); fail(); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith("请先部署并连接此主机的 Pocket 服务")); }
    }

    @Test public void serverTasksMoveThroughTheirStates() throws Exception {
        Device.install();
        Context context = RuntimeEnvironment.getApplication();
        String profile = ServerProfiles.activeId(context);
        // The install task stays open until finish, so a detect begun on the same profile in the
        // meantime throws.
        String first = SetupTaskService.begin(context, profile, "install");
        try { SetupTaskService.begin(context, profile, "detect"); fail(); }
        catch (IOException expected) { assertEquals("此服务器有正在进行的环境操作", expected.getMessage()); }
        // A result carrying needsTrust gives the needsTrust status, seen at index 0 because this
        // was the first task begun.
        SetupTaskService.finish(context, first, new JSONObject().put("needsTrust", true));
        assertEquals("needsTrust", new JSONArray(SetupTaskService.snapshot(context)).getJSONObject(0).getString("status"));
        String second = SetupTaskService.begin(context, profile, "install");
        // pending together with a managementCommandId makes the task remotePending, and
        // pendingManagement then lists exactly this one task for the profile.
        SetupTaskService.finish(context, second, new JSONObject().put("pending", true).put("managementCommandId", "cmd-0123456789abcdef"));
        JSONObject pending = new JSONArray(SetupTaskService.snapshot(context)).getJSONObject(1);
        assertEquals("remotePending", pending.getString("status"));
        assertEquals(1, SetupTaskService.pendingManagement(context, profile).length());
        // clear drops the finished needsTrust task but keeps the remotePending one, so one entry
        // is left and it moves to index 0.
        SetupTaskService.clear(context);
        assertEquals(1, new JSONArray(SetupTaskService.snapshot(context)).length());
        // reconcileManagement matches the remote command to the kept task by its id and replaces
        // remotePending with the command's failed status.
        SetupTaskService.reconcileManagement(context, profile, new JSONArray().put(new JSONObject()
                .put("id", "cmd-0123456789abcdef").put("status", "failed").put("updated", 5)));
        assertEquals("failed", new JSONArray(SetupTaskService.snapshot(context)).getJSONObject(0).getString("status"));
        // With no task open, detect can begin again; a plain ok result becomes completed, appended
        // at index 1 after the failed task.
        String third = SetupTaskService.begin(context, profile, "detect");
        SetupTaskService.finish(context, third, new JSONObject().put("ok", true));
        assertEquals("completed", new JSONArray(SetupTaskService.snapshot(context)).getJSONObject(1).getString("status"));
    }
}
