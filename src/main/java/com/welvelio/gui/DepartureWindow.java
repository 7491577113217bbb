/*
 * Splits server time into repeating 1200-tick cycles: boarding for ticks 0 to 299, launching for
 * 300 to 419, and waiting for the rest.
 */
package com.welvelio.gui;

final class DepartureWindow {
    static final long CYCLE = 1_200L, BOARDING = 300L, LAUNCH_END = 420L;
    private DepartureWindow() {}
    enum Phase { BOARDING, LAUNCHING, WAITING }

    static Phase phase(long now) {
        long at = Math.floorMod(now, CYCLE);
        return at < BOARDING ? Phase.BOARDING : at < LAUNCH_END ? Phase.LAUNCHING : Phase.WAITING;
    }

    static boolean open(long now) { return phase(now) == Phase.BOARDING; }
    /**
     * Gives the ticks until the current phase ends. For now = 1560, at is 360, so the result is
     * 420 − 360 = 60, and progress is 60 / 120 = 0.5.
     */
    static long remaining(long now) {
        long at = Math.floorMod(now, CYCLE);
        return (at < BOARDING ? BOARDING : at < LAUNCH_END ? LAUNCH_END : CYCLE) - at;
    }

    static long nextBoarding(long now) {
        return open(now) ? now : now + CYCLE - Math.floorMod(now, CYCLE);
    }

    static double progress(long now) {
        // The result is the share left, 1.0 at the start of a phase.
        return remaining(now) / (double) (phase(now) == Phase.BOARDING ? BOARDING : phase(now) == Phase.LAUNCHING ? LAUNCH_END - BOARDING : CYCLE - LAUNCH_END);
    }
}
