/*
 * Tracks picture-in-picture state for the player. canEnter decides whether entry is allowed from
 * the platform level and playback conditions, leaving records that entry may be underway, and
 * modeChanged records the mode the system reports. stopped and resumed each clear every flag;
 * after stopped, mode changes are ignored and visible() stays false until resumed.
 */
package cool.ldd.kankanya.nativeapp;

import android.os.Build;

final class PictureInPicturePlayback {
    private boolean entering;
    private boolean visible;
    private boolean restoring;
    private boolean stopped;
    static boolean canEnter(int sdk, boolean native_, boolean enabled, boolean video, boolean playing, boolean ready, boolean locked, boolean casting, boolean call, boolean userPaused) { return sdk >= Build.VERSION_CODES.O && native_ && enabled && video && playing && ready && !locked && !casting && !call && !userPaused; }
    void leaving(boolean playing) { entering = playing; }
    /**
     * Leaving the mode sets restoring, so transitioning() keeps reporting true until resumed or
     * stopped clears it.
     */
    void modeChanged(boolean inside) { if (stopped) return; visible = inside; entering = false; restoring = !inside; }
    boolean keepOnPause(boolean modeRequested) { return !stopped && (visible || entering || modeRequested); }
    boolean transitioning() { return entering || visible || restoring; }
    boolean visible() { return visible && !stopped; }
    void stopped() { stopped = true; entering = false; visible = false; restoring = false; }
    void resumed() { stopped = false; entering = false; visible = false; restoring = false; }
    boolean acceptAction(int requestCode, int expected, boolean ready, boolean online) { return visible() && ready && online && requestCode == expected; }
    /**
     * The ratio is scaled by 10000 and clamped to 4185..23900; 1920x1080 gives 19200000/1080 ≈
     * 17778, and a zero or negative side gives 0.
     */
    static int aspect(int width, int height) { if (width <= 0 || height <= 0) return 0; return (int) Math.max(4185, Math.min(23900, Math.round(width * 10000.0D / height))); }
}
