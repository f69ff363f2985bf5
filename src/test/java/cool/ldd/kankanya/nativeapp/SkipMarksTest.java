/*
 * End-to-end Robolectric test of skip marks during playback. It covers marking intro, ad and outro
 * from the menu, automatic skips with undo, offering a mark after forward seeks, deletion, an
 * outro finishing the episode, a suggestion inherited by the next episode, and persistence across
 * a restart. Playback is moved by seeking the video view and advancing the main looper. Saved
 * marks are read straight from skip-segments.json, keyed by KEY plus an episode ID.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkipMarksTest {
    /**
     * Prefix of the saved keys: server origin, then the source ID between bars. The episode ID,
     * such as s02-a2, is appended.
     */
    private static final String KEY = StubServer.ORIGIN + "|s02|";

    /** Playback has reached the given position, as the player would report it. */
    private static void at(MainActivity activity, int position) {
        // After the seek, 300 ms of main-looper time pass so that posted playback checks run at
        // the new position.
        Player.video(activity).seekTo(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static JSONObject saved(MainActivity activity) throws Exception {
        return new JSONObject(Files.readString(new File(activity.getFilesDir(), "skip-segments.json").toPath()));
    }

    private static int position(MainActivity activity) { return Player.video(activity).getCurrentPosition(); }

    @Test public void marksAreMadeSkippedUndoneSuggestedCapturedAndKept() throws Exception {
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        Player.play(activity, "剧集", "山海之间 全四集", "第2集");
        // The episode is reported as 600_000 ms, so the 10-minute length bounds every mark below.
        Player.prepared(activity, 600_000);

        // At 60 s, ending the intro yields 00:00–01:00. Undo removes it from the file, and it is
        // then marked again so the later counts include it.
        at(activity, 60_000);
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "片头到此结束");
        assertTrue(Screen.shows(activity, "已标记片头 00:00–01:00"));
        Screen.click(activity, "撤销");
        assertFalse(saved(activity).has(KEY + "s02-a2"));
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "片头到此结束");

        at(activity, 120_000);
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "广告从此开始");
        // A 1 s ad is refused as too short. The 30 s ad from 200_000 to 230_000 (03:20–03:50) is
        // kept, giving two marks: intro and ad.
        at(activity, 121_000);
        Screen.click(activity, "广告到此结束");
        assertTrue(Screen.shows(activity, "广告太短，未标记"));
        at(activity, 200_000);
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "广告从此开始");
        at(activity, 230_000);
        Screen.click(activity, "广告到此结束");
        assertTrue(Screen.shows(activity, "已标记广告 03:20–03:50"));
        assertEquals(2, saved(activity).getJSONArray(KEY + "s02-a2").length());

        // Playing across the ad's start skips it; undo goes back and does not skip it again.
        at(activity, 199_500);
        at(activity, 200_400);
        assertTrue(Screen.shows(activity, "已跳过广告"));
        assertEquals(230_000, position(activity));
        Screen.click(activity, "撤销");
        assertEquals(200_000, position(activity));
        at(activity, 200_600);
        assertEquals(200_600, position(activity));

        // A chain of forward seeks is offered as a mark once it settles.
        at(activity, 300_000);
        // Two +10 s steps from 300 s chain into one 20 s span. After 3 s of idle time it settles
        // and is offered, and choosing outro stores 05:00–05:20.
        Screen.click(activity, "+10 秒");
        Screen.click(activity, "+10 秒");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Screen.shows(activity, "记住跳过的 00:20？"));
        Screen.click(activity, "片尾");
        assertTrue(Screen.shows(activity, "已记住片尾 05:00–05:20"));
        // The controls hid while the seeks settled: a remote key brings them back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "片尾 05:00–05:20  ✕");
        assertTrue(Screen.shows(activity, "已删除片尾标记"));
        // Deleting the outro leaves the intro and the ad, so the count is back to two.
        assertEquals(2, saved(activity).getJSONArray(KEY + "s02-a2").length());

        // Marking the outro while playing skips to the end, which finishes the episode.
        at(activity, 540_000);
        Screen.click(activity, "标记片头、片尾、广告");
        Screen.click(activity, "片尾从此开始");
        // Passes either while the next episode is still resolving or once its URI is set,
        // whichever this test sees first.
        Screen.waitFor(() -> Screen.shows(activity, "正在解析下一集…") || Player.shadow(activity).getVideoURIString() != null);
        assertEquals(3, saved(activity).getJSONArray(KEY + "s02-a2").length());

        // The next episode has no marks of its own: its neighbour's intro is suggested.
        Screen.waitFor(() -> Player.shadow(activity).getVideoURIString() != null);
        // The next episode is s02-a3. It has no saved marks, so any intro offer comes from episode
        // 2's marks.
        Player.prepared(activity, 600_000);
        at(activity, 10_000);
        // The outro's notice (with its undo) stays up for five seconds first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Accepting the suggestion seeks to the inherited intro's end at 60_000 and saves it as
        // s02-a3's own first mark.
        Screen.click(activity, "跳过片头 ›");
        assertEquals(60_000, position(activity));
        assertEquals("intro", saved(activity).getJSONArray(KEY + "s02-a3").getJSONObject(0).getString("kind"));

        // The marks come back after a restart.
        controller.pause().stop().destroy();
        MainActivity again = App.start().get();
        Screen.click(again, "继续观看 · 山海之间 / 第3集");
        Screen.waitFor(() -> Player.video(again) != null && Player.shadow(again).getVideoURIString() != null);
        Player.prepared(again, 600_000);
        Screen.click(again, "标记片头、片尾、广告");
        assertTrue(Screen.shows(again, "片头 00:00–01:00  ✕"));
    }
}
