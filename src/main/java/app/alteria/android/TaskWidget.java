/*
 * Renders a home screen widget from task data stored in the "prefs" shared preferences, and offers
 * helpers to enable, inspect and refresh the provider. views() reads the summary text, monitor
 * flag, update time and task list from those preferences and builds the RemoteViews. updateAll(),
 * onUpdate(), onEnabled() and the pinned broadcast all push that same view to placed widgets.
 * Layout and view ids are looked up by name at runtime through resource().
 */
package app.alteria.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small task reminder shown as an Android home screen widget.
 */
public class TaskWidget extends AppWidgetProvider {
	/** Re-enable the widget receiver if it is not currently enabled. */
	static void ensureEnabled(Context c) {
		PackageManager packages = c.getPackageManager();
		ComponentName provider = new ComponentName(c, TaskWidget.class);
		// The setting is written only when it differs, so an already enabled receiver is left
		// alone; DONT_KILL_APP keeps the running process alive through the change.
		if (packages.getComponentEnabledSetting(provider)
				!= PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			packages.setComponentEnabledSetting(provider,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	/** Report widget registration, pin support and launcher details for troubleshooting. */
	static JSONObject diagnostics(Context c) throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(c);
		JSONObject value = new JSONObject();
		value.put("registered", isAvailable(c));
		value.put("pinSupported", manager.isRequestPinAppWidgetSupported());
		value.put("count", manager.getAppWidgetIds(new ComponentName(c, TaskWidget.class)).length);
		value.put("android", Build.VERSION.RELEASE);
		value.put("component", new ComponentName(c, TaskWidget.class).flattenToShortString());
		value.put("version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
		ResolveInfo launcher = c.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		// Resolving the home intent gives the default launcher; a null result is reported with the
		// fallback text.
		value.put("launcher", launcher == null ? "未知" : launcher.activityInfo.packageName);
		return value;
	}

	/** Whether this provider is among the widget providers installed for this package. */
	static boolean isAvailable(Context c) {
		ComponentName provider = new ComponentName(c, TaskWidget.class);
		for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(c)
				.getInstalledProvidersForPackage(c.getPackageName(), null)) {
			// Full component names are compared, so another provider class in the same package
			// does not match.
			if (provider.equals(info.provider)) return true;
		}
		return false;
	}

	private static int resource(Context c, String type, String name) {
		// getIdentifier returns 0 when no resource with this name and type exists.
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}

	/** Refresh every placed widget. */
	static void updateAll(Context c) {
		AppWidgetManager manager = AppWidgetManager.getInstance(c);
		for (int id : manager.getAppWidgetIds(new ComponentName(c, TaskWidget.class))) {
			update(c, manager, id);
		}
	}

	private static void update(Context c, AppWidgetManager manager, int id) {
		manager.updateAppWidget(id, views(c));
	}

	static RemoteViews views(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		RemoteViews views = new RemoteViews(c.getPackageName(), resource(c, "layout", "task_widget"));
		String summary = prefs.getString("widgetSummary", "尚未同步任务");
		boolean monitor = prefs.getBoolean("monitor", false);
		long updated = prefs.getLong("widgetUpdated", 0L);
		StringBuilder details = new StringBuilder();
		try {
			// A missing key parses as an empty array; malformed JSON or a non-object entry jumps
			// to the catch, keeping any lines already appended.
			JSONArray tasks = new JSONArray(prefs.getString("widgetTasks", "[]"));
			// At most the first three tasks are shown, one per line.
			for (int n = 0; n < Math.min(3, tasks.length()); n++) {
				JSONObject task = tasks.getJSONObject(n);
				if (n > 0) details.append('\n');
				// Waiting work takes priority over status, so a running task with waiting 2 shows
				// 待处理; a "starting" status falls through to 等待中 here.
				String status = task.optInt("waiting") > 0 ? "待处理"
						: task.optString("status").equals("running") ? "执行中" : "等待中";
				details.append(status).append(" · ").append(task.optString("title"));
			}
		} catch (Exception ignored) {}
		views.setTextViewText(resource(c, "id", "widget_summary"), summary);
		views.setTextViewText(resource(c, "id", "widget_tasks"),
				details.length() == 0 ? "暂无进行中的任务" : details.toString());
		// An update time of 0 means nothing has been stored yet, so the prompt replaces the clock.
		String timestamp = updated == 0 ? "打开应用启用持续监控"
				: DateFormat.format("HH:mm", updated).toString()
					+ (monitor ? " · 最近更新" : " · 监控已关闭");
		views.setTextViewText(resource(c, "id", "widget_updated"), timestamp);
		// Request code 900 with FLAG_UPDATE_CURRENT gives one shared PendingIntent for every
		// widget; tapping the root view opens MainActivity.
		PendingIntent open = PendingIntent.getActivity(c, 900,
				new Intent(c, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(resource(c, "id", "widget_root"), open);
		return views;
	}

	@Override public void onReceive(Context c, Intent intent) {
		// The custom pinned broadcast refreshes every placed widget; other actions go through the
		// default dispatch, which calls onUpdate and onEnabled.
		if ("app.alteria.android.WIDGET_PINNED".equals(intent.getAction())) {
			updateAll(c);
		} else {
			super.onReceive(c, intent);
		}
	}

	@Override public void onUpdate(Context c, AppWidgetManager manager, int[] ids) {
		for (int id : ids) update(c, manager, id);
	}

	@Override public void onEnabled(Context c) { updateAll(c); }
}
