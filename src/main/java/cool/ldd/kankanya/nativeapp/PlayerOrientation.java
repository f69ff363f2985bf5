/*
 * Remembers the orientation in force before the player first switches to landscape, so release
 * hands it back once and clears it. toggle returns the opposite orientation.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.pm.ActivityInfo;

final class PlayerOrientation {
    private Integer previous;
    static boolean phoneControls(boolean television, boolean leanback) { return !television && !leanback; }
    void begin(int current, boolean switchesToLandscape) { if (switchesToLandscape && previous == null) previous = current; }
    int toggle(boolean landscape) { return landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; }
    Integer release() { Integer value = previous; previous = null; return value; }
}
