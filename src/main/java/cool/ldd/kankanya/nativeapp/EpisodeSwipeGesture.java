/*
 * Classifies one touch gesture as a swipe to the previous or next episode, a tap, or nothing, from
 * begin, move and finish calls that carry a point, a timestamp and a token. begin starts tracking
 * only when the thresholds and the point are valid. move and finish ignore events while inactive,
 * and they end the gesture on a different token, a timestamp that goes backwards or a non-finite
 * point. finish reports a swipe if the final point qualifies, otherwise TAP if movement never
 * passed the touch slop.
 */
package cool.ldd.kankanya.nativeapp;

public final class EpisodeSwipeGesture {
    public static final int NONE = 0;
    public static final int PREVIOUS = -1;
    public static final int NEXT = 1;
    public static final int TAP = 2;

    private final float touchSlopPx;
    private final float distancePx;
    private boolean active;
    private boolean dragged;
    private float startX;
    private float startY;
    private long lastTime;
    private int token;

    public EpisodeSwipeGesture(float touchSlopPx, float distancePx) {
        this.touchSlopPx = touchSlopPx;
        this.distancePx = distancePx;
    }

    public void begin(float x, float y, long timeMillis, int eventToken) {
        // With invalid thresholds or input the gesture stays inactive, so every later move and
        // finish returns NONE.
        cancel();
        if (!finite(touchSlopPx) || touchSlopPx < 0f || !finite(distancePx)
                || distancePx <= touchSlopPx || !finite(x) || !finite(y) || timeMillis < 0) return;
        startX = x;
        startY = y;
        lastTime = timeMillis;
        token = eventToken;
        dragged = false;
        active = true;
    }

    public int move(float x, float y, long timeMillis, int eventToken) {
        if (!validTimeAndToken(timeMillis, eventToken)) return NONE;
        if (!finite(x) || !finite(y)) {
            cancel();
            return NONE;
        }
        double dx = (double) x - startX;
        double dy = (double) y - startY;
        // Once set, dragged stays true for the rest of the gesture, even if the finger comes back.
        if (Math.hypot(dx, dy) > touchSlopPx) dragged = true;
        // With distance 48, dx = 60 and dy = 20 gives NEXT, while dx = -50 and dy = 50 gives NONE
        // because a tie is not horizontal.
        if (Math.abs(dx) < distancePx || Math.abs(dx) <= Math.abs(dy)) return NONE;
        return dx > 0 ? NEXT : PREVIOUS;
    }

    public int finish(float x, float y, long timeMillis, int eventToken) {
        int result = move(x, y, timeMillis, eventToken);
        // Read before cancel clears active; if move ended the gesture on bad input, active is
        // already false and no TAP results.
        boolean tap = active && !dragged;
        cancel();
        if (result != NONE) return result;
        return tap ? TAP : NONE;
    }

    public void cancel() {
        active = false;
    }

    public boolean active() { return active; }

    /**
     * Reports false once the gesture has ended, whatever the stale flag holds.
     */
    public boolean dragged() { return active && dragged; }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    // Events must belong to the current gesture and arrive in time order; anything else ends it.
    private boolean validTimeAndToken(long timeMillis, int eventToken) {
        if (!active) return false;
        if (eventToken != token || timeMillis < lastTime) {
            cancel();
            return false;
        }
        lastTime = timeMillis;
        return true;
    }
}
