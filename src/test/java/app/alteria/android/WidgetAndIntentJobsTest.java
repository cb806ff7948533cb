/*
 * Tests the task widget and how MainActivity acts on launch intents and the back key, using Page
 * and Robolectric's AppWidgetManager shadow. Pinning is refused until a provider is registered and
 * the launcher supports pin requests. After that, the test checks the count, the diagnostics and
 * the text the widget draws from the "widgetSummary" and "widgetTasks" prefs. Panel extras become
 * JavaScript calls recorded by Page.scripts. Session and profile extras either open a session on
 * the current profile or switch profile and reload. The page's answer to window.handleBack decides
 * whether the activity finishes.
 */
package app.alteria.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The task widget, and intents that open a panel or a session, and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class WidgetAndIntentJobsTest {
    private static ShadowAppWidgetManager widgets() {
        // Every call returns the shadow of the manager for the same application.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The system registers the receiver from the manifest's widget meta-data. */
    private static void registerWidget(Context context) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, TaskWidget.class);
        // Registers TaskWidget as an installed provider, so the pin path and the diagnostics find
        // it.
        widgets().addInstalledProvidersForProfile(null, info);
    }

    @Test public void pinDiagnosticsCountAndDrawnWidget() throws Exception {
        Page page = Page.open();
        // Before registration, pinning fails with an error that starts with a fixed prefix.
        assertTrue(page.call(id -> page.bridge.pinTaskWidget(id)).error.startsWith("系统尚未登记桌面组件"));
        registerWidget(page.activity);
        widgets().setRequestPinAppWidgetSupported(false);
        assertEquals("当前桌面不支持直接添加，请在桌面小组件列表添加",
                page.call(id -> page.bridge.pinTaskWidget(id)).error);
        widgets().setRequestPinAppWidgetSupported(true);
        assertEquals("{\"requested\":true}", page.call(id -> page.bridge.pinTaskWidget(id)).value);

        JSONObject diagnostics = new JSONObject(page.bridge.taskWidgetDiagnostics());
        assertTrue(diagnostics.getBoolean("registered"));
        assertTrue(diagnostics.getBoolean("pinSupported"));
        assertEquals("1.0.0", diagnostics.getString("version"));
        assertEquals("app.alteria.android/.TaskWidget", diagnostics.getString("component"));

        // The launcher placed the pinned widget; a second one is placed by hand.
        assertEquals(1, page.bridge.taskWidgetCount());
        // createWidget adds a second instance and draws it from R.layout.task_widget, so its views
        // can be read back.
        int widget = widgets().createWidget(TaskWidget.class, R.layout.task_widget);
        assertEquals(2, page.bridge.taskWidgetCount());
        View view = widgets().getViewFor(widget);
        // With no saved prefs, the widget shows its default summary and an empty task list.
        assertEquals("尚未同步任务", ((TextView) view.findViewById(R.id.widget_summary)).getText().toString());
        assertEquals("暂无进行中的任务", ((TextView) view.findViewById(R.id.widget_tasks)).getText().toString());

        // commit writes the prefs at once, so the redraw in the next broadcast reads them.
        page.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("widgetSummary", "2 个任务进行中")
                .putString("widgetTasks", new JSONArray()
                        .put(new JSONObject().put("title", "构建").put("status", "running"))
                        .put(new JSONObject().put("title", "评审").put("waiting", 1)).toString()).commit();
        // The WIDGET_PINNED broadcast redraws every widget; a "running" status and a waiting count
        // each map to their own label, and the tasks are joined by a newline.
        new TaskWidget().onReceive(page.activity, new Intent("app.alteria.android.WIDGET_PINNED"));
        view = widgets().getViewFor(widget);
        assertEquals("2 个任务进行中", ((TextView) view.findViewById(R.id.widget_summary)).getText().toString());
        assertEquals("执行中 · 构建\n待处理 · 评审",
                ((TextView) view.findViewById(R.id.widget_tasks)).getText().toString());
    }

    @Test public void panelExtrasOpenTheirPanelOnceOnCreateAndOnNewIntent() {
        Page page = Page.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openAppUpdate", true).putExtra("openDownloads", true).putExtra("downloadId", "d1"));
        // Finishing the page load runs the scripts for both panel extras from one intent.
        shadowOf(page.web).getWebViewClient().onPageFinished(page.web, "https://pocket.local/index.html");
        assertTrue(Page.scripts().contains("window.showAppUpdate&&window.showAppUpdate()"));
        assertTrue(Page.scripts().contains("window.showGlobalDownloads&&window.showGlobalDownloads(\"d1\")"));
        // The extras are removed once used, so a later page load does not open the panels again.
        assertFalse(page.activity.getIntent().hasExtra("openAppUpdate"));

        String[][] panels = {
                {"openPortForwards", "window.showPortForwards&&window.showPortForwards()"},
                {"openServerTasks", "window.showBackgroundTasks&&window.showBackgroundTasks()"},
                {"openUploads", "window.showGlobalUploads&&window.showGlobalUploads()"}};
        for (String[] panel : panels) {
            // On each new intent, the matching panel call is the last script recorded.
            page.controller.newIntent(new Intent(page.activity, MainActivity.class).putExtra(panel[0], true));
            assertEquals(panel[1], Page.scripts().get(Page.scripts().size() - 1));
        }
    }

    @Test public void sessionTargetsAndProfileSwitch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.alteria.android.device.Device.install();
        ServerProfiles.save(context, new JSONObject().put("name", "second"));
        // The saved profile is at index 1, and the first profile stays active.
        String second = ServerProfiles.list(context).getJSONArray("profiles").getJSONObject(1).getString("id");
        String first = ServerProfiles.activeId(context);
        Page page = Page.open(new Intent(context, MainActivity.class).putExtra("session", "s1").putExtra("profileId", first));
        // targetSession hands out the session once and then returns an empty string.
        assertEquals("s1", page.bridge.targetSession());
        assertEquals("", page.bridge.targetSession());

        page.controller.newIntent(new Intent(context, MainActivity.class).putExtra("session", "s2").putExtra("profileId", first));
        // A new intent for the active profile opens the session with a script, without a reload.
        assertEquals("window.openSession(\"s2\")", Page.scripts().get(Page.scripts().size() - 1));

        // A new intent for another profile makes it active and reloads the page once, while the
        // session stays pending for targetSession.
        page.controller.newIntent(new Intent(context, MainActivity.class).putExtra("session", "s3").putExtra("profileId", second));
        assertEquals(second, ServerProfiles.activeId(context));
        assertEquals(1, shadowOf(page.web).getReloadInvocations());
        assertEquals("s3", page.bridge.targetSession());
    }

    @Test public void backAsksThePageFirst() {
        Page page = Page.open();
        // Recorder.answers sets what the script returns: "true" means the page handled back and
        // the activity stays, and "false" lets it finish.
        Page.Recorder.answers.put("window.handleBack()", "true");
        page.activity.onBackPressed();
        assertFalse(page.activity.isFinishing());
        Page.Recorder.answers.put("window.handleBack()", "false");
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }
}
