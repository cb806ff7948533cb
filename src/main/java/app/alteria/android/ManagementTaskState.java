/*
 * Helpers over locally stored management task JSON: they decide which tasks are unfinished,
 * collect command ids that still await a remote answer for a profile, and apply a server job list
 * or missing-id list to one task. reconcile changes the task in place and returns true only when
 * it moves the task to completed, failed or interrupted.
 */
package app.alteria.android;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ManagementTaskState {
    static boolean unfinished(JSONObject task) {
        // running counts as unfinished here, but pendingIds and reconcile only act on
        // remotePending and unknown tasks.
        return Arrays.asList("running", "remotePending", "unknown")
                .contains(task.optString("status"));
    }

    static JSONArray pendingIds(Collection<JSONObject> tasks, String profile) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (JSONObject task : tasks) {
            String id = task.optString("managementCommandId");
            if (task.optString("profile").equals(profile)
                    && Arrays.asList("remotePending", "unknown").contains(task.optString("status"))
                    && id.matches("[A-Za-z0-9_-]{16,80}")) ids.add(id);
            // Stops at 100 ids in first-seen order; duplicate ids collapse in the set.
            if (ids.size() == 100) break;
        }
        return new JSONArray(ids);
    }

    static boolean reconcile(
            JSONObject task,
            String profile,
            JSONArray jobs,
            JSONArray missing) throws JSONException {
        if (!task.optString("profile").equals(profile)
                || !Arrays.asList("remotePending", "unknown").contains(task.optString("status"))) {
            return false;
        }
        String id = task.optString("managementCommandId");
        // Only the first job with a matching id is applied, and any status it has ends the method
        // without checking the missing list.
        for (int jobIndex = 0; jobIndex < jobs.length(); jobIndex++) {
            JSONObject job = jobs.getJSONObject(jobIndex);
            if (!id.equals(job.optString("id"))) continue;
            String status = job.optString("status");
            if (Arrays.asList("queued", "running").contains(status)) {
                JSONObject progress = job.optJSONObject("progress");
                if (progress != null) task.put("percent", progress.optInt("percent"));
                // An active job clears any finished time and takes the progress percent only when
                // the server sends progress.
                task.remove("finished");
                task.put("status", "remotePending")
                        .put("remoteStatus", status)
                        .put("detail", progress != null
                                ? progress.optString("label", "服务端执行中")
                                : status.equals("queued") ? "服务端排队中，关闭 App 不会取消" : "服务端执行中，关闭 App 不会取消");
                return false;
            }
            if (Arrays.asList("completed", "failed", "interrupted", "cancelled").contains(status)) {
                if (job.optJSONArray("toolResults") != null) {
                    task.put("toolResults", job.getJSONArray("toolResults"));
                }
                task.put("status", status)
                        .put("finished", job.optLong("updated") * 1000L)
                        .put("detail", status.equals("completed") ? "服务端操作已完成"
                                : status.equals("cancelled") ? "已取消排队任务"
                                : "服务端任务未成功完成，请查看执行结果");
                // cancelled also updates the task and its detail, but returns false.
                return Arrays.asList("completed", "failed", "interrupted").contains(status);
            }
            return false;
        }
        // Reached only when no job matched; if the id appears in the missing list, the task
        // becomes unknown and has no finished time.
        for (int missingIndex = 0; missingIndex < missing.length(); missingIndex++) {
            if (id.equals(missing.optString(missingIndex))) {
                task.remove("finished");
                task.put("status", "unknown")
                        .put("detail", "未找到任务回执，可能未接收或记录已过期；请检查远端实际状态，不会自动重复执行");
                break;
            }
        }
        return false;
    }
}
