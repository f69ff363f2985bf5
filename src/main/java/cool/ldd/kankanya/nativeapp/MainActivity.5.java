package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayerAutoHide autoHide = new PlayerAutoHide();
    private final PlayerSurfaceTap surfaceTap = new PlayerSurfaceTap();
    /**
     * Re-checks at fire time: it hides only once the delay has really elapsed, and otherwise
     * reschedules through updateAutoHide.
     */
    private final Runnable hideControls = () -> {
        long now = SystemClock.uptimeMillis();
        autoHide.update(now, canAutoHide());
        if(autoHide.shouldHide(now)) hidePlayerControls();
        else updateAutoHide();
    };
    private boolean active, destroyed;
    private String serverOrigin = "https://server.example", screen = "home", selectedID = "";
    private int resumePosition;
    private JSONObject detail, playingEpisode, last = new JSONObject();
    private String playingSource = "";
    private final PlaybackSpeed speed = new PlaybackSpeed();
    private float appliedRate = 1f;
    private boolean prepared, buffering, dragging, playbackError, automaticResolving, ended, controlsHidden;
    private int generation;
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private Runnable pendingNativeRetry;
    private NativeMediaSource nativeMediaSource;
    private MediaPlayer nativePlayer;
    private TextView status, episodePreview;
    private Button playButton, speedButton, speedBadge, episodeButton, orientationButton, markButton, phoneRetryButton;
    private AlertDialog settingsDialog, speedDialog, episodesDialog;
    private EpisodeSwipeGesture episodeSwipe;
    private boolean episodePointerDown;
    private final NextEpisodePlayback nextEpisode = new NextEpisodePlayback();
    private String pipParamsKey = "";
    private int insetLeft, insetTop, insetRight, insetBottom;
    // 手机竖屏视口高度 = 宽 × 该比例（默认 16:9）。
    private float phoneVideoAspect = 0.5625F;
    private View playerShade, phoneTransport, segmentStrip;
    private ImageView playerBackdrop;
    private FrameLayout playerFrame, playerChrome, videoStage;
    private LinearLayout playerControls, playerHeader, skipChip, markBar;
    private TextView phoneLandscapeTitle;
    private ScrollView phoneEpisodePane;
    private int phoneVideoTop, phoneVideoHeight;
    private VideoView video;
    // 开启系统"触摸探索"时不自动隐藏播放控件。
    private AccessibilityManager accessibility;

    private void layoutPhoneTransport() {
        if(phoneTransport == null || playerFrame == null || playerHeader == null || playerControls == null || videoStage == null) return;
        int height = playerFrame.getHeight(), width = playerFrame.getWidth();
        if(height <= 0 || width <= 0) return;
        boolean portrait = phonePortrait();
        // 竖屏：视口贴顶部安全区、最多占可用高度一半；横屏：视口铺满。
        phoneVideoTop = portrait ? insetTop : 0;
        // Portrait height is width × aspect, at least 136dp, capped at half the height between the
        // insets. For example, width 1080 gives 608; with height 2340 and insets 100/50, the cap
        // is 1095, so the result is 608.
        phoneVideoHeight = portrait ? Math.min((height - insetTop - insetBottom) / 2, Math.max(dp(136), Math.round(width * phoneVideoAspect))) : height;
        placePhoneView(videoStage, -1, phoneVideoHeight, phoneVideoTop);
        phoneLandscapeTitle.setVisibility(portrait ? View.INVISIBLE : View.VISIBLE);
        playerHeader.setPadding(dp(8) + insetLeft, dp(4) + (portrait ? 0 : insetTop), dp(8) + insetRight, dp(4));
        playerControls.setPadding(dp(8) + insetLeft, 0, dp(8) + insetRight, portrait ? 0 : insetBottom);
        placePhoneView(playerHeader, -1, -2, phoneVideoTop);
        // 控制条贴视口底缘，按实际测量高度摆放。
        int width2 = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int height2 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        playerControls.measure(width2, height2);
        int footerHeight = playerControls.getMeasuredHeight();
        placePhoneView(playerControls, -1, footerHeight, phoneVideoTop + phoneVideoHeight - footerHeight);
        playerHeader.measure(width2, height2);
        int headerHeight = playerHeader.getMeasuredHeight();
        // 后退/播放/前进按钮组：播放键居中，两侧按钮向外留间距。
        int transportControlHeight = dp(portrait ? 56 : 72);
        phoneIcon(playButton, portrait ? 36 : 44);
        LinearLayout transport = (LinearLayout)phoneTransport;
        for(int i = 0; i < transport.getChildCount(); i++) {
            View child = transport.getChildAt(i);
            if(child != playButton) phoneIcon((Button)child, portrait ? 36 : 44);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
            params.width = transportControlHeight;
            params.height = transportControlHeight;
            // Only index 0 gets a right margin and index 2 a left margin, unless that child is the
            // play button, so the side buttons move outward by 20dp in portrait or 48dp in
            // landscape.
            params.setMargins(i == 2 ? child == playButton ? 0 : dp(portrait ? 20 : 48) : 0, 0, i == 0 ? child == playButton ? 0 : dp(portrait ? 20 : 48) : 0, 0);
            child.setLayoutParams(params);
        }
        int controlsBottom = phoneVideoTop + phoneVideoHeight - footerHeight;
        // Centre the button group in the viewport, but keep it above the control bar's top edge;
        // the outer max keeps it below the viewport top when the viewport is too short.
        placePhoneView(phoneTransport, -1, transportControlHeight, Math.max(phoneVideoTop, Math.min(phoneVideoTop + (phoneVideoHeight - transportControlHeight) / 2, controlsBottom - transportControlHeight)));
        if(markBar != null) {
            markBar.measure(View.MeasureSpec.makeMeasureSpec(width - dp(16), View.MeasureSpec.AT_MOST), height2);
            int markBarHeight = markBar.getMeasuredHeight();
            // Same placement as the button group, but at least 8dp below the viewport top.
            placePhoneView(markBar, -2, -2, Math.max(phoneVideoTop + dp(8), Math.min(phoneVideoTop + (phoneVideoHeight - markBarHeight) / 2, controlsBottom - markBarHeight)));
        }
        // 选集面板只在竖屏显示；前几个背景层随之显隐。
        phoneEpisodePane.setVisibility(portrait ? View.VISIBLE : View.GONE);
        // Only the first three frame children are checked; those other than the video stage, the
        // episode pane and the chrome follow the portrait visibility.
        for(int i = 0; i < 3 && i < playerFrame.getChildCount(); i++) {
            View child = playerFrame.getChildAt(i);
            if(child != videoStage && child != phoneEpisodePane && child != playerChrome) child.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
        // The episode pane fills the space below the viewport down to the bottom inset, and never
        // goes below 0.
        placePhoneView(phoneEpisodePane, -1, Math.max(0, height - phoneVideoTop - phoneVideoHeight - insetBottom), phoneVideoTop + phoneVideoHeight);
        // The preview strip sits just above the control bar, 28dp tall.
        placePhoneView(episodePreview, -1, dp(28), phoneVideoTop + phoneVideoHeight - footerHeight - dp(28));
        if(speedBadge != null) placePhoneView(speedBadge, -2, -2, phoneVideoTop + headerHeight);
        layoutSkipChip();
        applyPlayerHandoff();
    }

    private void placePhoneView(View view, int width, int height, int top) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        // setLayoutParams requests a new layout, so it is only called when a value actually
        // changed.
        if(params.width != width || params.height != height || params.topMargin != top || params.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
            params.width = width;
            params.height = height;
            params.topMargin = top;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
        }
    }

    private void applySystemBars(boolean chromeHidden) {
        boolean player = screen.equals("player"), detail = screen.equals("detail");
        // 详情页与手机竖屏播放页让内容铺到系统栏后，栏色透明。
        boolean transparentBars = detail || player && phonePortrait();
        int statusColor = transparentBars ? Color.TRANSPARENT : player ? Color.BLACK : 0xFF101419;
        getWindow().setStatusBarColor(statusColor);
        int navigationColor = transparentBars ? Color.TRANSPARENT : player ? Color.BLACK : 0xFF101419;
        getWindow().setNavigationBarColor(navigationColor);
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int flags = 0;
        // 控件可见的手机竖屏只铺到栏后；其余播放状态进入沉浸全屏。
        if(player) flags = !chromeHidden && phonePortrait() ? layoutFlags : layoutFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        else if(detail) flags = layoutFlags;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private boolean canAutoHide() {
        if (pipChromeHidden() || !active || destroyed || !screen.equals("player") || !prepared || buffering || playbackError
                || ended || dragging || settingsDialog != null || speedDialog != null
                || episodesDialog != null || skips.marking || episodePointerDown || speed.holding()
                || surfaceTap.ownsSequence()
                || video == null || !video.isPlaying()) return false;
        // When touch exploration is on, controls never auto-hide.
        return accessibility == null || !accessibility.isTouchExplorationEnabled();
    }

    private void hidePlayerControls() {
        controlsHidden = true;
        if (skips.marking) {
            skips.marking = false;
            renderSkips();
        }
        // Posted, so the skip chip is laid out after the chrome visibility change below is
        // applied.
        main.post(this::layoutSkipChip);
        if (playerChrome != null) {
            playerChrome.clearFocus();
            playerChrome.setVisibility(View.GONE);
        }
        applySystemBars(true);
    }

    private void updateAutoHide() {
        // Remove the pending hide first, so at most one hideControls callback is ever queued.
        main.removeCallbacks(hideControls);
        updatePictureInPicture();
        // In picture-in-picture the chrome stays hidden and the screen-on flag is cleared,
        // whatever the play state.
        if (pipChromeHidden()) {
            hidePipChrome();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        long now = SystemClock.uptimeMillis();
        boolean done = canAutoHide();
        autoHide.update(now, done);
        if (!done) {
            // Show the controls again only if they were not hidden by a user tap, and no tap
            // sequence or speed hold owns them.
            if (controlsHidden && !surfaceTap.manuallyHidden && !surfaceTap.ownsSequence() && !speed.holding()) showControls();
        } else if (!controlsHidden) {
            main.postDelayed(hideControls, autoHide.remaining(now));
        }
        // 正在播放时保持屏幕常亮。
        if (active && prepared && video != null && video.isPlaying()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showControls() {
        surfaceTap.wake();
        controlsHidden = false;
        if(!screen.equals("player")) return;
        if (pipChromeHidden()) {
            hidePipChrome();
            return;
        }
        if(playerChrome != null) {
            playerChrome.animate().cancel();
            playerChrome.setAlpha(1);
            playerChrome.setVisibility(View.VISIBLE);
        }
        if(playerHeader != null) playerHeader.setVisibility(View.VISIBLE);
        if(playerControls != null) playerControls.setVisibility(View.VISIBLE);
        applySystemBars(false);
        main.post(this::layoutSkipChip);
    }

    private void wakeControls() {
        if (!screen.equals("player")) {
            return;
        }
        boolean wasHidden = controlsHidden;
        showControls();
        autoHide.interact(SystemClock.uptimeMillis());
        updateAutoHide();
        if (wasHidden && playButton != null) {
            playButton.requestFocus();
        }
    }

    private void playError(String message) {
        if(phoneRetryButton != null) phoneRetryButton.setVisibility(View.VISIBLE);
        cancelNativeRecovery();
        automaticResolving = false;
        // Cleared before the media is released, so nothing keeps the player that failed.
        nativePlayer = null;
        finishSpeedTouch();
        Log.e("Kankanya", message);
        prepared = false;
        buffering = false;
        playbackError = true;
        releaseNativeMedia();
        if (video != null) video.stopPlayback();
        status(message);
        if (playButton != null) {
            playButton.setText("播放");
        }
        wakeControls();
    }

    private void retryPlayback() {
        retryPlayback(false);
    }

    private void retryPlayback(boolean automatic) {
        savePosition();
        int seconds = resumePosition;
        String sourceID = playingSource;
        JSONObject episode = playingEpisode;
        // 手动重试一个出错的播放时总是继续播放；自动重试只沿用原先的播放请求。
        boolean play = recovery.requestedPlay() || !automatic && playbackError;
        finishSpeedTouch();
        // 重新开播会重置倍速，先记下当前选择再恢复。
        float selectedSpeed = speed.selected();
        boolean locked = speed.locked();
        // With no playing episode there is nothing to restart, and the retry does nothing.
        if (episode != null) {
            startEpisode(sourceID, episode, seconds, play);
            automaticResolving = automatic;
            speed.restoreSelection(selectedSpeed, locked);
            updateSpeedUI();
        }
    }

    private void cancelNativeRecovery() {
        if(pendingNativeRetry != null) main.removeCallbacks(pendingNativeRetry);
        pendingNativeRetry = null;
        // Cancelling recovery also drops the play request, so a later retry will not start
        // playback on its own.
        recovery.requestPlay(false);
        if(automaticResolving) {
            // Bumping generation makes any retry already scheduled fail recovery.consume, since
            // that check compares the attempt against the current generation.
            generation++;
            automaticResolving = false;
            buffering = false;
            playbackError = true;
            releaseNativeMedia();
        }
        // 尚未准备好的加载一并作废。
        if(!prepared && (nativeMediaSource != null && !nativeMediaSource.isPublished() || nativeMediaSource == null && screen.equals("player") && video != null && buffering && !playbackError)) {
            generation++;
            buffering = false;
            playbackError = true;
            releaseNativeMedia();
        }
    }

    private void nativePlaybackError(int what, int extra) {
        if(phoneRetryButton != null) phoneRetryButton.setVisibility(View.VISIBLE);
        savePosition();
        nativePlayer = null;
        finishSpeedTouch();
        automaticResolving = false;
        // Recovery is tried only while the activity is active; a null attempt means give up and
        // show a final error.
        NativePlaybackRecovery.Attempt attempt = active ? recovery.onError(what, extra, generation) : null;
        if (attempt == null) {
            playError("播放失败 (" + what + " / " + extra + ")，请重试");
            return;
        }
        prepared = false;
        buffering = false;
        playbackError = true;
        releaseNativeMedia();
        if (video != null) video.stopPlayback();
        status("播放中断，正在重试（" + attempt.number + "/3）…");
        playButton.setText("暂停");
        wakeControls();
        Log.i("Kankanya", "nativeRecovery what=" + what + " extra=" + extra
                + " attempt=" + attempt.number + " resumeMs=" + attempt.positionMs);
        Runnable runnable = () -> {
            pendingNativeRetry = null;
            // The delayed retry re-checks everything at fire time: same generation, still active,
            // not destroyed, still on the player screen, and no settings dialog open.
            if(!recovery.consume(attempt, generation, active, !destroyed) || !screen.equals("player") || settingsDialog != null) return;
            retryPlayback(true);
        };
        pendingNativeRetry = runnable;
        main.postDelayed(runnable, attempt.delayMs);
    }

    private void setPlaying(boolean play) {
        if(!play) {
            cancelNativeRecovery();
            finishSpeedTouch();
        } else recovery.requestPlay(true);
        if (prepared && video != null) {
            if (play) {
                // 播完后再次播放从头开始。
                if (ended) {
                    video.seekTo(0);
                    resumePosition = 0;
                    ended = false;
                    // Replaying after the end starts the next-episode tracking again from position
                    // 0.
                    nextEpisode.begin(recovery, selectedID, playingSource, playingEpisode.optString("id"), generation, 0, true);
                }
                startNativePlayback();
                playButton.setText("暂停");
            } else {
                video.pause();
                playButton.setText("播放");
            }
            updateSpeedUI();
            savePosition();
            wakeControls();
            return;
        }
        // Without a prepared player, pressing play after an error restarts the episode instead of
        // only updating the button.
        if (play && playbackError) retryPlayback();
        else {
            if (playButton != null) {
                playButton.setText(play ? "暂停" : "播放");
            }
            if (!play) {
                status("已暂停，点击播放或重试继续");
            }
            wakeControls();
        }
    }

    private void toggle() {
        // Toggles on the requested play state, not on video.isPlaying, so a load or retry in
        // progress can still be paused.
        if (screen.equals("player")) setPlaying(!recovery.requestedPlay());
        else wakeControls();
    }

    private void jump(int deltaMilliseconds) {
        if (prepared && video != null) {
            int beforeMilliseconds = video.getCurrentPosition();
            // Clamp to [0, duration]. For example, position 5000 with -10000 gives 0; position
            // 55000 with +10000 and duration 60000 gives 60000.
            int targetMilliseconds = Math.max(0, Math.min(video.getDuration(), beforeMilliseconds + deltaMilliseconds));
            video.seekTo(targetMilliseconds);
            resumePosition = targetMilliseconds;
            recovery.seekTo(targetMilliseconds);
            savePositionAt(targetMilliseconds);
            skips.userSeek(beforeMilliseconds, targetMilliseconds);
        }
        wakeControls();
    }

    private String time(int milliseconds) {
        // Hours appear only from 3600 s: 3725000 ms shows 1:02:05, 65000 ms shows 01:05, and
        // negative input shows 00:00.
        int seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void savePosition() {
        if (video == null || !prepared) { return; }
        // getCurrentPosition can throw IllegalStateException in some player states. The position
        // is then left as it was, and the last value recovery knows is still saved. After the end,
        // 0 is stored so playback resumes from the start.
        try { if (ended) recovery.seekTo(0); else recovery.observePosition(video.getCurrentPosition()); } catch (IllegalStateException ignored) {}
        resumePosition = recovery.positionMs();
        savePositionAt(resumePosition);
    }

    private void savePositionAt(int milliseconds) {
        if (detail == null || playingEpisode == null) {
            return;
        }
        try {
            JSONObject progress = new JSONObject();
            progress.put("origin", serverOrigin);
            progress.put("titleID", selectedID);
            progress.put("title", detail.optString("title"));
            progress.put("sourceID", playingSource);
            progress.put("episodeID", playingEpisode.optString("id"));
            progress.put("episodeTitle", playingEpisode.optString("title"));
            progress.put("positionMs", milliseconds);
            // last is replaced before the write, so it holds the new progress even when writing
            // the file fails.
            last = progress;
            writeJSON("last-watch.json", progress);
        } catch (Exception e) {
            status("进度保存失败");
        }
    }

    private void stopVideo() {
        stopVideo(true);
    }

    /**
     * When fullStop is false, skip state and player orientation are kept.
     */
    private void stopVideo(boolean fullStop) {
        cancelEpisodeSwipe();
        if (fullStop) {
            skips.stop();
        }
        skips.marking = false;
        skipChip = null;
        markBar = null;
        markButton = null; segmentStrip = null;
        if (fullStop) {
            restorePlayerOrientation();
        }
        if (episodesDialog != null) {
            episodesDialog.dismiss();
        }
        surfaceTap.reset(); surfaceTap.wake();
        // Incrementing generation here invalidates retries and loads tied to the old player before
        // its views are cleared.
        orientationButton = null; phoneTransport = null; generation++;
        pipParamsKey = ""; cancelNativeRecovery(); finishSpeedTouch();
        if (speedDialog != null) {
            speedDialog.dismiss();
        }
        main.removeCallbacks(hideControls);
        autoHide.reset();
        showControls();
        nativePlayer = null;
        // This must run while video is still set and prepared is still true; savePosition returns
        // early otherwise, so moving it below the resets would lose the last position.
        savePosition();
        releaseNativeMedia();
        if (video != null) {
            video.stopPlayback();
            video = null;
        }
        speed.reset();
        appliedRate = 1f;
        speedButton = null;
        speedBadge = null;
        prepared = false;
        buffering = false;
        playbackError = false;
        dragging = false;
        controlsHidden = false;
        updatePictureInPicture();
        playerFrame = null;
        playerChrome = null;
        playerHeader = null;
        playerControls = null;
        videoStage = null;
        phoneEpisodePane = null;
        playerBackdrop = null;
        playerShade = null;
        phoneLandscapeTitle = null;
        episodePreview = null;
        episodeButton = null;
        episodeSwipe = null;
        phoneRetryButton = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
