/*
 * Builds notification counts and preview lines from task rows grouped by source key. The
 * constructor does all the work once: it walks the groups in sorted key order, totals running,
 * waiting and queued work across every task, and keeps up to eight active tasks as cards with one
 * preview line each. counts() and details() only format the fields the constructor filled.
 */
package app.alteria.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure task counting and preview text for the notification. */
final class TaskNotificationSummary {
	final JSONArray cards = new JSONArray();
	final List<String> lines = new ArrayList<>();
	int running, waiting, queued, active;

	TaskNotificationSummary(Map<String, JSONArray> groups, Map<String, String> labels) {
		List<String> keys = new ArrayList<>(groups.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			JSONArray rows = groups.get(key);
			if (rows == null) continue;
			for (int n = 0; n < rows.length(); n++) {
				JSONObject task = rows.optJSONObject(n);
				if (task == null) continue;
				boolean executing = task.optString("status").equals("running")
						|| task.optString("status").equals("starting");
				// Negative counts are clamped to zero so they cannot lower the totals.
				int pending = Math.max(0, task.optInt("waiting"));
				int pipeline = Math.max(0, task.optInt("queued"));
				if (executing) running++;
				waiting += pending;
				queued += pipeline;
				// A task is active when it is executing, has waiting or queued work, or has
				// goalActive set; inactive tasks still feed the totals above.
				if (!executing && pending == 0 && pipeline == 0 && !task.optBoolean("goalActive")) continue;
				active++;
				// Active tasks beyond the eighth still raise active but get no card or line, so
				// the note after the loop can report how many were left out.
				if (cards.length() >= 8) continue;
				cards.put(task);
				String action = pending > 0 ? "待处理 " + pending
						: executing ? "执行中"
						: task.optBoolean("goalActive") ? "目标进行中" : "等待执行";
				if (pipeline > 0) action += " · 排队 " + pipeline;
				String title = task.optString("title").trim();
				if (title.isEmpty()) title = "未命名会话";
				String origin = labels.getOrDefault(key, key);
				lines.add(title + " · " + action + " · " + origin);
			}
		}
		if (active > cards.length()) {
			lines.add("另有 " + (active - cards.length()) + " 个任务");
		}
	}

	String counts() {
		return "执行 " + running + " · 待处理 " + waiting + " · 排队 " + queued;
	}

	String details() {
		if (lines.isEmpty()) return "暂无进行中的任务，持续监控已开启";
		return String.join("\n", lines);
	}
}
