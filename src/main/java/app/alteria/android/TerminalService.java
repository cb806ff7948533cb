/*
 * Foreground service that stays up while the shared SshTerminal reports kept connections, holding
 * a partial wake lock and a high-performance Wi-Fi lock whenever LightMode.background is false.
 * onCreate publishes the instance, shows the ongoing notification, creates the locks and starts a
 * main-thread check that repeats every 15 seconds until no kept connection remains, then stops the
 * service. refresh() lets other code reapply the lock rule on the live instance; onDestroy clears
 * the instance, cancels the check and releases held locks.
 */
package app.alteria.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Keeps process-scoped SSH sessions alive only while at least one remains open.
 */
public class TerminalService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; volatile so refresh() called from any thread sees
	 * the latest value.
	 */
	private static volatile TerminalService current;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PowerManager.WakeLock wake;
	private WifiManager.WifiLock wifi;

	private final Runnable check = new Runnable() {
		@Override public void run() {
			if (!SshTerminal.shared(getApplicationContext()).hasKeptConnections()) {
				stopSelf();
				return;
			}
			updateLocks();
			handler.postDelayed(this, 15000);
		}
	};

	/** Apply background-setting changes while a persistent session remains alive. */
	static void refresh() {
		TerminalService service = current;
		// Posting runs updateLocks on the main thread, the same thread as the periodic check and
		// lifecycle calls.
		if (service != null) service.handler.post(service::updateLocks);
	}

	private void updateLocks() {
		// Locks are held only while LightMode.background reports false.
		boolean required = !LightMode.background(this);
		try {
			// Each lock changes only when its held state differs from the required one, so it is
			// never acquired twice or released while unheld.
			if (wake != null && wake.isHeld() != required) {
				if (required) wake.acquire();
				else wake.release();
			}
			if (wifi != null && wifi.isHeld() != required) {
				if (required) wifi.acquire();
				else wifi.release();
			}
		} catch (RuntimeException ignored) {
			// Lock changes may fail; the service keeps running without them.
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		current = this;
		NotificationManager nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel("ssh", "SSH 保持连接", NotificationManager.IMPORTANCE_LOW));
		Notification notice = NotificationIcons.apply(this,
				new Notification.Builder(this, "ssh"))
				.setContentTitle("SSH 保持连接")
				.setContentText("正在维持所选终端的后台连接")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
				.build();
		// The ongoing notification is shown before the locks are created, so the service is in the
		// foreground even if lock setup fails.
		startForeground(2, notice);
		try {
			wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlteRia:SSH");
			wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AlteRia:SSH");
			updateLocks();
		} catch (RuntimeException ignored) {
			// The locks are optional; the foreground service must still start.
		}
		handler.post(check);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		updateLocks();
		// The system does not recreate the service after killing it; a new start must come from
		// the app.
		return START_NOT_STICKY;
	}
	@Override public IBinder onBind(Intent intent) { return null; }
	@Override public void onDestroy() {
		current = null;
		handler.removeCallbacksAndMessages(null);
		if (wifi != null && wifi.isHeld()) wifi.release();
		if (wake != null && wake.isHeld()) wake.release();
		super.onDestroy();
	}
}
