/*
 * Covers a protected view with a full-screen lock screen and uncovers it only after device
 * authentication. The lock and screenshot settings live in the "app-security" preferences. The
 * constructor adds the cover to the root layout and locks at once if the lock is enabled; stop()
 * locks again, and resume() and change() both run authenticate(). authenticate() shows a biometric
 * prompt on P and later, and otherwise, or when biometrics are unusable, launches the system
 * credential screen. Only one attempt runs at a time: pending holds its callback and generation
 * tags it so that late callbacks are dropped.
 */
package app.alteria.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

final class AppLock {
	/**
	 * Request code the activity must match before it passes the result on to credentialResult().
	 */
	static final int CREDENTIAL_REQUEST = 86;
	private final Activity activity;
	private final View protectedView;
	private final ScrollView lockScreen;
	private final LinearLayout cover;
	private final TextView title;
	private final TextView subtitle;
	private final TextView privacy;
	private final Button unlockButton;
	/**
	 * Callback of the one authentication in flight, or null when none is running; while it is set,
	 * resume(), change() and changeScreenshots() refuse to start.
	 */
	private Consumer<Boolean> pending;
	private CancellationSignal signal;
	/**
	 * True from launching the credential activity until credentialResult(); while it is set,
	 * stop() skips cancel(), because opening that screen stops the activity itself.
	 */
	private boolean credentialPending;
	// Incremented per authentication attempt so stale callbacks are ignored.
	private int generation;
	/**
	 * Volatile, so a read through locked() on another thread sees the latest value.
	 */
	private volatile boolean locked;

