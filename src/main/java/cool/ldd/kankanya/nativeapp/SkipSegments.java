/*
 * Holds the rules for intro, outro and ad segments on a playback timeline in milliseconds. The
 * factory methods create a Segment only when it starts at zero or later and spans at least
 * MINIMUM_MS; captured also snaps boundaries near either end. inserting merges a new segment into
 * a start-sorted list. toSkip picks an unreported segment from the previous and current positions.
 * inherited carries an intro or outro from earlier lists onto a new duration. ForwardSkipTracker
 * collapses a burst of seeks into one forward jump, and guessKind and covered classify and measure
 * such spans.
 */
package cool.ldd.kankanya.nativeapp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Pure skip detection, merging and reset rules. */
final class SkipSegments {
    static final String INTRO = "intro", OUTRO = "outro", AD = "ad";
    static final String[] KINDS = {INTRO, AD, OUTRO};
    /**
     * EDGE_SNAP_MS is how near an edge captured snaps; END_SLACK_MS is how long before a segment's
     * end toSkip stops offering it.
     */
    static final int MINIMUM_MS = 2000, EDGE_SNAP_MS = 5000, END_SLACK_MS = 1000;

    static final class Segment {
        final String kind; final int start, end;
        Segment(String kind, int start, int end) { this.kind = kind; this.start = start; this.end = end; }
        int length() { return end - start; }
        String label() { return SkipSegments.label(kind); }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Segment)) return false;
            Segment s = (Segment) other;
            return kind.equals(s.kind) && start == s.start && end == s.end;
        }
        /**
         * Matches equals, so segments behave correctly in the told collection when it is
         * hash-based.
         */
        @Override public int hashCode() { return kind.hashCode() * 31 * 31 + start * 31 + end; }
        @Override public String toString() { return kind + "@" + start + "-" + end; }
    }

    static String label(String kind) {
        // Any kind other than intro or outro, null included, is labelled as an ad.
        return INTRO.equals(kind) ? "片头" : OUTRO.equals(kind) ? "片尾" : "广告";
    }

    private static Segment valid(String kind, int start, int end) {
        // Example: (0, 1999) gives null because its span is under 2000 ms.
        return start < 0 || end - start < MINIMUM_MS ? null : new Segment(kind, start, end);
    }
    static Segment intro(int position) { return valid(INTRO, 0, position); }
    static Segment outro(int start, int end) { return end > 0 ? valid(OUTRO, start, end) : null; }
    /**
     * Argument order does not matter: ad(9000, 4000) spans 4000 to 9000.
     */
    static Segment ad(int first, int second) { return valid(AD, Math.min(first, second), Math.max(first, second)); }
    static Segment captured(String kind, int start, int end, int duration) {
        // Example: with duration 1,200,000, an intro captured at 3000–90000 becomes 0–90000, and
        // an outro at 1,100,000–1,196,000 ends at 1,200,000 because 1,196,000 ≥ 1,195,000.
        return valid(kind, INTRO.equals(kind) && start <= EDGE_SNAP_MS ? 0 : start,
                OUTRO.equals(kind) && duration > 0 && end >= duration - EDGE_SNAP_MS ? duration : end);
    }

    /** Ads replace overlapping ads, while intro/outro replace their own kind. */
    static List<Segment> inserting(Segment added, List<Segment> existing) {
        List<Segment> merged = new ArrayList<Segment>();
        for (Segment old : existing) {
            // Ad overlap is strict, so an ad ending exactly where the new one starts is kept; a
            // new intro or outro drops every old segment of its kind.
            boolean replace = AD.equals(added.kind)
                    ? AD.equals(old.kind) && old.end > added.start && old.start < added.end
                    : old.kind.equals(added.kind);
            if (!replace) merged.add(old);
        }
        merged.add(added);
        // The result is a new list; the existing list is not modified.
        Collections.sort(merged, (a, b) -> Integer.compare(a.start, b.start));
        return merged;
    }

    static Segment toSkip(int lastKnown, int position, int tolerance,
                          List<Segment> segments, Collection<Segment> told) {
        // With no previous position, any unreported segment whose window holds the position
        // qualifies: segment 10000–40000 matches positions 9500 through 38999.
        if (lastKnown < 0) {
            for (Segment segment : segments) {
                if (!told.contains(segment)
                        && position >= segment.start - 500
                        && position < segment.end - END_SLACK_MS) return segment;
            }
            return null;
        }
        // Backward moves or jumps larger than tolerance are treated as seeks and trigger nothing.
        if (position - lastKnown < 0 || position - lastKnown > tolerance) return null;
        for (Segment segment : segments) {
            if (told.contains(segment)) continue;
            // Only a segment whose start was crossed between the two positions qualifies, so a
            // position already inside a segment does not trigger it.
            if (lastKnown < segment.start && position >= segment.start
                    && position < segment.end - END_SLACK_MS) return segment;
        }
        return null;
    }

    /** Rebases the first usable intro or outro from earlier segment lists onto this duration. */
    static Segment inherited(String kind, int duration, List<List<Segment>> groups) {
        if (AD.equals(kind) || duration <= 0) return null;
        for (List<Segment> segments : groups) {
            for (Segment segment : segments) {
                if (!segment.kind.equals(kind)) continue;
                // An intro keeps its start and is clipped to the duration; an outro keeps its
                // length and ends at the duration, so 1,000,000–1,090,000 onto duration 1,500,000
                // becomes 1,410,000–1,500,000.
                Segment rebased = INTRO.equals(kind)
                        ? valid(INTRO, segment.start, Math.min(segment.end, duration))
                        : valid(OUTRO, Math.max(0, duration - segment.length()), duration);
                if (rebased != null) return rebased;
            }
        }
        return null;
    }

    static String guessKind(int start, int end, int duration) {
        if (duration <= 0) return AD;
        // Example: duration 1,200,000 gives band 180,000, so 100,000–150,000 is intro and
        // 1,100,000–1,150,000 is outro; durations above 2,000,000 hit the 300,000 cap.
        int band = (int) Math.min(300_000, duration * 0.15);
        return start <= band ? INTRO : end >= duration - band ? OUTRO : AD;
    }

    /** True when the segments cover at least half of the given span. */
    static boolean covered(int start, int end, List<Segment> segments) {
        int span = end - start;
        if (span <= 0) return true;
        // Overlapping segments are each counted in full.
        long covered = 0;
        for (Segment segment : segments) {
            covered += Math.max(0, Math.min(end, segment.end) - Math.max(start, segment.start));
        }
        return covered * 2 >= span;
    }

    /** Tracks a chain of seeks and reports the forward jump once it has settled. */
    static final class ForwardSkipTracker {
        static final int MINIMUM_SPAN_MS = 15_000;
        static final int MAXIMUM_SPAN_MS = 600_000;
        static final long SETTLE_MS = 2500;
        /**
         * An origin of -1 means no seek chain is in progress.
         */
        private int origin = -1, landing;
        private long lastAt;

        void seek(int before, int after, long now) {
            // Seeks within SETTLE_MS keep the first origin: 60000→70000 then 70000→150000 form one
            // jump from 60000 to 150000.
            if (origin < 0 || now - lastAt > SETTLE_MS) origin = before;
            landing = after; lastAt = now;
        }
        int[] settled(long now) {
            if (origin < 0 || now - lastAt <= SETTLE_MS) return null;
            int from = origin;
            // The chain is reset whether or not the span is kept, so backward jumps or spans
            // outside 15,000–600,000 are dropped.
            int span = landing - from; reset();
            return span >= MINIMUM_SPAN_MS && span <= MAXIMUM_SPAN_MS
                    ? new int[]{from, from + span} : null;
        }
        void reset() { origin = -1; }
    }
}
