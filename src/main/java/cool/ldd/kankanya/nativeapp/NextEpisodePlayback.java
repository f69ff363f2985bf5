/*
 * Holds the identity and generation of the episode being played. It decides when playback may
 * start and which episode follows on completion. begin either continues or resets the shared
 * recovery state, depending on whether title, source and episode are unchanged. complete marks the
 * episode finished once per begin, then finds it in the given list and returns a Transition for
 * the next entry, carrying the current speed selection.
 */
package cool.ldd.kankanya.nativeapp;

final class NextEpisodePlayback {
    static final class Transition {
        final int index;
        final float selectedRate;
        final boolean locked;

        Transition(int index, PlaybackSpeed speed) {
            this.index = index;
            selectedRate = speed.selected();
            locked = speed.locked();
        }

        void restoreSpeed(PlaybackSpeed speed) {
            speed.restoreSelection(selectedRate, locked);
        }
    }

    private String titleID;
    private String sourceID;
    private String episodeID;
    private int generation;
    private boolean completed;

    void begin(
            NativePlaybackRecovery recovery,
            String titleID,
            String sourceID,
            String episodeID,
            int generation,
            int positionMs,
            boolean wantPlay) {
        // All three ids must be non-null. Generation is not compared, so a new generation of the
        // same episode keeps its retry count.
        boolean sameEpisodeGeneration =
                titleID.equals(this.titleID)
                        && sourceID.equals(this.sourceID)
                        && episodeID.equals(this.episodeID);
        if (sameEpisodeGeneration) {
            recovery.continuePlayback(positionMs, wantPlay);
        } else {
            // beginEpisode sets play to true, so requestPlay then applies the caller's actual
            // wish.
            recovery.beginEpisode(positionMs);
            recovery.requestPlay(wantPlay);
        }
        this.titleID = titleID;
        this.sourceID = sourceID;
        this.episodeID = episodeID;
        this.generation = generation;
        completed = false;
    }

    boolean canStart(int activeGeneration, int preparedGeneration,
            boolean activityActive, boolean surfaceReady, boolean prepared) {
        return activeGeneration == generation
                && activeGeneration == preparedGeneration
                && activityActive
                && surfaceReady
                && prepared;
    }

    /**
     * Returns the source's position in the line list. It returns -1 when the title differs, the
     * source is absent, or the source appears twice; for example ["a","b","a"] with source "a"
     * gives -1.
     */
    int lineIndex(String activeTitleID, String[] lineEpisodeIDs) {
        if (!activeTitleID.equals(titleID) || sourceID == null || sourceID.isEmpty() || lineEpisodeIDs == null) return -1;
        int found = -1;
        for (int index = 0; index < lineEpisodeIDs.length; index++) {
            if (sourceID.equals(lineEpisodeIDs[index])) {
                if (found != -1) return -1;
                found = index;
            }
        }
        return found;
    }

    boolean canComplete(int activeGeneration, boolean activityActive, boolean plainPlayer,
            boolean hasLease, boolean prepared) {
        return activeGeneration == generation && !completed
                && activityActive && plainPlayer && hasLease && prepared;
    }

    Transition complete(int activeGeneration, boolean activityActive, boolean plainPlayer,
            boolean hasLease, boolean prepared, String[] episodeIDs, PlaybackSpeed speed) {
        if (!canComplete(activeGeneration, activityActive, plainPlayer, hasLease, prepared)) {
            return null;
        }
        // completed is set before the list checks, so a failed lookup still blocks another
        // completion until the next begin.
        completed = true;
        if (episodeID == null || episodeID.isEmpty() || episodeIDs == null) return null;
        int current = -1;
        for (int index = 0; index < episodeIDs.length; index++) {
            if (episodeID.equals(episodeIDs[index])) {
                if (current != -1) return null;
                current = index;
            }
        }
        int next = current + 1;
        if (current < 0 || next >= episodeIDs.length || episodeIDs[next] == null
                || episodeIDs[next].isEmpty()) return null;
        // Returns null if the next id already appears at or before the current one, which would
        // loop back.
        for (int index = 0; index <= current; index++) {
            if (episodeIDs[next].equals(episodeIDs[index])) return null;
        }
        // speed.end() runs before the Transition reads selected() and locked().
        speed.end();
        return new Transition(next, speed);
    }
}
