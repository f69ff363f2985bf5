/*
 * Test helpers that take the media framework's part around Robolectric's ShadowVideoView. They
 * find the activity's video view by tag, drive the UI to start an episode, and then fire the
 * prepared and rendering-start callbacks that the shadow does not fire itself. Callers run play
 * first and prepared after it. After a view is replaced, prepared must be called again so the
 * callbacks reach the new view's listeners.
 */
package cool.ldd.kankanya.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowVideoView;

/** Plays the device's part of the shadowed VideoView: what the media framework would report. */
final class Player {
    private Player() {}

    /**
     * Null until the player screen has been built; play waits for it.
     */
    static VideoView video(MainActivity activity) { return Screen.tagged(activity, "native-video"); }

    static ShadowVideoView shadow(MainActivity activity) { return shadowOf(video(activity)); }

    /** Opens a title from the home screen and starts one of its episodes; returns once a source is set. */
    static void play(MainActivity activity, String tab, String tile, String episode) {
        Screen.click(activity, tab);
        // Tiles may load in the background, so this waits until one with the content description
        // exists before clicking it.
        Screen.waitFor(() -> Screen.described(activity, tile) != null);
        Screen.described(activity, tile).performClick();
        Screen.click(activity, episode);
        // Returns only once a view exists and a URI is set, so the shadow calls in prepared have
        // something to act on.
        Screen.waitFor(() -> video(activity) != null && shadow(activity).getVideoURIString() != null);
    }

    /** The media framework reports a 1920x1080 source prepared, with its duration, and its first frame. */
    static MediaPlayer prepared(MainActivity activity, int durationMs) throws Exception {
        // Reports a fixed 1920x1080 size; the 17778 aspect expected in PictureInPictureTest comes
        // from these numbers.
        MediaPlayer player = new MediaPlayer() {
            @Override public int getVideoWidth() { return 1920; }
            @Override public int getVideoHeight() { return 1080; }
        };
        // The duration is set before onPrepared runs, so anything the listener reads during
        // preparation already sees it.
        shadow(activity).setDuration(durationMs);
        shadow(activity).getOnPreparedListener().onPrepared(player);
        info(activity, player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        return player;
    }

    /** VideoView hands the info listener to its player, which the shadow leaves out: call it as that player would. */
    static void info(MainActivity activity, MediaPlayer player, int what) throws Exception {
        // Reads VideoView's private listener field by reflection. If the platform lacks a field of
        // that name, this throws NoSuchFieldException.
        Field listener = VideoView.class.getDeclaredField("mOnInfoListener");
        listener.setAccessible(true);
        ((MediaPlayer.OnInfoListener) listener.get(video(activity))).onInfo(player, what, 0);
        // Runs the main looper once so UI work posted by the listener is applied before returning.
        Screen.waitFor(() -> true);
    }
}
