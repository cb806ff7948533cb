/*
 * Decides for each completed task whether to raise a banner, sound or vibration, allowing at most
 * one alert per ten-second window while counting completions; callers pass the current time, and
 * the policy keeps the last alert time and the running count under its own lock.
 */
package app.alteria.android;

final class CompletionAlertPolicy {
    static final long COOLDOWN_MS = 10_000;

    static final class Decision {
        final boolean banner;
        final boolean sound;
        final boolean vibration;
        final boolean alert;
        final int count;

        Decision(boolean banner, boolean sound, boolean vibration, int count) {
            this.banner = banner;
            this.sound = sound;
            this.vibration = vibration;
            alert = banner || sound || vibration;
            this.count = count;
        }
    }

    private long lastAlertAt;
    private int count;

    CompletionAlertPolicy(long lastAlertAt, int count) {
        this.lastAlertAt = lastAlertAt;
        this.count = count;
    }

    synchronized Decision completed(long now, boolean focused, boolean banner, boolean sound) {
        return completed(now, focused, banner, sound, false);
    }

    synchronized Decision completed(long now, boolean focused, boolean banner, boolean sound,
                                    boolean vibration) {
        // A negative lastAlertAt means no alert has fired yet, and a clock reading earlier than
        // the last alert also counts as expired; e.g. last 1000 and now 11000 give 10000 >=
        // cooldown, so the count restarts at 1.
        boolean windowExpired = lastAlertAt < 0 || now < lastAlertAt
                || now - lastAlertAt >= COOLDOWN_MS;
        if (windowExpired) count = 0;
        count = Math.min(999, count + 1);
        // Focused or silent completions leave lastAlertAt unchanged, so the next completion still
        // sees an expired window and resets the count again.
        boolean aggregate = windowExpired && !focused && (banner || sound || vibration);
        if (aggregate) lastAlertAt = now;
        return new Decision(
                aggregate && banner,
                aggregate && sound,
                aggregate && vibration,
                count);
    }

    synchronized long lastAlertAt() {
        return lastAlertAt;
    }

    synchronized int count() {
        return count;
    }
}
