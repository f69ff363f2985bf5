/*
 * Plays 第1集 of 城南少年 and drives the player through its buttons, seek bar, auto-hiding controls,
 * speed and episode dialogs, media keys and back. Player.prepared gives each video a 100 000 ms
 * duration, so seek results can be checked to the millisecond. The main looper is advanced by hand
 * to get past the hide timer.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static void key(MainActivity activity, int code) {
        // A down followed by an up makes one complete key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Screen.waitFor(() -> true);
    }

    private static void tapSurface(MainActivity activity) {
        View surface = Screen.tagged(activity, "video-gesture-region");
        int[] at = new int[2];
        surface.getLocationOnScreen(at);
        // The tap lands at the middle of the gesture region's width and a third of the way down.
        float x = at[0] + surface.getWidth() / 2f, y = at[1] + surface.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 400 ms lets tap handling that is delayed on the main looper run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static boolean chromeShown(MainActivity activity) {
        return Screen.tagged(activity, "player-chrome").getVisibility() == View.VISIBLE;
    }

    @Test public void controlsPlaySeekHideSpeedEpisodesKeysAndBack() throws Exception {
        MainActivity activity = App.activated().get();
        Player.play(activity, "剧集", "城南少年 第一季", "第1集");
        Player.prepared(activity, 100_000);
        assertTrue(Player.video(activity).isPlaying());
        Screen.click(activity, "暂停");
        assertFalse(Player.video(activity).isPlaying());
        Screen.click(activity, "播放");
        assertTrue(Player.video(activity).isPlaying());

        Screen.click(activity, "−10 秒");
        // Ten seconds back from 0 clamps at 0.
        assertEquals(0, Player.video(activity).getCurrentPosition());
        Screen.click(activity, "+10 秒");
        assertEquals(10_000, Player.video(activity).getCurrentPosition());
        SeekBar seek = Screen.tagged(activity, "player-seek");
        // Progress 995 lands at 99 500 ms for this 100 s video.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 995, true);
        assertEquals(99_500, Player.video(activity).getCurrentPosition());
        Screen.click(activity, "+10 秒");
        // Ten seconds forward from 99.5 s clamps at the 100 s duration.
        assertEquals(100_000, Player.video(activity).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The one-second idle lets the time label catch up before it reads 01:40 / 01:40.
        assertTrue(Screen.shows(activity, "01:40 / 01:40"));

        // Three seconds of playing without a touch hide the controls; a tap brings them back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(chromeShown(activity));
        tapSurface(activity);
        assertTrue(chromeShown(activity));

        Screen.click(activity, "1×");
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the speed list is 1.5×.
        shadowOf(speeds).clickOnItem(2);
        Screen.waitFor(() -> Screen.shows(activity, "1.5×"));

        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(Player.video(activity).isPlaying());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(Player.video(activity).isPlaying());
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        // REWIND goes 10 s back from the 100 s position.
        assertEquals(90_000, Player.video(activity).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(chromeShown(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // With the controls hidden, DPAD_LEFT both seeks another 10 s back and shows the controls
        // again.
        assertEquals(80_000, Player.video(activity).getCurrentPosition());
        assertTrue(chromeShown(activity));

        View first = Player.video(activity);
        Screen.tagged(activity, "player-episodes").performClick();
        AlertDialog episodes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(episodes).clickOnItem(2);
        // Choosing another episode builds a new video view, so waiting for a different instance
        // with a URI marks the switch.
        Screen.waitFor(() -> Player.video(activity) != first && Player.shadow(activity).getVideoURIString() != null);
        Player.prepared(activity, 100_000);
        // The chosen speed carries over to the new episode, and the last-watch file names the new
        // episode's id.
        assertTrue(Screen.shows(activity, "1.5×"));
        assertTrue(Files.readString(new File(activity.getFilesDir(), "last-watch.json").toPath()).contains("\"episodeID\":\"s01-a3\""));

        activity.onBackPressed();
        Screen.waitFor(() -> Screen.shows(activity, "六个少年在城南度过的一个夏天。"));
        // Back leaves the player for the detail page and removes its video view.
        assertEquals(null, Player.video(activity));
    }
}