	AppLock(Activity activity, FrameLayout root, View protectedView) {
		this.activity = activity;
		this.protectedView = protectedView;
		lockScreen = new ScrollView(activity);
		lockScreen.setFillViewport(true);
		lockScreen.setVerticalScrollBarEnabled(false);
		cover = new LinearLayout(activity);
		cover.setOrientation(LinearLayout.VERTICAL);
		cover.setGravity(Gravity.CENTER);
		cover.setPadding(dp(28), dp(24), dp(28), dp(24));
		// Clickable, so touches on the cover are consumed instead of falling through to views
		// below it in the root layout.
		cover.setClickable(true);
		FrameLayout logoFrame = new FrameLayout(activity);
		logoFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		ImageView logo = new ImageView(activity);
		logo.setImageResource(R.drawable.lock_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo.setBackground(rounded(Color.WHITE, 30));
		// Clips the image to the rounded white background so the logo shows the same corners.
		logo.setClipToOutline(true);
		logoFrame.addView(logo, new FrameLayout.LayoutParams(dp(128), dp(128)));
		cover.addView(logoFrame, new LinearLayout.LayoutParams(dp(128), dp(128)));
		title = new TextView(activity);
		title.setText("Pocket Agent");
		title.setTextSize(25);
		title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		title.setGravity(Gravity.CENTER);
		addSpaced(title, 24);
		subtitle = new TextView(activity);
		subtitle.setText("已锁定 · 验证身份后继续");
		subtitle.setTextSize(14);
		subtitle.setGravity(Gravity.CENTER);
		addSpaced(subtitle, 10);
		unlockButton = new Button(activity);
		unlockButton.setText("解锁应用");
		unlockButton.setTextSize(15);
		unlockButton.setAllCaps(false);
		unlockButton.setMinHeight(dp(52));
		unlockButton.setMinimumHeight(dp(52));
		unlockButton.setElevation(0);
		unlockButton.setOnClickListener(v -> resume());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(224), dp(52));
		buttonParams.topMargin = dp(36);
		cover.addView(unlockButton, buttonParams);
		privacy = new TextView(activity);
		privacy.setText("指纹或锁屏密码验证\n后台任务继续运行");
		privacy.setTextSize(12);
		privacy.setGravity(Gravity.CENTER);
		privacy.setLineSpacing(dp(5), 1);
		addSpaced(privacy, 18);
		// Colours are set here and again on every lock(), so a theme change shows the next time
		// the screen locks.
		applyAppearance();
		lockScreen.addView(cover, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		lockScreen.setVisibility(View.GONE);
		root.addView(lockScreen, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (enabled()) lock();
	}

	/**
	 * Converts density-independent units to pixels with rounding; for example, at density 2.75,
	 * dp(52) = round(143.0) = 143 px.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private GradientDrawable rounded(int color, int radius) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(radius));
		return background;
	}

	private void addSpaced(View view, int topDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(topDp);
		cover.addView(view, params);
	}

	private void applyAppearance() {
		String saved = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE)
				.getString("theme", "system");
		int night = activity.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
		// && binds tighter than ||, so "dark" forces dark, "light" forces light, and any other
		// value, including the default "system", follows the night-mode bits.
		boolean dark = "dark".equals(saved)
				|| !"light".equals(saved) && night == Configuration.UI_MODE_NIGHT_YES;
		int buttonColor = dark ? 0xFF9FC2FF : 0xFF2463D4;
		cover.setBackgroundColor(dark ? 0xFF151719 : 0xFFF4F6F8);
		title.setTextColor(dark ? 0xFFF0F2F4 : 0xFF24282C);
		subtitle.setTextColor(dark ? 0xFFB5BDC8 : 0xFF626C7A);
		privacy.setTextColor(dark ? 0xFF929CAA : 0xFF737E8C);
		unlockButton.setTextColor(dark ? 0xFF172B48 : Color.WHITE);
		// Ripple in white at alpha 0x30; with a null mask, the ripple is bounded by the rounded
		// content drawable.
		unlockButton.setBackground(new RippleDrawable(
				ColorStateList.valueOf(0x30FFFFFF), rounded(buttonColor, 26), null));
	}

	boolean enabled() {
		return activity.getSharedPreferences("app-security", Activity.MODE_PRIVATE)
				.getBoolean("app-lock", false);
	}

	private boolean allowScreenshots() {
		return activity.getSharedPreferences("app-security", Activity.MODE_PRIVATE)
				.getBoolean("allow-unlocked-screenshots", false);
	}

	private void updateScreenProtection() {
		// Locked always sets FLAG_SECURE; when unlocked, it stays set only while the lock is
		// enabled and screenshots are not allowed, and otherwise it is cleared.
		if (locked || enabled() && !allowScreenshots()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	void changeScreenshots(boolean allow, Consumer<Boolean> done) {
		// Refuses while locked, while an attempt is pending, or while the lock is off, reporting
		// false without writing anything.
		if (locked || pending != null || !enabled()) {
			done.accept(false);
			return;
		}
		// commit() writes synchronously and returns whether it succeeded, so the window flag is
		// updated only once the value is stored.
		boolean saved = activity.getSharedPreferences(
				"app-security", Activity.MODE_PRIVATE)
				.edit().putBoolean("allow-unlocked-screenshots", allow).commit();
		if (saved) updateScreenProtection();
		done.accept(saved);
	}

	String state() {
		// Any exception from put() is swallowed, so the caller may receive a partial object;
		// "reason" is included whatever the availability.
		JSONObject state = new JSONObject();
		try {
			KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
			state.put("enabled", enabled());
			state.put("locked", locked);
			state.put("allowScreenshots", allowScreenshots());
			state.put("available", keyguard != null && keyguard.isDeviceSecure());
			state.put("reason", "请先在系统设置中设置锁屏密码并录入指纹");
		} catch (Exception ignored) {
		}
		return state.toString();
	}

	boolean locked() {
		return locked;
	}

	private void lock() {
		applyAppearance();
		// locked must be true before updateScreenProtection() so that FLAG_SECURE is set before
		// the cover appears, and the soft keyboard is closed through the protected view's window
		// token.
		locked = true;
		updateScreenProtection();
		protectedView.setVisibility(View.INVISIBLE);
		protectedView.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		lockScreen.setVisibility(View.VISIBLE);
		lockScreen.bringToFront();
		InputMethodManager input = activity.getSystemService(InputMethodManager.class);
		if (input != null) input.hideSoftInputFromWindow(protectedView.getWindowToken(), 0);
	}

	private void unlock() {
		// locked is cleared before updateScreenProtection(), otherwise the flag could not be
		// removed even when screenshots are allowed.
		locked = false;
		lockScreen.setVisibility(View.GONE);
		protectedView.setVisibility(View.VISIBLE);
		protectedView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		updateScreenProtection();
		MainActivity.visible = true;
		// Each page function is called only if it exists, guarded by &&, so a page without it does
		// not throw.
		if (protectedView instanceof WebView) {
			((WebView) protectedView).evaluateJavascript(
					"window.setAppForeground&&window.setAppForeground(true);"
					+ "window.refreshPermissions&&window.refreshPermissions();"
					+ "window.acknowledgeConversation&&window.acknowledgeConversation()", null);
		}
	}

	void resume() {
		// No-op when unlocked or mid-attempt, so repeated taps never stack prompts; a failed check
		// simply leaves the screen locked.
		if (!locked || pending != null) return;
		authenticate(success -> {
			if (success) unlock();
		});
	}

	void stop() {
		if (enabled()) lock();
		// A pending credential attempt is kept so that its result can still arrive through
		// credentialResult() after the activity returns.
		if (!credentialPending) cancel();
	}

	void cancel() {
		// Bumping generation first makes any callback already queued for the old attempt fail its
		// token check; pending is cleared before the waiter hears false, so the waiter can start
		// again at once.
		generation++;
		if (signal != null) signal.cancel();
		signal = null;
		Consumer<Boolean> waiting = pending;
		pending = null;
		if (waiting != null) waiting.accept(false);
	}

	/**
	 * Both enabling and disabling require a successful authentication first.
	 */
	void change(boolean enabled, Consumer<Boolean> done) {
		if (pending != null || locked) {
			done.accept(false);
			return;
		}
		authenticate(success -> {
			if (success) {
				success = activity.getSharedPreferences(
						"app-security", Activity.MODE_PRIVATE)
						.edit().putBoolean("app-lock", enabled).commit();
				// The credential screen stops this activity, which locks it; the check just passed
				// unlocks it again.
				if (success && locked) unlock();
				else if (success) updateScreenProtection();
			}
			done.accept(success);
		});
	}

	private void finish(int token, boolean success) {
		// Drops results from superseded attempts; state is cleared before the callback runs, so
		// the callback may start a new authentication.
		if (token != generation || pending == null) return;
		Consumer<Boolean> callback = pending;
		pending = null;
		signal = null;
		callback.accept(success);
	}

	private void authenticate(Consumer<Boolean> done) {
		KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
		// Without a secure lock screen, there is nothing to verify against, so it fails at once
		// without setting pending.
		if (keyguard == null || !keyguard.isDeviceSecure()) {
			done.accept(false);
			return;
		}
		pending = done;
		// For example, with generation at 3 this attempt takes token 4; a later cancel() raises it
		// to 5, so finish(4, …) is ignored.
		int token = ++generation;
		// BiometricPrompt exists only from P (API 28), so older devices go straight to the
		// credential screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			credential(token);
			return;
		}
		try {
			BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
					.setTitle("解锁 Pocket Agent")
					.setSubtitle("使用指纹或系统锁屏凭据验证身份");
			// From R, the prompt itself accepts the device credential; on P and Q, a negative
			// button is required, and here it opens the credential screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				builder.setAllowedAuthenticators(
						BiometricManager.Authenticators.BIOMETRIC_STRONG
						| BiometricManager.Authenticators.DEVICE_CREDENTIAL);
			} else {
				builder.setNegativeButton(
						"使用锁屏密码", activity.getMainExecutor(),
						(dialog, which) -> credential(token));
			}
			signal = new CancellationSignal();
			builder.build().authenticate(signal, activity.getMainExecutor(),
					new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(
						BiometricPrompt.AuthenticationResult result) {
					finish(token, true);
				}

				@Override
				public void onAuthenticationError(int code, CharSequence message) {
					// Ignored when stale, or when the credential screen has already taken over
					// this attempt.
					if (token != generation || pending == null || credentialPending) return;
					// Fall back to the device credential when biometrics are unusable.
					if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
							|| code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
							|| code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
							|| code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
							|| code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
						credential(token);
					} else {
						// Any other error, such as the user cancelling, ends the attempt with
						// false.
						finish(token, false);
					}
				}
			});
		} catch (RuntimeException ignored) {
			// If building or showing the prompt throws, the attempt falls back to the credential
			// screen with the same token.
			credential(token);
		}
	}

	private void credential(int token) {
		// Same guard as the error path, so the credential screen is launched at most once per
		// attempt.
		if (token != generation || pending == null || credentialPending) return;
		try {
			Intent intent = activity.getSystemService(KeyguardManager.class)
					.createConfirmDeviceCredentialIntent("解锁 Pocket Agent", "请输入系统锁屏凭据");
			// A null intent means no secure lock is set, so the attempt fails.
			if (intent == null) finish(token, false);
			else {
				credentialPending = true;
				activity.startActivityForResult(intent, CREDENTIAL_REQUEST);
			}
		} catch (RuntimeException ignored) {
			credentialPending = false;
			finish(token, false);
		}
	}

	void credentialResult(int result) {
		if (!credentialPending) return;
		credentialPending = false;
		// Passes the current generation, so the token check passes, but finish() still returns if
		// cancel() already cleared pending; only RESULT_OK counts as success.
		finish(generation, result == Activity.RESULT_OK);
	}
}
