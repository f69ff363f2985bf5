package cool.ldd.kankanya.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.robolectric.shadows.ShadowVideoView;

/** Plays the device's part of the shadowed VideoView: what the media framework would report. */
final class Player {
    private Player() {}

    static VideoView video(MainActivity activity) { return Screen.tagged(activity, "native-video"); }

    static ShadowVideoView shadow(MainActivity activity) { return shadowOf(video(activity)); }

    /** Opens a title from the home screen and starts one of its episodes; returns once a source is set. */
    static void play(MainActivity activity, String tab, String tile, String episode) {
        Screen.click(activity, tab);
        Screen.waitFor(() -> Screen.described(activity, tile) != null);
        Screen.described(activity, tile).performClick();
        Screen.click(activity, episode);
        Screen.waitFor(() -> video(activity) != null && shadow(activity).getVideoURIString() != null);
    }

    /** The media framework reports the source prepared, with its duration. */
    static MediaPlayer prepared(MainActivity activity, int durationMs) {
        MediaPlayer player = new MediaPlayer();
        shadow(activity).setDuration(durationMs);
        shadow(activity).getOnPreparedListener().onPrepared(player);
        Screen.waitFor(() -> true);
        return player;
    }
}
