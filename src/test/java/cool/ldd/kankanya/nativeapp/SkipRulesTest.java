/*
 * Plain JUnit tests of the skip rules in SkipSegments and of the PlaybackSkips state machine. The
 * static helpers are checked with small worked numbers: minimum lengths, snapping to episode
 * edges, replacement on insert, when crossing a mark triggers a skip, inheritance from neighbours,
 * kind guessing and coverage. PlaybackSkips runs against a recording Host and a clock held in an
 * array the test can move, so undo, episode changes and prompt expiry are checked through the
 * exact host calls.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SkipRulesTest {
    private static SkipSegments.Segment segment(String kind, int start, int end) {
        return new SkipSegments.Segment(kind, start, end);
    }

    @Test public void lengthsMergingAndReplacing() {
        // An intro of 1999 ms is refused and 2000 ms is accepted. The ad's arguments arrive
        // end-first (5000, 3000) yet produce 3000–5000, and outro(10_000, 0) yields nothing.
        assertNull(SkipSegments.intro(1999));
        assertEquals(segment("intro", 0, 2000), SkipSegments.intro(2000));
        assertEquals(segment("ad", 3000, 5000), SkipSegments.ad(5000, 3000));
        assertNull(SkipSegments.outro(10_000, 0));
        // A captured intro starting at 5000 snaps to 0, but one at 5001 keeps its start. An outro
        // ending at 595_000, 5000 short of the 600_000 end, is stretched to the end.
        assertEquals(segment("intro", 0, 30_000), SkipSegments.captured("intro", 5000, 30_000, 600_000));
        assertEquals(segment("intro", 5001, 30_000), SkipSegments.captured("intro", 5001, 30_000, 600_000));
        assertEquals(segment("outro", 500_000, 600_000), SkipSegments.captured("outro", 500_000, 595_000, 600_000));

        // Inserting ad 4000–5000 drops the overlapping ad 100–5000 but keeps the ad 5000–9000 that
        // only touches it, and the result is ordered by start. Inserting an intro replaces only
        // the old intro, even though it overlaps both ads.
        List<SkipSegments.Segment> marks = Arrays.asList(segment("ad", 100, 5000), segment("ad", 5000, 9000),
                segment("intro", 0, 3000), segment("outro", 50_000, 60_000));
        assertEquals(Arrays.asList(segment("intro", 0, 3000), segment("ad", 4000, 4999 + 1),
                        segment("ad", 5000, 9000), segment("outro", 50_000, 60_000)),
                SkipSegments.inserting(segment("ad", 4000, 5000), marks));
        assertEquals(Arrays.asList(segment("intro", 0, 8000), segment("ad", 100, 5000), segment("ad", 5000, 9000),
                        segment("outro", 50_000, 60_000)),
                SkipSegments.inserting(segment("intro", 0, 8000), marks));
    }

    @Test public void toSkipNeedsPlaybackAcrossAStartWithinTolerance() {
        List<SkipSegments.Segment> marks = Collections.singletonList(segment("ad", 10_000, 20_000));
        List<SkipSegments.Segment> none = Collections.emptyList();
        // With a tolerance of 1500, stepping from 9_500 to 10_100 crosses the start at 10_000 in
        // 600 ms and skips. Stepping from 8_000 (2100 ms) does not. Other refusals: moving
        // backwards, a crossing in the mark's last second, and a mark already in the last list.
        assertEquals(marks.get(0), SkipSegments.toSkip(9_500, 10_100, 1500, marks, none));
        assertNull("a seek past the tolerance", SkipSegments.toSkip(8_000, 10_100, 1500, marks, none));
        assertNull("backwards", SkipSegments.toSkip(12_000, 10_100, 1500, marks, none));
        assertNull("in the last second", SkipSegments.toSkip(18_800, 19_100, 1500, marks, none));
        assertNull("already told", SkipSegments.toSkip(9_500, 10_100, 1500, marks, marks));
        // -1 means there is no previous sample. Then a first position of 9_500 still counts as
        // reaching the mark, while 9_400 does not.
        assertEquals("first sample inside", marks.get(0), SkipSegments.toSkip(-1, 9_500, 1500, marks, none));
        assertNull(SkipSegments.toSkip(-1, 9_400, 1500, marks, none));
    }

    @Test public void inheritedRebasingGuessBandsAndCoverage() {
        // Neighbours: one episode with only an ad, and one 1_200_000 ms episode with a 90 s intro
        // and a 90 s outro at its end.
        List<List<SkipSegments.Segment>> around = Arrays.asList(
                Collections.singletonList(segment("ad", 0, 5000)),
                Arrays.asList(segment("intro", 0, 90_000), segment("outro", 1_110_000, 1_200_000)));
        // The inherited intro is cut to the 60_000 duration. The outro keeps its 90 s length
        // anchored to the new end: 510_000–600_000. Ads are never inherited, and a zero duration
        // yields nothing.
        assertEquals(segment("intro", 0, 60_000), SkipSegments.inherited("intro", 60_000, around));
        assertEquals(segment("outro", 510_000, 600_000), SkipSegments.inherited("outro", 600_000, around));
        assertNull(SkipSegments.inherited("ad", 600_000, around));
        assertNull(SkipSegments.inherited("intro", 0, around));
        // In a 600_000 episode, a span starting at 90_000 counts as intro and one at 90_001 as ad.
        // With a 10_000_000 duration, a start at 300_000 is still an intro, so the intro band
        // grows with length.
        assertEquals("intro", SkipSegments.guessKind(90_000, 120_000, 600_000));
        assertEquals("ad", SkipSegments.guessKind(90_001, 120_000, 600_000));
        assertEquals("outro", SkipSegments.guessKind(400_000, 510_000, 600_000));
        assertEquals("intro", SkipSegments.guessKind(300_000, 320_000, 10_000_000));
        // A mark starting at 5 counts as covering 0–10, one starting at 6 does not.
        assertTrue(SkipSegments.covered(0, 10, Collections.singletonList(segment("ad", 5, 20))));
        assertFalse(SkipSegments.covered(0, 10, Collections.singletonList(segment("ad", 6, 20))));
    }

    @Test public void forwardSeeksSettleIntoOneOffer() {
        SkipSegments.ForwardSkipTracker tracker = new SkipSegments.ForwardSkipTracker();
        // Arguments read as from, to and clock time. A seek 2000 ms after the first, continuing
        // from 11_000, joins the chain as 1000 to 21_000.
        tracker.seek(1000, 11_000, 0);
        tracker.seek(11_000, 21_000, 2000);
        // The chain settles only after more than 2500 ms without a seek: 4500 is too early, 4501
        // reports it, and later calls return null.
        assertNull(tracker.settled(4500));
        assertArrayEquals(new int[] {1000, 21_000}, tracker.settled(4501));
        assertNull("reported once", tracker.settled(10_000));
        tracker.seek(0, 10_000, 0);
        // A 10 s total is under the 15 s minimum, and 600_001 ms is over the 10-minute maximum, so
        // neither is offered.
        assertNull("under 15 s", tracker.settled(5000));
        tracker.seek(0, 600_001, 0);
        assertNull("over 10 min", tracker.settled(5000));
        tracker.seek(0, 10_000, 0);
        // This seek does not continue from 10_000, so it starts a new 10 s chain that is too short
        // to offer.
        tracker.seek(50_000, 60_000, 3000);
        assertNull("a later seek starts a new chain", tracker.settled(6000));
    }

    /** Records what PlaybackSkips asks of the player. */
    static final class Host implements PlaybackSkips.Host {
        final List<String> calls = new ArrayList<>();
        public void finishEpisode() { calls.add("finish"); }
        public void reopen(String episode, int resume) { calls.add("reopen " + episode + " " + resume); }
        public void seekForSkip(int position) { calls.add("seek " + position); }
        public void changed() {}
        public void persist(String key, List<SkipSegments.Segment> marks) { calls.add("persist " + key + " " + marks); }
    }

    @Test public void undoWorksAcrossEpisodesAndOutroFinishes() {
        // A one-element array, so the clock lambda reads whatever value the test sets later.
        long[] now = {0};
        Host host = new Host();
        PlaybackSkips skips = new PlaybackSkips(() -> now[0], host);
        skips.begin("e1", Collections.emptyList(), Collections.emptyList(), 0);
        skips.sample(540_000, 600_000, 1f, 250);
        // Marking the outro start at 540_000 of 600_000 ends the episode through finishEpisode.
        skips.markOutroStart(true);
        assertEquals("finish", host.calls.get(host.calls.size() - 1));
        // The next episode begins; the notice and its undo remain for the earlier one.
        skips.begin("e2", Collections.emptyList(), Collections.emptyList(), 0);
        // The notice for e1's outro survives the start of e2, so undo still applies to e1.
        assertEquals(PlaybackSkips.NOTICE, skips.prompt);
        skips.undo();
        // Undo first persists e1 with no marks, then reopens e1 at 540000, where the outro was
        // marked.
        assertEquals("reopen e1 540000", host.calls.get(host.calls.size() - 1));
        assertEquals("persist e1 []", host.calls.get(host.calls.size() - 2));

        skips.begin("e3", Collections.singletonList(segment("ad", 10_000, 20_000)), Collections.emptyList(), 0);
        skips.sample(9_900, 600_000, 1f, 250);
        // Stepping from 9_900 to 10_100 crosses the ad's start, so the host is asked to seek to
        // its end.
        skips.sample(10_100, 600_000, 1f, 250);
        assertEquals("seek 20000", host.calls.get(host.calls.size() - 1));
        skips.undo();
        assertEquals("seek 10000", host.calls.get(host.calls.size() - 1));
        skips.sample(10_300, 600_000, 1f, 250);
        assertEquals("an undone skip is not repeated", "seek 10000", host.calls.get(host.calls.size() - 1));
        now[0] = 6000;
        // With the clock moved to 6000, the next sample clears the prompt, so the undo offer has
        // expired.
        skips.sample(10_500, 600_000, 1f, 250);
        assertEquals(PlaybackSkips.NONE, skips.prompt);
    }
}
