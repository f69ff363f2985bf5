/*
 * Tracks a 3-second idle timer that starts when auto-hide becomes allowed and restarts on each
 * interaction. shouldHide turns true after 3000 ms, and remaining reports the full delay while
 * hiding is not allowed.
 */
package cool.ldd.kankanya.nativeapp;

final class PlayerAutoHide {
    static final long DELAY_MS = 3000;
    private boolean eligible;
    private long lastInteraction;

    void update(long now, boolean canAutoHide) {
        if (canAutoHide && !eligible) lastInteraction = now;
        eligible = canAutoHide;
    }

    void interact(long now) {
        lastInteraction = now;
    }

    boolean shouldHide(long now) {
        return eligible && now - lastInteraction >= DELAY_MS;
    }

    long remaining(long now) {
        return eligible ? Math.max(0, DELAY_MS - (now - lastInteraction)) : DELAY_MS;
    }

    void reset() {
        eligible = false;
        lastInteraction = 0;
    }
}
