/*
 * Foreground service that keeps port forwards running. It posts a low-importance notification,
 * then runs a check every 2 s on the main thread. The check stops the service when no forward is
 * enabled, passes foreground and power state to the shared PortForwards, holds or releases a
 * partial wake lock, and updates the notification when the enabled count changes. Default-network
 * changes are debounced by 750 ms before PortForwards is told. On destroy the forwards are
 * stopped, unless the service stopped itself because nothing was enabled.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public class PortForwardService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted through the main-thread handler, so networkChanged always runs on the main looper,
     * whichever thread reported the change.
     */
    private final Runnable networkChanged = () -> {
        if (this.forwards != null) {
            this.forwards.networkChanged();
        }
    };
    private PortForwards forwards;
    private PowerManager.WakeLock wake;
    private ConnectivityManager connectivity;
    private boolean callbackRegistered;
    private Network registered;
    /**
     * Set when the check stops the service for having nothing enabled, so onDestroy skips stopAll
     * in that case.
     */
    private boolean idleStop;
    /**
     * -1 differs from any count of zero or more, so the first check always reposts the
     * notification with the real count.
     */
    private int lastCount = -1;
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                // A default-network callback reports the current network right after registering.
                // Skipping that first onAvailable keeps registration from looking like a network
                // change; a network that comes up later is one.
                private boolean initial = true;

                @Override
                public void onAvailable(Network network) {
                    if (initial) {
                        initial = false;
                        // registered is the network captured just before registering, so only a
                        // matching first report is skipped.
                        if (network.equals(registered)) return;
                    }
                    changed();
                }

                @Override
                public void onLost(Network network) {
                    changed();
                }

                private void changed() {
                    // Each new event restarts the 750 ms timer, so a burst of lost/available
                    // reports yields a single networkChanged call.
                    handler.removeCallbacks(networkChanged);
                    handler.postDelayed(networkChanged, 750L);
                }
            };
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (forwards == null || !forwards.hasEnabled()) {
                idleStop = true;
                stopSelf();
                return;
            }
            forwards.setForeground(MainActivity.visible);
            boolean background = LightMode.background(PortForwardService.this);
            forwards.powerMode(background);
            // The CPU is kept awake only when the forwards ask for it and the app is not in
            // background power mode.
            boolean keepAwake = forwards.needsKeepAlive() && !background;
            if (wake != null) {
                if (keepAwake && !wake.isHeld()) {
                    // The lock has a 600,000 ms (10 min) timeout. Because the check reruns every 2
                    // s, an expired lock shows as not held and is acquired again on the next pass.
                    wake.acquire(10 * 60_000L);
                } else if (!keepAwake && wake.isHeld()) {
                    wake.release();
                }
            }
            int count = forwards.enabledCount();
            if (count != lastCount) {
                getSystemService(NotificationManager.class)
                        .notify(8, notification(count));
                lastCount = count;
            }
            handler.postDelayed(this, 2000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("port-forwards", "SSH 端口转发",
                        NotificationManager.IMPORTANCE_LOW));
        // Going foreground happens before the fallible setup, so the notification is up even if
        // setup throws. If forwards stays null, the first check stops the service.
        startForeground(8, notification(0));
        try {
            forwards = PortForwards.shared(getApplicationContext());
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:PortForwards");
            connectivity = getSystemService(ConnectivityManager.class);
            registered = connectivity.getActiveNetwork();
            connectivity.registerDefaultNetworkCallback(networkCallback);
            // The flag is set only after a successful registration, so onDestroy unregisters only
            // a callback that was really registered.
            callbackRegistered = true;
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing before posting keeps a single check loop even when the service is started
        // repeatedly.
        handler.removeCallbacks(check);
        handler.post(check);
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clears both the periodic check and any pending debounced network callback, so neither
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (callbackRegistered) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        if (wake != null && wake.isHeld()) {
            wake.release();
        }
        if (forwards != null && !idleStop) {
            forwards.stopAll();
        }
        super.onDestroy();
    }

    /**
     * Id 8 matches the one used by startForeground, so notify replaces the foreground
     * notification. Tapping it opens MainActivity with the openPortForwards extra, and the
     * PendingIntent is immutable.
     */
    private Notification notification(int count) {
        return NotificationIcons.apply(this,
                new Notification.Builder(this, "port-forwards"))
                .setContentTitle("端口转发")
                .setContentText(count > 0 ? count + " 条转发已启用" : "正在准备连接")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 8,
                        new Intent(this, MainActivity.class).putExtra(
                                "openPortForwards", true),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
