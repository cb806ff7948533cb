/*
 * Runs host management actions against a profile's remote service using its API URL and token. run
 * handles listing, lookup and cancel directly; for any other action it first syncs receipts,
 * declines to submit while a command is still pending, records the new command locally, posts it
 * with one retry on I/O failure, then polls until the job leaves queued or running or ten minutes
 * pass. syncPending sends pending command ids for receipts, and two per-profile maps allow only
 * one sync at a time per profile and space syncs apart.
 */
package app.alteria.android;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostManagement {
    /**
     * Per-profile flag set while a sync runs; putIfAbsent makes a concurrent call for the same
     * profile return at once.
     */
    private static final ConcurrentHashMap<String, Boolean> syncing = new ConcurrentHashMap<>();
    /**
     * Monotonic time in milliseconds of the last receipt request for each profile, compared
     * against the minimum gap.
     */
    private static final ConcurrentHashMap<String, Long> lastSync = new ConcurrentHashMap<>();

    static void syncPending(Context context, String profile, long minimumGapMs) throws Exception {
        if (syncing.putIfAbsent(profile, true) != null) return;
        try {
            // nanoTime is used instead of wall-clock time, so clock changes cannot shorten or
            // stretch the gap.
            long now = System.nanoTime() / 1_000_000L;
            Long last = lastSync.get(profile);
            if (last != null && now - last < minimumGapMs) return;
            JSONArray pending = SetupTaskService.pendingManagement(context, profile);
            if (pending.length() == 0) return;
            JSONObject server = ServerProfiles.get(context, profile);
            if (!available(server)) return;
            // The time is stored before the request, so a failed request still counts toward the
            // gap; e.g. with a 10000 ms gap, a failure at 5000 makes the next sync wait until
            // 15000.
            lastSync.put(profile, now);
            JSONObject receipt = request(context, server, "POST",
                    "/host/management/receipts", new JSONObject().put("ids", pending));
            SetupTaskService.reconcileManagement(
                    context, profile, receipt.getJSONArray("jobs"), receipt.getJSONArray("missing"));
        } finally {
            syncing.remove(profile);
        }
    }

    static boolean supportsUpdates(Context context, JSONObject server) throws Exception {
        return request(context, server, "GET", "/health", null).optBoolean("hostManagedUpdates");
    }
    /**
     * Actions that require the host management service, matched either by prefix or by exact name.
     */
    static boolean required(String action) {
        return action.startsWith("provider-") || action.startsWith("management-")
                || Arrays.asList("pocket-providers", "ccswitch",
                "configure-codex", "connector-update").contains(action);
    }

    static boolean available(JSONObject server) {
        return !server.optString("apiUrl").isEmpty()
                && !server.optString("token").isEmpty();
    }

    private static JSONObject request(Context context, JSONObject server, String method,
                                      String path, JSONObject body) throws Exception {
        return new JSONObject(Api.requestAt(context, server.getString("apiUrl"), method, path,
                body == null ? "" : body.toString(), null,
                server.getString("token"), 15000));
    }

    static JSONObject run(Context context, String profile, String action, JSONObject request) throws Exception {
        JSONObject server = ServerProfiles.get(context, profile);
        if (!available(server)) throw new IOException("请先部署并连接此主机的 Pocket 服务；供应商与配置由服务端管理");
        if (action.equals("management-sync")) {
            syncPending(context, profile, 10_000);
            return new JSONObject().put("ok", true);
        }
        if (action.equals("management-jobs")) {
            // The optional before value is forwarded as a query parameter for paging, and the
            // reply's next value is returned unchanged.
            JSONObject page = request(context, server, "GET", "/host/management/commands"
                    + (request.has("before") ? "?before=" + request.getLong("before") : ""),
                    null);
            SetupTaskService.reconcileManagement(context, profile, page.getJSONArray("jobs"));
            return new JSONObject().put("ok", true)
                    .put("managementJobs", page.getJSONArray("jobs"))
                    .put("managementNext", page.opt("next"));
        }
        if (action.equals("management-job") || action.equals("management-cancel")) {
            String commandId = request.getString("id");
            // The id is placed in the URL path, so only 16 to 80 letters, digits, underscores or
            // hyphens are accepted.
            if (!commandId.matches("[A-Za-z0-9_-]{16,80}")) {
                throw new IOException("管理命令 ID 无效");
            }
            JSONObject job = request(context, server,
                    action.equals("management-cancel") ? "DELETE" : "GET",
                    "/host/management/commands/" + commandId, null)
                    .getJSONObject("job");
            SetupTaskService.reconcileManagement(context, profile, new JSONArray().put(job));
            return new JSONObject().put("ok", true).put("managementJob", job);
        }
        try { syncPending(context, profile, 10_000); }
        catch (Exception ignored) { /* Best effort; pending commands are checked below. */ }
        JSONArray pending = SetupTaskService.pendingManagement(context, profile);
        // Only one command at a time: if any recorded command is still pending, its id is returned
        // instead of a new submission.
        if (pending.length() > 0) return pending(pending.getString(0));
        // The service must report this management protocol name in its health reply before any
        // command is sent.
        if (!request(context, server, "GET", "/health", null)
                .optString("hostManagement").equals("host-management-v1")) {
            throw new IOException("请更新此主机的连接服务；本次未执行旧版 SSH 配置脚本");
        }
        String commandId = UUID.randomUUID().toString();
        JSONObject body = new JSONObject()
                .put("id", commandId).put("action", action).put("body", request);
        // Record the command before the POST; it is marked as accepted once the service answers.
        String taskAction = action.equals("connector-update") ? "deploy" : action;
        // connector-update is recorded under the deploy task action, and the false flag marks the
        // command as not yet accepted by the service.
        SetupTaskService.attachManagement(context, profile, taskAction, commandId, false);
        JSONObject job;
        try {
            job = request(context, server, "POST",
                    "/host/management/commands", body).getJSONObject("job");
        } catch (Api.HttpError e) {
            throw e;
        } catch (IOException firstFailure) {
            try {
                job = request(context, server, "POST",
                        "/host/management/commands", body).getJSONObject("job");
            } catch (Api.HttpError e) {
                throw e;
            } catch (Exception secondFailure) {
                // After a second failure it is unclear whether the service received the command,
                // so it is reported as pending under its id instead of as an error.
                return new JSONObject().put("ok", false).put("pending", true)
                        .put("managementCommandId", commandId)
                        .put("message", "提交结果待确认，请查看任务进度");
            }
        }
        SetupTaskService.attachManagement(
                context, profile, taskAction, commandId, true);

        // Polls for at most ten minutes of monotonic time, checking queued jobs every 0.6 s and
        // running ones every 1.2 s.
        long deadline = System.nanoTime() / 1_000_000L + 600_000L;
        while (Arrays.asList("queued", "running").contains(job.optString("status"))) {
            if (action.equals("connector-update")) RemoteSetup.managementProgress(profile, job);
            if (System.nanoTime() / 1_000_000L >= deadline) {
                // Stop waiting; the job stays tracked by its command id.
                return pending(commandId);
            }
            Thread.sleep(job.optString("status").equals("queued") ? 600 : 1_200);
            try {
                job = request(context, server, "GET",
                        "/host/management/commands/" + commandId, null).getJSONObject("job");
            } catch (Exception ignored) {
                // Keep the recorded command and reconcile later.
                return pending(commandId);
            }
        }
        // A finished job with no result is reported as a cancelled failure, and the command id is
        // added to the returned result.
        JSONObject result = job.optJSONObject("result");
        if (result == null) result = new JSONObject().put("ok", false)
                .put("error", "服务端任务已取消");
        return result.put("managementCommandId", commandId);
    }

    private static JSONObject pending(String commandId) throws Exception {
        return new JSONObject().put("ok", false).put("pending", true)
                .put("managementCommandId", commandId)
                .put("message", "远端任务进行中，等待结果");
    }
}
