/*
 * Drives MainActivity from activation to a playing episode, then checks the picture-in-picture
 * params it builds when the user leaves: the aspect ratio of a 1920x1080 source and one action
 * that switches between pause and play. The Recorded subclass catches every params object the
 * activity hands to the system, so the test can read titles and fire the action PendingIntents
 * itself. The steps run in device order: the feature flag is set before setup, the source is
 * prepared before userLeaving, and entry into the mode is reported before any action is sent.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.util.Rational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureInPictureTest {
    /** MainActivity as it is, with the system's side of the params call recorded. */
    public static class Recorded extends MainActivity {
        /**
         * Holds the most recent params. Each call replaces it, so reads after a pause, play or new
         * episode see the newest action.
         */
        PictureInPictureParams params;
        /**
         * Records the value and does not pass it on to the framework; the test only needs what the
         * activity built.
         */
        @Override public void setPictureInPictureParams(PictureInPictureParams value) { params = value; }
    }

    @Test public void leavingBuildsParamsWhoseActionTogglesOnlyTheCurrentPlayback() throws Exception {
        // Turned on before the activity is built, so the activity sees picture-in-picture support
        // from its first lifecycle step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        StubServer.start();
        org.robolectric.android.controller.ActivityController<Recorded> controller =
                Robolectric.buildActivity(Recorded.class).setup();
        Recorded activity = controller.get();
        App.enterCode(activity, StubServer.nextCode());
        Screen.waitFor(() -> Screen.shows(activity, "电影"));
        Player.play(activity, "剧集", "城南少年 第一季", "第1集");
        android.media.MediaPlayer player = Player.prepared(activity, 600_000);

        controller.userLeaving();
        // 1920/1080 = 1.77777…, kept to four decimals as 17778/10000, the same figure
        // PictureInPicturePlayback.aspect(1920, 1080) returns in PlayerRulesTest.
        assertEquals(new Rational(17778, 10000), activity.params.getAspectRatio());
        assertEquals("暂停", activity.params.getActions().get(0).getTitle().toString());
        // Kept in a local so the same pause intent can be sent again after the next episode
        // starts, when it has gone stale.
        PendingIntent pause = activity.params.getActions().get(0).getActionIntent();
        activity.enterPictureInPictureMode(activity.params);
        // Reports entry into the mode by hand, as the system would. PlayerRulesTest shows
        // acceptAction refusing actions until modeChanged(true).
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        pause.send();
        Screen.waitFor(() -> !Player.video(activity).isPlaying());

        // Pausing rebuilds the params, so the first action is now the play action with its own
        // intent.
        PendingIntent play = activity.params.getActions().get(0).getActionIntent();
        assertEquals("播放", activity.params.getActions().get(0).getTitle().toString());
        play.send();
        Screen.waitFor(() -> Player.video(activity).isPlaying());

        // A new playback (the next episode) makes the earlier action stale.
        android.widget.VideoView first = Player.video(activity);
        // Completes the first playback with the player returned by prepared; the test expects the
        // activity to open the next episode in a different VideoView.
        Player.shadow(activity).getOnCompletionListener().onCompletion(player);
        Screen.waitFor(() -> Player.video(activity) != first && Player.shadow(activity).getVideoURIString() != null);
        Player.prepared(activity, 600_000);
        // Sends the pause intent captured during the first episode. The test expects it to be
        // ignored because it belongs to an earlier playback, like acceptAction(2, 3) in
        // PlayerRulesTest.
        pause.send();
        // Runs the main looper once so any effect of the stale intent has landed before isPlaying
        // is checked.
        Screen.waitFor(() -> true);
        assertTrue(Player.video(activity).isPlaying());
    }
}
