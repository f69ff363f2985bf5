/*
 * Models playback speed for a hold gesture. Holding past HOLD_MS temporarily raises the rate, and
 * horizontal drag changes it in 0.5 steps. A vertical drag far enough makes the current rate the
 * selected one and marks it locked. end returns rate to the selected speed.
 */
package cool.ldd.kankanya.nativeapp;

final class PlaybackSpeed {
    static final long HOLD_MS = 400;
    private float selected = 1f, rate = 1f, x, y, step, lockedDistance, slop, holdBase = 2f; private long downAt; private boolean candidate, holding, locked, priorLocked;
    float rate() { return rate; } float selected() { return selected; } boolean locked() { return locked; } boolean holding() { return holding; } boolean candidate() { return candidate; }
    /**
     * One rate step is 12% of the width (at least 1 px). Locking needs a vertical travel of at
     * least 44 dp or 8% of the height.
     */
    void down(long now, float newX, float newY, float width, float height, float density, float touchSlop) { end(); x = newX; y = newY; step = Math.max(1f, width * 0.12f); lockedDistance = Math.max(density * 44f, height * 0.08f); slop = touchSlop; downAt = now; candidate = true; }
    /**
     * The hold starts from 2x when 1x is selected, otherwise from the selected speed; the prior
     * lock state is saved for end.
     */
    boolean activate(long now) { if (!candidate || holding || now - downAt < HOLD_MS) return false; candidate = false; holding = true; priorLocked = locked; locked = false; holdBase = selected == 1f ? 2f : selected; rate = holdBase; return true; }
    /**
     * With width 1000, step is 120, so a 250 px drag right gives 2 steps and a rate of 2 + 1.0 =
     * 3.0, clamped to 0.5..4.
     */
    void move(float newX, float newY) { if (candidate && Math.hypot(newX - x, newY - y) > slop) candidate = false; if (!holding || locked) return; int steps = (int) ((newX - x) / step); rate = Math.max(0.5f, Math.min(4f, holdBase + steps * 0.5f)); if (Math.abs(newY - y) >= lockedDistance) { selected = rate; locked = true; } }
    /**
     * A hold that never locked gives back the lock state from before the hold.
     */
    void end() { if (holding && !locked) locked = priorLocked; candidate = false; holding = false; rate = selected; }
    /**
     * Only multiples of 0.5 in 0.5..4 pass; 1.25 doubles to 2.5 and throws.
     */
    void select(float value) { if (value < 0.5f || value > 4f || value * 2f != (int) (value * 2f)) throw new IllegalArgumentException("half steps only"); selected = value; rate = value; locked = false; candidate = false; holding = false; }
    void restoreSelection(float value, boolean lockedValue) { select(value); locked = lockedValue; }
    void rejected(float value) {
        float safe = Math.round(value * 2f) / 2f;
        // Rounds to the nearest half step and keeps it only if within 0.01; 1.26 rounds to 1.5 but
        // is 0.24 away, so 1 is used.
        selected = Float.isNaN(value) || Float.isInfinite(value) || safe < 0.5f || safe > 4f || Math.abs(value - safe) > 0.01f ? 1f : safe;
        rate = selected; locked = false; candidate = false; holding = false;
    }
    boolean shouldApply(boolean active, boolean loaded) { return active && loaded; }
    void reset() { rate = 1f; selected = 1f; holding = false; candidate = false; locked = false; }
}
