package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    private LinearLayout body;
    private VideoView video;
    private MediaPlayer nativePlayer;
    private TextView status;
    private ImageView detailBackdrop;
    private View detailShade;
    private ScrollView detailScroll;
    private int detailBlurStep = -1;
    private int detailReveal;
    private Button playButton;
    private boolean buffering;
    private boolean active;
    private boolean destroyed;
    private boolean playbackError;
    private NativeMediaSource nativeMediaSource;
    private ScopedHlsManifests scopedHls;
    private boolean automaticResolving;
    private boolean handoffAnimate;
    private ScrollView phoneEpisodePane;
    private int handoffScrollY = -1;
    private int handoffTop;
    private int returnScrollY = -1;
    private int returnTop;
    private int detailViewportTop = -1;
    private int generation;
    private float phoneVideoAspect = 9f / 16f;
    private boolean prepared;
    private boolean ended;
    private int resumePosition;
    private int sourceIndex;

    private String serverOrigin = "https://media.example";
    private String screen = "home";
    private String selectedID = "";
    private JSONObject detail;
    private JSONObject last = new JSONObject();
    private String playingSource = "";
    private JSONObject playingEpisode;
    private final PlaybackSpeed speed = new PlaybackSpeed();
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final NextEpisodePlayback nextEpisode = new NextEpisodePlayback();
    private float appliedRate = 1f;

    private void renderPosterDetail() {
        body.removeAllViews();
        // Reset so the first updateDetailBlur call after a rebuild is never skipped as an
        // unchanged step.
        detailBlurStep = -1;
        if (detailBackdrop != null && detailBackdrop.getDrawable() == null) {
            loadPoster(detailBackdrop, detail.optString("poster"));
        }
        LinearLayout detailBody = column();
        int reveal = buildDetailContent(detailBody, false);
        detailReveal = reveal;
        ScrollView detailScroller = scrollPane(detailBody);
        detailScroller.setVerticalScrollBarEnabled(false);
        detailScroll = detailScroller;
        detailScroller.setOnScrollChangeListener(
                (view, x, y, oldX, oldY) -> updateDetailBlur(y, reveal));
        // Zero height with weight 1 makes the scroller fill the remaining space in body.
        body.addView(detailScroller, new LinearLayout.LayoutParams(-1, 0, 1));
        updateDetailBlur(0, reveal);
        // Posted so the on-screen position is read after layout.
        detailScroller.post(() -> {
            int[] viewport = new int[2];
            detailScroller.getLocationOnScreen(viewport);
            detailViewportTop = viewport[1];
        });

        final int previousY = returnScrollY;
        final int previousTop = returnTop;
        if (previousY >= 0) {
            returnScrollY = -1;
            // Hidden until the posted restore runs, so the unscrolled first layout is never drawn.
            detailScroller.setAlpha(0f);
            detailScroller.post(() -> {
                int[] viewport = new int[2];
                detailScroller.getLocationOnScreen(viewport);
                int revealOffset = detailReveal - dp(12);
                // Scrolls so the episode area lands where it was on screen before leaving. For
                // example, with previousY 500, previousTop 300, viewport top 100 and revealOffset
                // 764, targetY is 500 + 764 - 200 = 1064, and translation is 0. If the scroll is
                // clamped, the shortfall is shown as a translation that then animates back to 0.
                int targetY = Math.max(0, previousY + revealOffset - (previousTop - viewport[1]));
                detailScroller.scrollTo(0, targetY);
                int actualY = detailScroller.getScrollY();
                // Covers any distance scrollTo could not reach, so the content does not jump on
                // the first visible frame.
                detailScroller.setTranslationY(
                        previousTop - previousY - (viewport[1] + revealOffset - actualY));
                detailScroller.setAlpha(1f);
                detailScroller.animate()
                        .translationY(0f)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            });
        }
    }

    private int buildDetailContent(LinearLayout parent, boolean phone) {
        int pad = sidePadding();
        parent.setPadding(pad, 0, pad, dp(24));
        // The spacer is 28% of the screen height on wide screens and 40% otherwise, so 800dp gives
        // 320dp on a narrow screen. This height is returned as the scroll distance for a full
        // blur.
        int hero = dp(getResources().getConfiguration().screenHeightDp * (wide() ? .28f : .4f));
        parent.addView(new View(this), new LinearLayout.LayoutParams(
                -1, phone ? dp(12) : hero));

        TextView title = text(detail.optString("title"), 28);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(0xffffffff);
        shadow(title);
        parent.addView(title);

        TextView synopsis = text(detail.optString("synopsis", "暂无简介"), 15);
        synopsis.setTextColor(0xffe4e8ec);
        synopsis.setLineSpacing(dp(3), 1f);
        shadow(synopsis);
        parent.addView(synopsis);

        JSONArray sources = detail.optJSONArray("sources");
        JSONObject source = sources == null || sources.length() == 0
                ? null : sources.optJSONObject(Math.min(sourceIndex, sources.length() - 1));
        // Phone mode lists the playing episodes and ignores the selected source.
        JSONArray episodes = phone ? playingEpisodes() :
                source == null ? null : source.optJSONArray("episodes");
        if (!phone && source == null) {
            parent.addView(text("暂无片源", 18));
            return hero;
        }
        if (!phone && sources.length() > 1) {
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = row();
            scroller.addView(chips);
            parent.addView(scroller);
            for (int index = 0; index < sources.length(); index++) {
                JSONObject item = sources.optJSONObject(index);
                if (item == null) continue;
                int captured = index;
                Button chip = button((sourceIndex == index ? "• " : "") + item.optString("name"), () -> {
                    sourceIndex = captured;
                    renderDetail();
                });
                glassStyle(chip);
                addButton(chips, chip);
            }
        }

        if (episodes == null || episodes.length() == 0) {
            parent.addView(text("暂无剧集", 18));
            return hero;
        }
        TextView label = text("选集", 17);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(dp(8), dp(16), dp(8), dp(4));
        shadow(label);
        parent.addView(label);

        GridLayout grid = new GridLayout(this);
        // One column per 105dp after 24dp of margin, clamped to 3..6. For example, 640dp gives 616
        // / 105 = 5 columns.
        int columns = Math.max(3, Math.min(6, (widthDp() - 24) / 105));
        grid.setColumnCount(columns);
        parent.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Only phone mode highlights the playing episode. An empty ID matches no chip.
        final String playingEpisodeID = phone && playingEpisode != null ? playingEpisode.optString("id") : "";
        for (int index = 0; index < episodes.length(); index++) {
            final JSONObject episode = episodes.optJSONObject(index);
            if (episode == null) continue;
            boolean playing = !playingEpisodeID.isEmpty() && playingEpisodeID.equals(episode.optString("id"));
            Button chip = button(episode.optString("title", "播放"), phone
                    ? () -> switchPhoneEpisode(episode)
                    : () -> startEpisode(source.optString("id"), episode, 0));
            if (playing) {
                currentEpisodeStyle(chip);
                chip.setSelected(true);
            } else {
                glassStyle(chip);
            }
            // With remote controls, the first chip and the last-watched chip both request focus.
            // The later post runs last, so the last-watched episode wins.
            if (!phone && (remoteSpeedControls() && (index == 0 ||
                    hasScopedWatch() && selectedID.equals(last.optString("titleID")) &&
                            episode.optString("id").equals(last.optString("episodeID"))))) {
                chip.post(chip::requestFocus);
            }
            // Zero width with weight 1 makes the columns share the row equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
            params.width = 0;
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            grid.addView(chip, params);
        }
        return hero;
    }

    private void currentEpisodeStyle(Button view) {
        GradientDrawable focused = shape(0xe6ffffff, 0xffff9500);
        GradientDrawable normal = shape(0xe6ffffff, 0);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, focused);
        style.addState(new int[]{}, normal);
        view.setBackground(style);
        view.setTextColor(0xff101419);
        view.setTypeface(null, Typeface.BOLD);
        view.setMinimumHeight(dp(48));
        view.setMinimumWidth(dp(48));
    }

    private void glassStyle(View view) {
        GradientDrawable focused = shape(0xcc4a3520, 0xffff9500);
        GradientDrawable pressed = shape(0x66ffffff, 0);
        GradientDrawable normal = shape(0x2effffff, 0);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, focused);
        // StateListDrawable uses the first matching state, so focused takes precedence over
        // pressed.
        style.addState(new int[]{android.R.attr.state_pressed}, pressed);
        style.addState(new int[]{}, normal);
        view.setBackground(style);
        view.setFocusable(true);
        view.setMinimumHeight(dp(48));
        view.setMinimumWidth(dp(48));
    }

    private void updateDetailBlur(int y, int reveal) {
        if (detailBackdrop == null || detailShade == null) return;
        // A reveal of 0 or less means fully blurred. Progress is cut into 31 steps (0..30), and a
        // repeated step returns early. For example, reveal 600 and y 300 give step 15, shade alpha
        // 0.225 and a radius of dp(15).
        float progress = reveal > 0 ? Math.max(0f, Math.min(1f, y / (float) reveal)) : 1f;
        int step = Math.round(progress * 30f);
        if (step == detailBlurStep) return;
        detailBlurStep = step;
        detailShade.setAlpha((step / 30f) * .45f);
        // RenderEffect needs API 31. Below that, only the shade alpha follows the scroll.
        if (Build.VERSION.SDK_INT >= 31) {
            float radius = dp(30f) * (step / 30f);
            detailBackdrop.setRenderEffect(radius <= 0f ? null : RenderEffect.createBlurEffect(
                    radius, radius, Shader.TileMode.CLAMP));
        }
    }

    private void resumeEpisode() {
        JSONArray sources = detail.optJSONArray("sources");
        // Every source is searched for the saved source and episode IDs. The loop variable shadows
        // the field, so the match is written through this.
        for (int sourceIndex = 0; sources != null && sourceIndex < sources.length(); sourceIndex++) {
            JSONObject source = sources.optJSONObject(sourceIndex);
            JSONArray episodes = source == null ? null : source.optJSONArray("episodes");
            for (int episodeIndex = 0; episodes != null && episodeIndex < episodes.length(); episodeIndex++) {
                JSONObject episode = episodes.optJSONObject(episodeIndex);
                if (episode != null && source.optString("id").equals(last.optString("sourceID")) &&
                        episode.optString("id").equals(last.optString("episodeID"))) {
                    this.sourceIndex = sourceIndex;
                    startEpisode(source.optString("id"), episode, last.optInt("positionMs", 0));
                    return;
                }
            }
        }
        status("上次剧集已失效，请重新选择");
    }

    private void startEpisode(String sourceID, JSONObject episode, int positionMs) {
        startEpisode(sourceID, episode, positionMs, true);
    }

    private void startEpisode(final String sourceID, final JSONObject episode,
            final int start, boolean useHandoff) {
        // Scroll and screen position are read before stopVideo and buildPlayer replace the views.
        // A handoff from the detail screen animates; a handoff from the phone episode pane does
        // not.
        if (!remoteSpeedControls()) {
            int[] position = new int[2];
            if (screen.equals("detail") && detailScroll != null &&
                    detailScroll.isAttachedToWindow()) {
                detailScroll.getLocationOnScreen(position);
                handoffScrollY = detailScroll.getScrollY();
                handoffTop = position[1];
                handoffAnimate = true;
                detailViewportTop = position[1];
            } else if (screen.equals("player") && phoneEpisodePane != null) {
                handoffScrollY = phoneEpisodePane.getScrollY();
                handoffAnimate = false;
            }
        }
        stopVideo(false);
        // Every listener and posted callback compares against this value, so results from an
        // earlier request are dropped once a newer one starts.
        final int requestGeneration = ++generation;
        ended = false;
        buffering = true;
        playbackError = false;
        nextEpisode.begin(recovery, selectedID, sourceID, episode.optString("id"),
                requestGeneration, start, useHandoff);
        playingSource = sourceID;
        playingEpisode = episode;
        // A negative start position is clamped to 0.
        resumePosition = Math.max(0, start);
        screen = "player";
        beginSkips(episode, resumePosition);
        buildPlayer();
        status("正在解析…");
        // Captured so the callbacks act on this request's view even if the field is replaced
        // later.
        final VideoView video = this.video;
        request("/resolve?episodeID=" + encode(episode.optString("id")), requestGeneration,
                resolved -> {
            final URI parsedUrl;
            try {
                parsedUrl = new URI(resolved.optString("url"));
            } catch (Exception ignored) {
                playError("未返回可播放地址");
                return;
            }
            String scheme = parsedUrl.getScheme();
            // Only http or https URLs with a host and no user info are accepted. Anything else
            // gets the same error as an unparsable URL.
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) ||
                    parsedUrl.getHost() == null || parsedUrl.getRawUserInfo() != null) {
                playError("未返回可播放地址");
                return;
            }
            status("正在缓冲…");
            video.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (requestGeneration != generation || destroyed || !active || playbackError) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering = true;
                    status("正在缓冲…");
                    wakeControls();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END ||
                        what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Log.i("Kankanya", "videoRenderingStart");
                    }
                    buffering = false;
                    status("");
                    updateAutoHide();
                }
                return false;
            });
            video.setOnPreparedListener(mediaPlayer -> {
                if (requestGeneration != generation || destroyed || !active || playbackError) return;
                nativePlayer = mediaPlayer;
                // A newly prepared MediaPlayer runs at normal rate, so the recorded rate is reset
                // to match it.
                appliedRate = 1f;
                prepared = true;
                buffering = true;
                playbackError = false;
                // Speed is reapplied after each seek completes, only for the current generation's
                // player.
                mediaPlayer.setOnSeekCompleteListener(completed -> {
                    if (requestGeneration == generation && active && !destroyed &&
                            completed == nativePlayer) applySpeed();
                });
                Log.i("Kankanya", "prepared durationMs=" + video.getDuration() +
                        " video=" + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight());
                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                    // Stored as height/width, so 1920x1080 gives 0.5625. A zero dimension keeps
                    // the previous aspect, which starts at 9/16.
                    phoneVideoAspect = (float) mediaPlayer.getVideoHeight() /
                            mediaPlayer.getVideoWidth();
                    layoutPhoneTransport();
                }
                video.seekTo(resumePosition);
                automaticResolving = false;
                if (nextEpisode.canStart(requestGeneration, generation, active,
                        !destroyed, recovery.requestedPlay())) {
                    startNativePlayback();
                    playButton.setText("暂停");
                } else {
                    playButton.setText("播放");
                }
                status(active && recovery.requestedPlay() ? "正在缓冲…" : "已暂停");
                savePositionAt(resumePosition);
                updateAutoHide();
            });
            video.setOnCompletionListener(mediaPlayer -> completeEpisode(
                    requestGeneration,
                    prepared && mediaPlayer == nativePlayer && !playbackError && !ended));
            // Returning true marks every error as handled, so VideoView shows no dialog of its
            // own.
            video.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (requestGeneration == generation && !destroyed && !playbackError) {
                    // While inactive with a published proxy source, an error only clears player
                    // state, and no error is shown.
                    if (!active && nativeMediaSource != null && nativeMediaSource.isPublished()) {
                        nativePlayer = null;
                        prepared = false;
                        buffering = false;
                        return true;
                    }
                    nativePlaybackError(what, extra);
                }
                return true;
            });
            prepareNativeMedia(video, parsedUrl.toString(), resolved.optString("type"), requestGeneration);
        }, () -> retryPlayback());
    }

    private void completeEpisode(int requestGeneration, boolean completionCallback) {
        if (requestGeneration != generation || !nextEpisode.canComplete(
                requestGeneration, completionCallback, active, !destroyed,
                recovery.requestedPlay())) {
            return;
        }
        finishSpeedTouch();
        JSONArray episodes = playingEpisodes();
        // Non-object entries become null rather than being skipped. This keeps positions aligned
        // with episodes, so transition.index refers to the same item.
        String[] ids = new String[episodes == null ? 0 : episodes.length()];
        for (int index = 0; index < ids.length; index++) {
            JSONObject item = episodes.optJSONObject(index);
            ids[index] = item == null ? null : item.optString("id");
        }
        NextEpisodePlayback.Transition transition = nextEpisode.complete(
                requestGeneration, completionCallback, active, !destroyed,
                recovery.requestedPlay(), ids, speed);
        // End-of-episode state is recorded first. When a transition follows, startEpisode replaces
        // it.
        ended = true;
        buffering = false;
        resumePosition = 0;
        recovery.seekTo(0);
        recovery.requestPlay(false);
        savePositionAt(0);
        playButton.setText("重播");
        status("播放完毕");
        wakeControls();
        if (transition != null) {
            startEpisode(playingSource, episodes.optJSONObject(transition.index), 0);
            // Set after startEpisode so it stays true until the new player's prepared callback
            // clears it.
            automaticResolving = true;
            transition.restoreSpeed(speed);
            updateSpeedUI();
            // Replaces the status text that startEpisode set.
            status("正在解析下一集…");
        }
    }

    private void prepareNativeMedia(VideoView view, String originalURL, String kind,
            int requestGeneration) {
        if (!mediaRequestCurrent(view, requestGeneration)) return;
        // Setting playbackError makes mediaRequestCurrent false for this request, so no source is
        // attached later unless playback is requested again.
        if (!recovery.requestedPlay()) {
            // Playback is paused; do not start it on its own once the source is ready.
            buffering = false;
            playbackError = true;
            status("已暂停，点击播放或重试继续");
            return;
        }
        // The scoped HLS path requires API 24 and a URL that ScopedHlsPlaylist accepts. Manifests
        // are built off the main thread, and the result is used only if this request and this
        // manifests instance are still current. Otherwise the manifests are closed.
        if ("hls".equals(kind) && Build.VERSION.SDK_INT >= 24 &&
                ScopedHlsPlaylist.matches(originalURL)) {
            final ScopedHlsManifests manifests = new ScopedHlsManifests();
            scopedHls = manifests;
            final Context appContext = getApplicationContext();
            try {
                images.execute(() -> {
                    try {
                        Uri local = manifests.prepare(appContext, originalURL);
                        main.post(() -> {
                            if (mediaRequestCurrent(view, requestGeneration) &&
                                    scopedHls == manifests) {
                                Log.i("KanbaMedia", "mediaTransport=scoped-hls-local-manifests");
                                view.setVideoURI(local);
                            } else manifests.close();
                        });
                    } catch (Exception ignored) {
                        manifests.close();
                        Log.w("KanbaHls", "prepare failed: " + ignored.getClass().getSimpleName() +
                                (ignored.getClass() == IOException.class ? ": " + ignored.getMessage() : ""));
                        main.post(() -> {
                            if (mediaRequestCurrent(view, requestGeneration) &&
                                    scopedHls == manifests) playError("媒体清单连接失败，请重试");
                        });
                    }
                });
            } catch (RejectedExecutionException error) {
                manifests.close();
                playError("媒体连接失败，请重试");
            }
            return;
        }
        if ("hls".equals(kind)) {
            Log.i("KanbaMedia", "mediaTransport=native-hls");
            view.setVideoURI(Uri.parse(originalURL));
            return;
        }
        // The proxy source path requires API 26, so older devices play the URL directly.
        if (Build.VERSION.SDK_INT < 26) {
            Log.i("KanbaMedia", "mediaTransport=native-http fallback=api-below-26");
            view.setVideoURI(Uri.parse(originalURL));
            return;
        }
        final NativeMediaSource source = new NativeMediaSource();
        nativeMediaSource = source;
        final Context appContext = getApplicationContext();
        try {
            images.execute(() -> {
                try {
                    source.prepare(appContext, originalURL);
                    main.post(() -> {
                        if (mediaRequestCurrent(view, requestGeneration) &&
                                nativeMediaSource == source && recovery.requestedPlay()) {
                            try {
                                Uri proxy = source.publish();
                                Log.i("KanbaMedia",
                                        "mediaTransport=proxy-fd length=" + source.length());
                                view.setVideoURI(proxy);
                            } catch (IOException | RuntimeException ignored) {
                                source.close();
                                playError("媒体连接失败，请重试");
                            }
                        } else source.close();
                    });
                } catch (IOException | RuntimeException ignored) {
                    source.close();
                    main.post(() -> {
                        if (mediaRequestCurrent(view, requestGeneration) &&
                                nativeMediaSource == source) playError("媒体连接失败，请重试");
                    });
                }
            });
        } catch (RejectedExecutionException error) {
            source.close();
            playError("媒体连接失败，请重试");
        }
    }

    /**
     * True only for the newest request while the activity is active and not destroyed, with no
     * playback error, the same VideoView and the player screen shown.
     */
    private boolean mediaRequestCurrent(VideoView view, int requestGeneration) {
        return requestGeneration == generation && active && !destroyed &&
                !playbackError && video == view && screen.equals("player");
    }

    private void releaseNativeMedia() {
        if (video != null) {
            video.setOnPreparedListener(null);
            video.setOnCompletionListener(null);
            video.setOnInfoListener(null);
            // A listener that always returns true, rather than null, keeps errors from the
            // released player from reaching VideoView's default handling.
            video.setOnErrorListener((mediaPlayer, what, extra) -> true);
        }
        // Fields are cleared before closing, so pending posts see a different instance and close
        // their own.
        ScopedHlsManifests manifests = scopedHls;
        scopedHls = null;
        if (manifests != null) manifests.close();
        NativeMediaSource source = nativeMediaSource;
        nativeMediaSource = null;
        if (source != null) source.close();
    }

    private String markKey(String episodeID) {
        return serverOrigin + "|" + selectedID + "|" + episodeID;
    }

}
