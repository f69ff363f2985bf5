package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private FrameLayout playerFrame;
    private VideoView video;
    private FrameLayout videoStage;
    private FrameLayout playerChrome;
    private LinearLayout playerHeader;
    private LinearLayout playerControls;
    private View phoneTransport;
    private Button phoneRetryButton;
    private ImageView playerBackdrop, detailBackdrop;
    private View playerShade, detailShade;
    private ScrollView phoneEpisodePane;
    private TextView status;
    private TextView clock;
    private SeekBar seek;
    private Button playButton;
    private Button speedButton;
    private Button episodeButton;
    private Button markButton;
    private LinearLayout markBar;
    private Button speedBadge;
    private LinearLayout skipChip;
    private Button orientationButton;
    private TextView phoneLandscapeTitle, episodePreview;
    private final PlayerOrientation playerOrientation = new PlayerOrientation();
    private JSONObject skipMarks;
    private int insetLeft, insetTop, insetRight, insetBottom;

    private boolean dragging;
    private boolean controlsHidden;
    private int detailReveal;
    private int resumePosition;
    private boolean prepared;
    private String selectedID = "";
    private JSONObject detail;
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final NextEpisodePlayback nextEpisode = new NextEpisodePlayback();
    private JSONObject playingEpisode;
    private int detailBlurStep = -1;
    private int handoffScrollY = -1;
    private int handoffTop;
    private boolean handoffAnimate;
    private boolean pendingEpisodeReveal;
    private int phoneVideoHeight;

    private List<SkipSegments.Segment> loadMarks(String id) {
        // The file is read at most once. If the read fails, this starts from an empty object, and
        // a later storeMarks writes only the marks set since then.
        if (skipMarks == null) {
            try {
                skipMarks = readJSON("skip-segments.json");
            } catch (Exception e) {
                skipMarks = new JSONObject();
            }
        }
        List<SkipSegments.Segment> marks = new ArrayList<>();
        JSONArray stored = skipMarks.optJSONArray(markKey(id));
        for (int index = 0; stored != null && index < stored.length(); index++) {
            JSONObject mark = stored.optJSONObject(index);
            if (mark == null) continue;
            String kind = mark.optString("kind");
            // Unknown kinds and empty or reversed ranges are dropped. Missing numbers read as 0,
            // so a mark without "start" begins at 0.
            if (Arrays.asList(SkipSegments.KINDS).contains(kind) && mark.optInt("end") > mark.optInt("start")) {
                marks.add(new SkipSegments.Segment(kind, mark.optInt("start"), mark.optInt("end")));
            }
        }
        return marks;
    }

    private void storeMarks(String id, List<SkipSegments.Segment> marks) {
        // Makes sure the stored marks are loaded before they are changed.
        loadMarks(id);
        try {
            JSONArray stored = new JSONArray();
            for (SkipSegments.Segment segment : marks) {
                JSONObject mark = new JSONObject();
                mark.put("kind", segment.kind);
                mark.put("start", segment.start);
                mark.put("end", segment.end);
                stored.put(mark);
            }
            // An empty list removes the key instead of storing an empty array.
            if (marks.isEmpty()) skipMarks.remove(markKey(id));
            else skipMarks.put(markKey(id), stored);
            writeJSON("skip-segments.json", skipMarks);
        } catch (Exception e) {
            status("标记保存失败");
        }
    }

    private void beginSkips(JSONObject episode, int position) {
        String id = episode.optString("id");
        List<List<SkipSegments.Segment>> nearby = new ArrayList<>();
        JSONArray episodes = playingEpisodes();
        int current = -1;
        for (int index = 0; episodes != null && index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            // There is no break, so if an id repeats, the last matching index wins.
            if (item != null && id.equals(item.optString("id"))) current = index;
        }
        // An episode missing from the list gets no neighbour marks at all.
        if (current >= 0) {
            // Marks of the other episodes, nearest first, earlier before later.
            for (int distance = 1; distance < episodes.length(); distance++) {
                // Lower index first at each distance. With the current episode at index 2 of 5,
                // the order is 1, 3, 0, 4.
                int[] candidates = {current - distance, current + distance};
                for (int candidate : candidates) {
                    JSONObject item = candidate >= 0 && candidate < episodes.length()
                            ? episodes.optJSONObject(candidate) : null;
                    // Neighbours with no stored marks still add an empty list.
                    if (item != null) nearby.add(loadMarks(item.optString("id")));
                }
            }
        }
        skips.begin(id, loadMarks(id), nearby, position);
    }

    private JSONArray playingEpisodes() {
        JSONObject current = detail;
        if (current == null) return null;
        JSONArray sources = current.optJSONArray("sources");
        if (sources == null) return null;
        String[] ids = new String[sources.length()];
        for (int index = 0; index < ids.length; index++) {
            JSONObject source = sources.optJSONObject(index);
            ids[index] = source == null ? null : source.optString("id");
        }
        // Null when there is no detail, no sources, or no line matching selectedID. Sources that
        // are not objects contribute a null id.
        int line = nextEpisode.lineIndex(selectedID, ids);
        return line >= 0 ? sources.optJSONObject(line).optJSONArray("episodes") : null;
    }

    private Button phoneButton(String text, Runnable action) {
        Button button = button(text, action);
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focus = new GradientDrawable();
        focus.setShape(GradientDrawable.OVAL);
        focus.setColor(0x47FFFFFF);
        focus.setStroke(dp(2), 0xFFFF9500);
        states.addState(new int[]{android.R.attr.state_focused}, focus);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), states, shape(0xFFFFFFFF, 0)));
        button.setBackgroundTintList(null);
        button.setPadding(0, 0, 0, 0);
        // TextView's min width and View's minimum both have to be set for the 48 dp touch target
        // to hold.
        button.setMinWidth(dp(48));
        button.setMinHeight(dp(48));
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setStateListAnimator(null);
        button.setTextColor(0xFFFFFFFF);
        button.setElevation(0f);
        button.setIncludeFontPadding(false);
        button.setText(text);
        return button;
    }

    private void phoneIcon(Button button, float size) {
        // Buttons of any other type keep their default icon size.
        if (button instanceof ActionButton) ((ActionButton) button).setIconSize(dp(size));
    }

    private void addPhoneAction(LinearLayout row, Button button) {
        row.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Order matters: the orientation state begins first, and buildPhoneChrome must run before the
     * layout listeners, because it is what assigns playerHeader and playerControls.
     */
    private void buildPlayer() {
        playerOrientation.begin(getRequestedOrientation(), !remoteSpeedControls());
        playerFrame = new FrameLayout(this);
        playerFrame.setTag("player-surface");
        playerFrame.setBackgroundColor(0xFF000000);
        video = new VideoView(this);
        video.setTag("native-video");
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        videoStage = new FrameLayout(this);
        videoStage.setTag("video-gesture-region");
        videoStage.setBackgroundColor(0xFF000000);
        playerFrame.addView(videoStage, new FrameLayout.LayoutParams(-1, -1));
        videoStage.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        playerChrome = new FrameLayout(this);
        playerChrome.setTag("player-chrome");
        playerFrame.addView(playerChrome, new FrameLayout.LayoutParams(-1, -1));
        buildPhoneChrome();
        View.OnLayoutChangeListener layout = (v, a, b, c, d, e, f, g, h) -> layoutPhoneTransport();
        playerHeader.addOnLayoutChangeListener(layout);
        playerControls.addOnLayoutChangeListener(layout);
        playerFrame.addOnLayoutChangeListener(layout);
        speedBadge = phoneButton("", this::openSpeedMenu);
        speedBadge.setTag("speed-badge");
        // Display only: neither touch nor focus reaches the attached action.
        speedBadge.setClickable(false);
        speedBadge.setFocusable(false);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badge.topMargin = dp(120);
        playerFrame.addView(speedBadge, badge);
        updateSpeedUI();
        skipChip = row();
        skipChip.setTag("skip-chip");
        skipChip.setPadding(dp(12), dp(2), dp(4), dp(2));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0x9E000000);
        pill.setCornerRadius(dp(22));
        pill.setStroke(1, 0x2EFFFFFF);
        skipChip.setBackground(pill);
        playerFrame.addView(skipChip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        playerFrame.setOnApplyWindowInsetsListener((view, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            // Keep overlays clear of a display cutout as well.
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
                insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
            }
            layoutPlayerOverlays();
            return insets;
        });
        controlsHidden = false;
        setContentView(playerFrame);
        applySystemBars(false);
        layoutPlayerOverlays();
        // Asked for again after setContentView, because the listener only receives insets once the
        // frame is attached.
        playerFrame.requestApplyInsets();
        playButton.requestFocus();
        wakeControls();
        renderSkips();
    }

    private void buildPhoneChrome() {
        playerHeader = column();
        playerHeader.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88000000, 0x00000000}));
        LinearLayout top = row();
        Button back = phoneButton("返回", this::onBackPressed);
        phoneIcon(back, 24f);
        addPhoneAction(top, back);
        // Requires detail and playingEpisode to be non-null before the chrome is built.
        phoneLandscapeTitle = text(detail.optString("title") + "\n" + playingEpisode.optString("title"), 16);
        phoneLandscapeTitle.setPadding(dp(8), 0, 0, 0);
        phoneLandscapeTitle.setMaxLines(2);
        top.addView(phoneLandscapeTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        playerHeader.addView(top);
        status = text("", 12);
        status.setVisibility(View.GONE);
        playerHeader.addView(status);
        playerChrome.addView(playerHeader, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout center = row();
        center.setGravity(Gravity.CENTER);
        center.setTag("phone-center-controls");
        playButton = phoneButton("播放", this::toggle);
        playButton.setTag("player-toggle");
        Button replay = phoneButton("−10 秒", () -> jump(-10000));
        Button skip = phoneButton("+10 秒", () -> jump(10000));
        for (Button item : new Button[]{replay, playButton, skip}) {
            center.addView(item, new LinearLayout.LayoutParams(dp(56), dp(56)));
        }
        phoneTransport = center;
        playerChrome.addView(center, new FrameLayout.LayoutParams(-1, dp(56), Gravity.TOP));
        playerControls = column();
        playerControls.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0x99000000}));
        seek = new SeekBar(this);
        seek.setTag("player-seek");
        seek.setMax(1000);
        seek.setContentDescription("播放进度");
        seek.setPadding(dp(8), 0, dp(8), 0);
        seek.setBackgroundColor(0x00000000);
        ColorStateList focusTint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{0xFFFF9500, 0xFFFFFFFF});
        seek.setProgressTintList(focusTint);
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        seek.setThumbTintList(focusTint);
        playerControls.addView(withSegmentStrip(seek), new LinearLayout.LayoutParams(-1, dp(24)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar view) {
                dragging = true;
                wakeControls();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                savePosition();
                wakeControls();
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Only user moves act. Programmatic progress updates do not seek.
                if (user && prepared && video != null) {
                    // Read before seekTo so that skips.userSeek receives the pre-seek position.
                    int from = video.getCurrentPosition();
                    // Progress runs 0 to 1000 over the duration. For example, 250 of a 1,200,000
                    // ms video seeks to 300,000 ms.
                    int target = (int) (video.getDuration() * (progress / 1000.0));
                    video.seekTo(target);
                    resumePosition = target;
                    recovery.seekTo(target);
                    savePositionAt(target);
                    skips.userSeek(from, target);
                    wakeControls();
                }
            }
        });
        LinearLayout bottom = row();
        clock = text("00:00 / 00:00", 12);
        clock.setPadding(dp(8), 0, 0, 0);
        bottom.addView(clock, new LinearLayout.LayoutParams(0, dp(48), 1));
        clock.setGravity(Gravity.CENTER_VERTICAL);
        phoneRetryButton = phoneButton("重试", this::retryPlayback);
        phoneRetryButton.setVisibility(View.GONE);
        addPhoneAction(bottom, phoneRetryButton);
        episodeButton = phoneButton("选集", this::openEpisodeMenu);
        episodeButton.setTag("player-episodes");
        episodeButton.setTextSize(13);
        phoneIcon(episodeButton, 18f);
        ((ActionButton) episodeButton).setShowLabel(true);
        bottom.addView(episodeButton, new LinearLayout.LayoutParams(dp(72), dp(48)));
        speedButton = phoneButton("1×", this::openSpeedMenu);
        speedButton.setTag("player-speed");
        speedButton.setTextSize(14);
        addPhoneAction(bottom, speedButton);
        markButton = phoneButton("标记", this::toggleMarking);
        markButton.setTag("player-mark");
        phoneIcon(markButton, 20f);
        markButton.setContentDescription("标记片头、片尾、广告");
        addPhoneAction(bottom, markButton);
        orientationButton = phoneButton("切换为横屏", this::rotatePlayer);
        phoneIcon(orientationButton, 22f);
        addPhoneAction(bottom, orientationButton);
        if (remoteSpeedControls()) orientationButton.setVisibility(View.GONE);
        // Ten steps of 1000, so each key press moves 1% of the duration.
        seek.setKeyProgressIncrement(10);
        playerControls.addView(bottom);
        playerChrome.addView(playerControls, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        markBar = column();
        markBar.setTag("mark-bar");
        markBar.setGravity(Gravity.CENTER_HORIZONTAL);
        markBar.setClickable(true);
        markBar.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable bar = new GradientDrawable();
        bar.setColor(0x99000000);
        bar.setCornerRadius(dp(14));
        markBar.setBackground(bar);
        markBar.setVisibility(View.GONE);
        playerChrome.addView(markBar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        buildPhoneEpisodes();
        episodePreview = text("", 12);
        episodePreview.setGravity(Gravity.CENTER);
        episodePreview.setTextColor(0xFFCCCCCC);
        episodePreview.setClickable(false);
        episodePreview.setFocusable(false);
        episodePreview.setVisibility(View.GONE);
        episodePreview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        playerChrome.addView(episodePreview, new FrameLayout.LayoutParams(-1, dp(28), Gravity.TOP));
        bindEpisodeSwipe();
    }

    private void buildPhoneEpisodes() {
        playerBackdrop = new ImageView(this);
        playerBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playerBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loadPoster(playerBackdrop, detail.optString("poster"));
        // Indices 0 to 2 put the backdrop, scrim and shade beneath videoStage and the chrome,
        // which were added earlier and shift up.
        playerFrame.addView(playerBackdrop, 0, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        scrim.setTag("player-scrim");
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                0xAA000000,
                0x11000000,
                0x88101419,
                0xF0101419
        }));
        playerFrame.addView(scrim, 1, new FrameLayout.LayoutParams(-1, -1));
        playerShade = new View(this);
        playerShade.setBackgroundColor(0xFF101419);
        playerShade.setAlpha(0f);
        playerFrame.addView(playerShade, 2, new FrameLayout.LayoutParams(-1, -1));
        // The detail backdrop and shade alias the player's views, so updateDetailBlur acts on the
        // player page.
        detailBackdrop = playerBackdrop;
        detailShade = playerShade;
        // Resets the blur step so the next update always recomputes.
        detailBlurStep = -1;
        LinearLayout info = column();
        int reveal = buildDetailContent(info, true);
        phoneEpisodePane = new ScrollView(this);
        phoneEpisodePane.setTag("phone-episode-pane");
        phoneEpisodePane.setVerticalScrollBarEnabled(false);
        phoneEpisodePane.setClipToPadding(false);
        phoneEpisodePane.addView(info);
        // Inserted just below the chrome, so the pane covers the video but not the controls.
        playerFrame.addView(phoneEpisodePane, playerFrame.indexOfChild(playerChrome),
                new FrameLayout.LayoutParams(-1, -1, Gravity.TOP));
        updateDetailBlur(reveal, reveal);
        // Lets applyPlayerHandoff scroll to the playing episode once the pane has been laid out.
        pendingEpisodeReveal = true;
    }

    private void applyPlayerHandoff() {
        if (phoneEpisodePane == null || !phonePortrait()) return;
        ScrollView pane = phoneEpisodePane;
        // A negative handoffScrollY means no handoff is pending. In that case only the one-time
        // reveal of the playing episode runs.
        int scroll = handoffScrollY;
        if (scroll < 0) {
            if (pendingEpisodeReveal) {
                pendingEpisodeReveal = false;
                pane.post(() -> revealPlayingEpisode(pane));
            }
            return;
        }
        // These are copied before the handoff fields are reset, because the posted block runs
        // after this method returns.
        int from = handoffTop;
        boolean firstEntry = handoffAnimate;
        handoffScrollY = -1;
        pendingEpisodeReveal = false;
        int requestedReveal = detailReveal;
        pane.post(() -> {
            // The pane may have been rebuilt before the post ran. Stale panes are left alone.
            if (pane != phoneEpisodePane) return;
            if (!firstEntry) {
                pane.scrollTo(0, scroll);
                revealPlayingEpisode(pane);
                return;
            }
            // Slide the episode pane up from where the detail page left it.
            int[] firstOrigin = new int[2];
            pane.getLocationOnScreen(firstOrigin);
            pane.scrollTo(0, 0);
            int targetTop = firstOrigin[1] + dp(12);
            DecelerateInterpolator quick = new DecelerateInterpolator();
            // Starts the pane where the detail page left it, relative to its resting top. With
            // from 400, reveal 300, scroll 100 and targetTop 212, it starts 388 px lower and
            // slides up to 0.
            pane.setTranslationY(from + requestedReveal - scroll - targetTop);
            pane.animate().translationY(0f).setDuration(320L)
                    .setInterpolator(quick)
                    .withEndAction(() -> revealPlayingEpisode(pane))
                    .start();
            // The video slides down from above while the chrome fades in. Both use the pane's 320
            // ms, so all three finish together.
            videoStage.setTranslationY(-phoneVideoHeight);
            videoStage.animate().translationY(0f).setDuration(320L).setInterpolator(quick).start();
            playerChrome.setAlpha(0f);
            playerChrome.animate().alpha(1f).setDuration(320L).start();
        });
    }

    private void revealPlayingEpisode(ScrollView pane) {
        if (pane != phoneEpisodePane) return;
        View selected = findSelected(pane);
        if (selected == null) return;
        Rect bounds = new Rect();
        selected.getDrawingRect(bounds);
        // Converts to the pane's content coordinates, which is the same space as getScrollY.
        pane.offsetDescendantRectToMyCoords(selected, bounds);
        int visibleTop = pane.getScrollY();
        int visibleBottom = pane.getHeight() + visibleTop - pane.getPaddingBottom();
        int margin = dp(12);
        // Scrolls only when the selected button is outside the visible area, keeping a 12 dp
        // margin. Scrolling up is clamped at 0.
        if (bounds.bottom + margin > visibleBottom) {
            pane.smoothScrollTo(0, bounds.bottom + margin - pane.getHeight());
        } else if (bounds.top - margin < visibleTop) {
            pane.smoothScrollTo(0, Math.max(0, bounds.top - margin));
        }
    }

    private View findSelected(View view) {
        // Depth-first in child order. Only selected Buttons count, and the first one found wins.
        if (view instanceof Button && view.isSelected()) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View match = findSelected(group.getChildAt(index));
            if (match != null) return match;
        }
        return null;
    }

    private boolean phonePortrait() {
        // Remote controls, hidden PiP chrome and landscape all rule portrait out. An undefined
        // orientation counts as portrait.
        return !remoteSpeedControls() && !pipChromeHidden()
                && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private void layoutPlayerOverlays() {
        // The inset listener can fire before the chrome exists. Until then this does nothing.
        if (playerHeader == null || playerControls == null) return;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (orientationButton != null)
            orientationButton.setText(landscape ? "切换为竖屏" : "切换为横屏");
        layoutPhoneTransport();
    }
}
