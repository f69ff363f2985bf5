/*
 * Unit checks of the playback rule classes, with no views involved: speed hold and lock, error
 * retry with backoff, the next-episode handover, auto-hide timing, tap and swipe classification,
 * neighbouring-episode lookup, and picture-in-picture entry, aspect and action rules. Every time
 * and coordinate is passed in explicitly, so the timing rules are tested without clocks or
 * threads.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Test public void speedHalfStepsHoldAndLock() {
        PlaybackSpeed speed = new PlaybackSpeed();
        // 0.25 and 4.5 lie outside the accepted range, and 1.25 falls between half steps; each
        // must throw IllegalArgumentException.
        for (float bad : new float[] {0.25f, 4.5f, 1.25f}) {
            try { speed.select(bad); fail("accepted " + bad); } catch (IllegalArgumentException expected) {}
        }
        speed.select(1f);
        // A press at time 0 at point 500,500. The move calls below give their coordinates relative
        // to that point.
        speed.down(0, 500, 500, 1000, 2000, 2, 8);
        // The boost starts only once the press has lasted HOLD_MS; one millisecond short is
        // refused.
        assertFalse(speed.activate(PlaybackSpeed.HOLD_MS - 1));
        assertTrue(speed.activate(PlaybackSpeed.HOLD_MS));
        assertEquals(2f, speed.rate(), 0f);
        // Dragging right raises the held rate: 250 px goes from 2 to 3, and 2000 px stops at 4,
        // the top of the range.
        speed.move(500 + 250, 500);
        assertEquals(3f, speed.rate(), 0f);
        speed.move(500 + 2000, 500);
        assertEquals(4f, speed.rate(), 0f);
        // Ending an unlocked hold returns to the selected rate of 1.
        speed.end();
        assertEquals(1f, speed.rate(), 0f);
        // Dragging far enough vertically locks the held rate as the selection.
        speed.down(0, 500, 500, 1000, 2000, 2, 8);
        speed.activate(PlaybackSpeed.HOLD_MS);
        // The 200 px vertical part of the drag locks the rate. The 130 px horizontal part lands on
        // 2.5, a half step above the held 2.
        speed.move(500 + 130, 500 + 200);
        speed.end();
        assertTrue(speed.locked());
        assertEquals(2.5f, speed.selected(), 0f);
        // The test expects each rejection to reset the selection: 1 after 1.4, then 2.5 after
        // 2.505, with the lock released.
        speed.rejected(1.4f);
        assertEquals(1f, speed.selected(), 0f);
        speed.rejected(2.505f);
        assertEquals(2.5f, speed.selected(), 0f);
        assertFalse(speed.locked());
    }

    @Test public void recoveryRetriesTransportErrorsThreeTimesWithBackoff() {
        NativePlaybackRecovery recovery = new NativePlaybackRecovery();
        recovery.beginEpisode(0);
        // A malformed-media error gets no retry; the later 805 errors do.
        assertNull(recovery.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED, 1));
        recovery.observePosition(5000);
        // First retry: 1000 ms delay, resuming at the last observed position of 5000 ms.
        NativePlaybackRecovery.Attempt first = recovery.onError(805, 805, 1);
        assertEquals(1000, first.delayMs);
        assertEquals(5000, first.positionMs);
        // Only one attempt may be pending at a time, so a second error in the meantime gets null.
        assertNull("one pending attempt at a time", recovery.onError(805, 805, 1));
        // Consuming with a stale generation is refused but still uses up the attempt, so the later
        // matching consume fails too.
        assertFalse("stale generation", recovery.consume(first, 2, true, true));
        assertFalse("consumed once", recovery.consume(first, 1, true, true));
        // The delay doubles with each attempt: 1000, 2000, then 4000 ms. A timed-out error is
        // retried like 805.
        NativePlaybackRecovery.Attempt second = recovery.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT, 1);
        assertEquals(2000, second.delayMs);
        assertTrue(recovery.consume(second, 1, true, true));
        assertEquals(4000, recovery.onError(805, 805, 1).delayMs);
        recovery.continuePlayback(0, true);
        // Three attempts have been given, so the fourth error gets none, even after
        // continuePlayback.
        assertNull("budget spent", recovery.onError(805, 805, 1));
        // A manual retry restores the retry budget.
        recovery.manualRetry();
        assertNotNull(recovery.onError(805, 805, 1));
        // Pausing through requestPlay(false) clears the pending attempt, and errors during a pause
        // are not retried.
        recovery.requestPlay(false);
        assertFalse(recovery.pending());
        assertNull("paused playback is not retried", recovery.onError(805, 805, 1));
    }

    @Test public void nextEpisodeOnlyForTheCurrentPlaybackAndAUniqueNeighbour() {
        NextEpisodePlayback next = new NextEpisodePlayback();
        NativePlaybackRecovery recovery = new NativePlaybackRecovery();
        PlaybackSpeed speed = new PlaybackSpeed();
        // A locked 1.5 selection must carry over into the next episode's transition.
        speed.restoreSelection(1.5f, true);
        // Starts playback number 7 of episode e2 on line "a" of title "t"; complete and canStart
        // compare against that number.
        next.begin(recovery, "t", "a", "e2", 7, 0, true);
        // A line is found only for the same title and only when its name is unique in the list.
        assertEquals(1, next.lineIndex("t", new String[] {"b", "a"}));
        assertEquals(-1, next.lineIndex("t", new String[] {"a", "a"}));
        assertEquals(-1, next.lineIndex("other", new String[] {"a"}));
        // A completion from playback 6 is ignored because 7 is current.
        assertNull(next.complete(6, true, true, true, true, new String[] {"e1", "e2", "e3"}, speed));
        NextEpisodePlayback.Transition transition =
                next.complete(7, true, true, true, true, new String[] {"e1", "e2", "e3"}, speed);
        // The episode after e2 is index 2 (e3), carrying over the 1.5 rate and its lock.
        assertEquals(2, transition.index);
        assertEquals(1.5f, transition.selectedRate, 0f);
        assertTrue(transition.locked);
        assertNull("completes once", next.complete(7, true, true, true, true, new String[] {"e1", "e2", "e3"}, speed));
        next.begin(recovery, "t", "a", "e2", 8, 0, true);
        // The neighbour of e2 here is e1, which appears twice, so no transition is made.
        assertNull(next.complete(8, true, true, true, true, new String[] {"e1", "e2", "e1"}, speed));
        next.begin(recovery, "t", "a", "e3", 9, 0, true);
        assertNull("last episode", next.complete(9, true, true, true, true, new String[] {"e1", "e2", "e3"}, speed));
        // canStart requires the playback number it was given to match the current one: 9 against
        // 10 fails.
        assertFalse(next.canStart(9, 10, true, true, true));
        assertTrue(next.canStart(9, 9, true, true, true));
    }

    @Test public void autoHideTapAndSwipeGestures() {
        PlayerAutoHide hide = new PlayerAutoHide();
        // Eligible from 1000 ms; the controls hide after 3000 ms, so 1 ms remains at 3999 and they
        // hide at 4000.
        hide.update(1000, true);
        assertFalse(hide.shouldHide(3999));
        assertEquals(1, hide.remaining(3999));
        hide.update(3000, true);
        assertTrue("eligibility does not restart the delay", hide.shouldHide(4000));
        // An interaction restarts the delay: 4000 + 3000 = 7000, so nothing hides at 6999. Once
        // ineligible, nothing ever hides.
        hide.interact(4000);
        assertFalse(hide.shouldHide(6999));
        hide.update(7000, false);
        assertFalse(hide.shouldHide(100_000));

        PlayerSurfaceTap tap = new PlayerSurfaceTap();
        tap.down(true, 10, 10, 0, 8);
        assertTrue(tap.ownsSequence());
        // A press and release at 399 ms with no movement counts as a tap.
        assertTrue(tap.up(399, false));
        tap.down(true, 10, 10, 0, 8);
        // A 20 px move is past the slop of 8, so the release is not a tap.
        tap.move(30, 10);
        assertFalse("moved past slop", tap.up(100, false));
        tap.down(true, 10, 10, 0, 8);
        assertFalse("over a control", tap.up(100, true));
        // A press that begins outside the surface does not own the sequence and never yields a
        // tap.
        tap.down(false, 10, 10, 0, 8);
        assertFalse(tap.ownsSequence());
        assertFalse(tap.up(100, false));

        // Constructed with 8 and 48 as they stand. The cases below show that a roughly 50 px
        // horizontal finish chooses an episode and a 3 px one is a tap.
        EpisodeSwipeGesture swipe = new EpisodeSwipeGesture(8, 48);
        swipe.begin(100, 100, 0, 1);
        // A move only tracks the drag and reports NONE; the finish decides.
        assertEquals(EpisodeSwipeGesture.NONE, swipe.move(150, 160, 10, 1));
        // Ending 50 px right of the start gives NEXT, and 60 px left gives PREVIOUS.
        assertEquals(EpisodeSwipeGesture.NEXT, swipe.finish(150, 120, 20, 1));
        swipe.begin(100, 100, 0, 1);
        assertEquals(EpisodeSwipeGesture.PREVIOUS, swipe.finish(40, 100, 20, 1));
        swipe.begin(100, 100, 0, 1);
        assertEquals(EpisodeSwipeGesture.TAP, swipe.finish(103, 100, 20, 1));
        swipe.begin(100, 100, 0, 1);
        swipe.move(120, 100, 10, 1);
        // A drag that once passed the slop is no tap, even when it ends back at its start.
        assertEquals("a drag that comes back is no tap", EpisodeSwipeGesture.NONE, swipe.finish(100, 100, 20, 1));
        swipe.begin(100, 100, 0, 1);
        // A finish from another pointer, or with a time before the begin, is ignored as NONE.
        assertEquals("another pointer's token", EpisodeSwipeGesture.NONE, swipe.finish(200, 100, 20, 2));
        swipe.begin(100, 100, 50, 1);
        assertEquals("time runs backwards", EpisodeSwipeGesture.NONE, swipe.finish(200, 100, 20, 1));
        // Both numbers may be equal; constructing and beginning must not throw.
        new EpisodeSwipeGesture(48, 48).begin(0, 0, 0, 1);

        String[] ids = {"a", "b", "", "d"};
        // Only a step of ±1 is valid; an empty id blocks the neighbour, and running past the end
        // or a duplicate current id gives -1.
        assertEquals(1, PhoneEpisodeSelection.adjacent(ids, "a", 1));
        assertEquals(0, PhoneEpisodeSelection.adjacent(ids, "b", -1));
        assertEquals(-1, PhoneEpisodeSelection.adjacent(ids, "b", 1));
        assertEquals(-1, PhoneEpisodeSelection.adjacent(ids, "d", 1));
        assertEquals(-1, PhoneEpisodeSelection.adjacent(ids, "a", 2));
        assertEquals(-1, PhoneEpisodeSelection.adjacent(new String[] {"a", "b", "a"}, "a", 1));
    }

    @Test public void pictureInPictureEntryAspectAndActions() {
        // API 26 is the minimum, and a false fifth argument or a true seventh one blocks entry.
        // The other arguments are passed as they stand.
        assertTrue(PictureInPicturePlayback.canEnter(26, true, true, true, true, true, false, false, false, false));
        assertFalse(PictureInPicturePlayback.canEnter(25, true, true, true, true, true, false, false, false, false));
        assertFalse(PictureInPicturePlayback.canEnter(35, true, true, true, true, true, true, false, false, false));
        assertFalse(PictureInPicturePlayback.canEnter(35, true, true, true, false, true, false, false, false, false));
        // Width/height × 10000 is clamped to the platform's picture-in-picture limits of 1:2.39
        // and 2.39:1. 1000/3000 = 0.3333 rises to 4185, just above 1/2.39 = 0.41841; 3000/100 = 30
        // falls to 23900. A zero side gives 0.
        assertEquals(17778, PictureInPicturePlayback.aspect(1920, 1080));
        assertEquals(4185, PictureInPicturePlayback.aspect(1000, 3000));
        assertEquals(23900, PictureInPicturePlayback.aspect(3000, 100));
        assertEquals(0, PictureInPicturePlayback.aspect(0, 1080));
        PictureInPicturePlayback pip = new PictureInPicturePlayback();
        // Actions count only while the window is shown and only for the current playback: 3
        // against 3 is accepted, 2 against 3 is not.
        assertFalse("not shown", pip.acceptAction(3, 3, true, true));
        pip.modeChanged(true);
        assertTrue(pip.acceptAction(3, 3, true, true));
        assertFalse(pip.acceptAction(2, 3, true, true));
        // After a stop, mode changes are ignored until the activity resumes.
        pip.stopped();
        pip.modeChanged(true);
        assertFalse("ignored after stop", pip.visible());
        pip.resumed();
        // Leaving for picture-in-picture keeps playback across the pause, but not after a stop.
        pip.leaving(true);
        assertTrue(pip.keepOnPause(false));
        pip.stopped();
        assertFalse(pip.keepOnPause(true));
    }
}
