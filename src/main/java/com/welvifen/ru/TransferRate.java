/*
 * Estimates bytes per second over the last five wall-clock seconds from byte counts kept in
 * per-second slots.
 */
package com.welvifen.ru;

final class TransferRate {
    private static final int WINDOW_SECONDS = 5;

    // Ring buffer of byte counts per wall-clock second.
    private final long[] at = new long[WINDOW_SECONDS];
    private final long[] bytes = new long[WINDOW_SECONDS];
    private long started = -1L;

    void add(long amount, long now) {
        // The first call fixes the start time that caps the averaging window.
        if (started < 0L) started = now;
        long second = now / 1_000L;
        // For example, now = 12,300 ms gives second 12 and slot 2. A stale second in that slot is
        // reset first.
        int slot = (int) (second % WINDOW_SECONDS);
        if (at[slot] != second) {
            at[slot] = second;
            bytes[slot] = 0L;
        }
        bytes[slot] += amount;
    }

    double speed(long now) {
        if (started < 0L) return 0.0;
        long completed = now / 1_000L;
        long sum = 0L;
        for (int i = 0; i < WINDOW_SECONDS; i++) {
            long second = at[i];
            // Counts only the current second and the four before it.
            if (second <= completed && second > completed - WINDOW_SECONDS) {
                sum += bytes[i];
            }
        }
        long activeMillis = now - started;
        long partialSecond = now % 1_000L;
        long observedWindow = partialSecond + 1_000L * (WINDOW_SECONDS - 1L);
        // With now = 12,300 and started = 10,000, min(2,300, 4,300) gives a 2,300 ms divisor. The
        // divisor is never below 1,000 ms.
        long denominator = Math.max(1_000L, Math.min(activeMillis, observedWindow));
        return sum * 1_000.0 / denominator;
    }
}
