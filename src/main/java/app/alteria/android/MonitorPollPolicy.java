/*
 * Decides when the next monitor poll is due, using the time the last poll finished, foreground
 * state, manual mode and the count of consecutive failures; finish records each outcome and reset
 * makes the next check due at once.
 */
package app.alteria.android;

final class MonitorPollPolicy {
    private long finished = -1;
    private boolean active;
    private int failures;

    synchronized boolean due(long now, boolean foreground, boolean manual) {
        return finished < 0 || now - finished >= interval(foreground, manual);
    }

    private long interval(boolean foreground, boolean manual) {
        if (!foreground) {
            return 3000L;
        }
        if (failures > 0) {
            // Foreground backoff doubles from 30 s: failures 1→30 s, 2→60 s, 3→120 s, 4→240 s, and
            // 5 or more would be 480 s but is capped at 300 s.
            return Math.min(300000L, 30000L << Math.min(failures - 1, 4));
        }
        if (manual) {
            return 3000L;
        }
        return active ? 15000L : 60000L;
    }

    synchronized void finish(long now, boolean success, boolean currentActive) {
        finished = now;
        if (success) {
            failures = 0;
            active = currentActive;
        } else {
            failures = Math.min(10, failures + 1);
        }
    }

    synchronized void reset() {
        finished = -1;
        failures = 0;
    }
}
