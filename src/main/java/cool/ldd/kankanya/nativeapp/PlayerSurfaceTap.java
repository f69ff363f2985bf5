/*
 * Classifies a touch on the player surface as a tap. The touch must start on the full surface,
 * stay within touch slop, and lift within 400 ms away from a control. manuallyHidden is a separate
 * flag set by hide and cleared by wake.
 */
package cool.ldd.kankanya.nativeapp;

final class PlayerSurfaceTap {
    boolean manuallyHidden;
    private boolean sequence, candidate;
    private long downAt;
    private float downX, downY, slop;

    void down(boolean fullSurface, float x, float y, long now, float touchSlop) {
        sequence = fullSurface;
        candidate = fullSurface;
        downX = x;
        downY = y;
        downAt = now;
        slop = touchSlop;
    }

    void move(float x, float y) {
        if (Math.hypot(x - downX, y - downY) > slop) candidate = false;
    }

    void cancelTap() {
        candidate = false;
    }

    boolean ownsSequence() {
        return sequence;
    }

    boolean up(long now, boolean underControl) {
        boolean tap = candidate && !underControl && now - downAt < 400L;
        // The reset runs before returning, so every up ends the sequence whether or not it was a
        // tap.
        reset();
        return tap;
    }

    void reset() {
        candidate = false;
        sequence = false;
    }

    void hide() {
        manuallyHidden = true;
    }

    void wake() {
        manuallyHidden = false;
    }
}
