package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WatchingTest {
    @Test public void continueWatchingResumesTheEpisodeAtTheSavedPosition() throws Exception {
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        Player.play(activity, "剧集", "城南少年 第一季", "第2集");
        Player.prepared(activity, 600_000);
        Player.video(activity).seekTo(125_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().stop().destroy();

        MainActivity again = App.start().get();
        Screen.click(again, "继续观看 · 城南少年 / 第2集");
        Screen.waitFor(() -> Player.video(again) != null && Player.shadow(again).getVideoURIString() != null);
        Player.prepared(again, 600_000);
        assertEquals(125_000, Player.video(again).getCurrentPosition());
    }

    @Test public void completionStartsTheNextEpisodeWithTheSpeedKeptAndTheLastOneEnds() throws Exception {
        MainActivity activity = App.activated().get();
        Player.play(activity, "剧集", "山海之间 全四集", "第3集");
        MediaPlayer player = Player.prepared(activity, 60_000);
        Screen.click(activity, "1×");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Player.shadow(activity).getOnCompletionListener().onCompletion(player);
        Screen.waitFor(() -> Player.shadow(activity).getVideoURIString() != null);
        player = Player.prepared(activity, 60_000);
        assertTrue(Screen.shows(activity, "2×"));
        assertTrue(last(activity).contains("\"episodeID\":\"s02-a4\""));

        Player.shadow(activity).getOnCompletionListener().onCompletion(player);
        Screen.waitFor(() -> Screen.shows(activity, "重播"));
        assertTrue(Screen.shows(activity, "播放完毕"));
    }

    @Test public void transportErrorsAreRetriedWithBackoffThenGiveUp() throws Exception {
        MainActivity activity = App.activated().get();
        Player.play(activity, "剧集", "山海之间 全四集", "第1集");
        for (int attempt = 1; attempt <= 3; attempt++) {
            MediaPlayer player = Player.prepared(activity, 60_000);
            String source = Player.shadow(activity).getVideoURIString();
            Player.shadow(activity).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            Screen.waitFor(() -> true);
            assertTrue(Screen.shows(activity, "播放中断，正在重试（" + attempt + "/3）…"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((1000L << (attempt - 1)) - 100));
            assertEquals(source, Player.shadow(activity).getVideoURIString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Screen.waitFor(() -> Player.shadow(activity).getVideoURIString() != null
                    && !Player.shadow(activity).getVideoURIString().equals(source));
        }
        MediaPlayer player = Player.prepared(activity, 60_000);
        Player.shadow(activity).getOnErrorListener().onError(player, 805, 805);
        Screen.waitFor(() -> Screen.shows(activity, "播放失败 (805 / 805)，请重试"));
    }

    private static String last(MainActivity activity) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getFilesDir(), "last-watch.json").toPath()), "UTF-8");
    }
}
