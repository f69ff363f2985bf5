package cool.ldd.kankanya.nativeapp;

final class PlayerOrientation {
    private Integer previous;
    static boolean phoneControls(boolean layoutLandscape, boolean dedicatedTabletLandscape) { return !layoutLandscape && !dedicatedTabletLandscape; }
    /**
     * Only the first orientation is kept until release(), so repeated begin() calls do not
     * overwrite it.
     */
    void begin(int current, boolean switchesToLandscape) { if (switchesToLandscape && previous == null) previous = current; }
    // 1 = portrait, 0 = landscape (ActivityInfo screen orientation values)
    int toggle(boolean landscape) { return landscape ? 1 : 0; }
    /**
     * Returns null if begin() never recorded anything.
     */
    Integer release() { Integer value = previous; previous = null; return value; }
}
