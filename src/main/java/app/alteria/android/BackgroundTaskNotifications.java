/*
 * Posts a background-task completion or failure notification when the user option for that kind is
 * on. It picks a channel: a silent low-importance one during quiet hours or within the cooldown
 * after the last audible alert, otherwise the completion or failures channel from MonitorService.
 * Every post uses id 9108, so a new one replaces the one before, and the class lock guards
 * lastAlert.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class BackgroundTaskNotifications {
    /**
     * Elapsed time of the last audible post; 0 means none yet, so the first alert is never held
     * back by the cooldown.
     */
    private static long lastAlert;

    static synchronized void show(Context context, String title, String body,
                                  boolean isCompletion, String launchExtra) {
        // Passes null as the downloadId extra.
        show(context, title, body, isCompletion, launchExtra, null);
    }

    static synchronized void show(Context context, String title, String body,
                                  boolean isCompletion, String launchExtra,
                                  String resourceId) {
        // The option defaults to enabled when no value is stored.
        if (!MonitorService.option(context, isCompletion ? "complete" : "failure", true))
            return;
        try {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists is allowed, so this runs on every call.
            NotificationChannel quiet = new NotificationChannel(
                    "background_task_quiet", "后台任务 · 静默",
                    NotificationManager.IMPORTANCE_LOW);
            quiet.setSound(null, null);
            quiet.enableVibration(false);
            manager.createNotificationChannel(quiet);
            if (manager.getNotificationChannel(MonitorService.completionChannel(context)) == null)
                MonitorService.createCompletionChannels(context);
            long now = SystemClock.elapsedRealtime();
            // Alerts during quiet hours or within 10 seconds of the last one go to the silent channel.
            boolean silent = MonitorService.quietHours(context)
                    || (lastAlert > 0 && now - lastAlert < CompletionAlertPolicy.COOLDOWN_MS);
            String channel = silent
                    ? "background_task_quiet" : isCompletion
                    ? MonitorService.completionChannel(context)
                    : MonitorService.alertChannel(context, "failures");
            // A fixed request code with FLAG_UPDATE_CURRENT means the extras of the latest post
            // replace those of earlier ones.
            PendingIntent intent = PendingIntent.getActivity(context, 9108,
                    new Intent(context, MainActivity.class)
                            .putExtra(launchExtra, true)
                            .putExtra("downloadId", resourceId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(9108, NotificationIcons.apply(context,
                            new Notification.Builder(context, channel))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .build());
            // Only audible posts restart the cooldown. Example with the 10-second cooldown: alerts
            // at 0 s, 4 s and 12 s give audible, silent, audible.
            if (!silent) lastAlert = now;
        } catch (RuntimeException ignored) {}
    }
}
