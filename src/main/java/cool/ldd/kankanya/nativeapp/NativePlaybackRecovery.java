/*
 * Tracks automatic retries of playback after transport errors. onError hands out at most
 * MAX_ATTEMPTS delayed Attempt objects, with no more than one pending at a time. consume accepts
 * an attempt only if it is still the pending one and the caller's generation and state still
 * match. The last position and play intent are kept so a retry can resume from there.
 */
package cool.ldd.kankanya.nativeapp;

import android.media.MediaPlayer;

final class NativePlaybackRecovery {
    static final int MAX_ATTEMPTS = 3;

    static final class Attempt {
        final int number;
        final long delayMs;
        final int generation;
        final int positionMs;

        Attempt(int number, int generation, int positionMs) {
            this.number = number;
            this.generation = generation;
            this.positionMs = positionMs;
            // The delay doubles with each attempt: attempts 1, 2 and 3 wait 1000, 2000 and 4000
            // ms.
            delayMs = 1000L << (number - 1);
        }
    }

    private int attempts;
    private Attempt pending;
    private int positionMs;
    private boolean requestedPlay;

    void beginEpisode(int position) {
        attempts = 0;
        continuePlayback(position, true);
    }

    /**
     * Resets the count, so automatic retries get their full budget again.
     */
    void manualRetry() {
        attempts = 0;
        pending = null;
    }

    void continuePlayback(int position, boolean wantPlay) {
        positionMs = Math.max(0, position);
        pending = null;
        requestedPlay = wantPlay;
    }

    void requestPlay(boolean wantPlay) {
        requestedPlay = wantPlay;
        if (!wantPlay) pending = null;
    }

    boolean requestedPlay() { return requestedPlay; }
    boolean pending() { return pending != null; }
    int positionMs() { return positionMs; }

    void seekTo(int targetMs) { positionMs = Math.max(0, targetMs); }
    /**
     * Zero or negative readings are ignored, keeping the last known position.
     */
    void observePosition(int currentMs) { if (currentMs > 0) positionMs = currentMs; }

    Attempt onError(int what, int extra, int generation) {
        // Only these error codes are treated as retryable transport failures.
        boolean transportError =
                (what == 805 && extra == 805)
                || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                        && (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                                || extra == MediaPlayer.MEDIA_ERROR_IO));
        // Returns no attempt unless play was requested, the error qualifies, attempts remain and
        // none is pending.
        if (!requestedPlay || !transportError || attempts >= MAX_ATTEMPTS || pending != null) {
            return null;
        }
        pending = new Attempt(++attempts, generation, positionMs);
        return pending;
    }

    boolean consume(Attempt attempt, int generation, boolean active, boolean canPlay) {
        // pending is cleared even when the result is false, so an attempt can never be consumed
        // twice.
        if (attempt == null || attempt != pending) return false;
        pending = null;
        return requestedPlay
                && attempt.generation == generation
                && active
                && canPlay;
    }
}
