/*
 * Converts "HH:MM" to minutes after midnight and tests whether a minute lies in a quiet window
 * that may wrap past midnight.
 */
package app.alteria.android;

final class QuietHours {
    static int minutes(String value) {
        if (value == null || !value.matches("[0-2][0-9]:[0-5][0-9]"))
            throw new IllegalArgumentException("请选择有效时间");
        int hours = Integer.parseInt(value.substring(0, 2));
        if (hours > 23) throw new IllegalArgumentException("请选择有效时间");
        return hours * 60 + Integer.parseInt(value.substring(3));
    }

    static boolean active(boolean enabled, int start, int end, int now) {
        if (!enabled || start == end) return false;
        // For start 1320 (22:00) and end 420 (07:00), 1380 is active and 600 is not.
        return start < end ? now >= start && now < end : now >= start || now < end;
    }
}
