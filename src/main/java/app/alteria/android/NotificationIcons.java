/*
 * Supplies notification icons and the accent colour according to LightMode. In normal mode it uses
 * the system sync icon with a slate colour. In light mode it uses the leaf badge drawable with
 * green and a composited large icon. Icons and the bitmap are built once into static fields and
 * reused, so they come from the first context that asks. refreshPosted re-applies the current
 * styling to every active notification of the app.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

final class NotificationIcons {
    private static final int GREEN = 0xff239b56;
    /**
     * These are filled lazily and never cleared, so each is created at most once per process.
     */
    private static Icon normalIcon;
    private static Icon lightIcon;
    private static Bitmap lightLargeIcon;

    static synchronized Icon current(Context context) {
        if (!LightMode.enabled(context)) {
            if (normalIcon == null) {
                normalIcon = Icon.createWithResource(context,
                        android.R.drawable.stat_notify_sync);
            }
            return normalIcon;
        }
        if (lightIcon == null) {
            lightIcon = Icon.createWithResource(context,
                    resource(context, "notification_leaf_badge"));
        }
        return lightIcon;
    }

    /**
     * getIdentifier looks the drawable up by name and returns 0 when no such resource exists.
     */
    private static int resource(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static synchronized Bitmap large(Context context) {
        if (!LightMode.enabled(context)) {
            // Returning null here makes apply clear any large icon in normal mode.
            return null;
        }
        if (lightLargeIcon == null) {
            // Builds a 128×128 composite. The app icon goes in the top-left 112×112. A white
            // circle of radius 28 centred at (100,100) spans 72 to 128. The green-tinted badge
            // fills that same 72 to 128 square, so it sits on the circle in the bottom-right
            // corner.
            lightLargeIcon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(lightLargeIcon);
            Drawable app = context.getDrawable(resource(context, "icon")).mutate();
            app.setBounds(0, 0, 112, 112);
            app.draw(canvas);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            canvas.drawCircle(100, 100, 28, paint);
            Drawable badge = context.getDrawable(resource(context, "notification_leaf_badge")).mutate();
            badge.setTint(GREEN);
            badge.setBounds(72, 72, 128, 128);
            badge.draw(canvas);
        }
        return lightLargeIcon;
    }

    static Notification.Builder apply(Context context, Notification.Builder builder) {
        return builder.setSmallIcon(current(context))
                .setLargeIcon(large(context))
                .setColor(LightMode.enabled(context) ? GREEN : 0xff344654);
    }

    static void refreshPosted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            Notification notification = status.getNotification();
            // recoverBuilder rebuilds a builder from the posted notification, and setOnlyAlertOnce
            // stops the repost from sounding or vibrating again.
            Notification.Builder builder = apply(context,
                    Notification.Builder.recoverBuilder(context, notification))
                    .setOnlyAlertOnce(true);
            // The public version, shown in place of hidden content, is restyled separately because
            // it is its own Notification.
            if (notification.publicVersion != null) {
                builder.setPublicVersion(apply(context,
                        Notification.Builder.recoverBuilder(context,
                                notification.publicVersion))
                        .setOnlyAlertOnce(true).build());
            }
            // Posting with the same tag and id replaces the existing notification instead of
            // adding one.
            manager.notify(status.getTag(), status.getId(), builder.build());
        }
    }
}
