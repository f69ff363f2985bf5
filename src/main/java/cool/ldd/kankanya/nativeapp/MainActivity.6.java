package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final PlayerOrientation playerOrientation = new PlayerOrientation();
    private String playingSource = ""; private JSONObject playingEpisode;
    private String screen = "home"; private boolean active, foreground, destroyed, prepared, controlsHidden; private int generation;
    private LinearLayout skipChip, markBar; private Button markButton;
    private LinearLayout playerControls; private FrameLayout playerFrame; private VideoView video; private View phoneTransport;
    private ScrollView phoneEpisodePane; private int returnScrollY = -1; private int returnTop;
    private int phoneVideoTop, phoneVideoHeight, insetRight;
    private Button episodeButton; private TextView episodePreview;
    private View segmentStrip; private AlertDialog settingsDialog, speedDialog;
    private final PlaybackSpeed speed = new PlaybackSpeed();
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private EpisodeSwipeGesture episodeSwipe; private boolean automaticResolving, episodePointerDown;
    @Override public void onBackPressed() { if (screen.equals("request-chat")) { showHome(); return; }
        // A pending recovery is paused, then back handling continues as usual
        if (recovery.pending() || automaticResolving) setPlaying(false);
        if (speedDialog != null) speedDialog.dismiss();
        else if (settingsDialog != null) settingsDialog.dismiss(); else if (screen.equals("player")) {
            // Back first reveals hidden controls, then leaves mark mode, and only then leaves the
            // player.
            if (controlsHidden) wakeControls(); else if (skips.marking) toggleMarking();
            else { if (phoneEpisodePane != null && phonePortrait()) { int[] location = new int[2]; phoneEpisodePane.getLocationOnScreen(location); returnScrollY = phoneEpisodePane.getScrollY(); returnTop = location[1]; }
                stopVideo(); screen = "detail"; shell("详情", true); renderDetail(); }
        }
        else if (screen.equals("detail")) showHome(); else super.onBackPressed(); }
    private boolean navigationKey(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER ||
                key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_DPAD_UP ||
                key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT ||
                key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_BACK;
    }
    private boolean mediaKey(int key) { return key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND; }
    private boolean consumeWakeKey; private int wakeKey = -1;
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // On the player, MENU is always consumed. The speed menu opens only on the first down
        // event and only when none is showing.
        if (screen.equals("player") && key == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && speedDialog == null) openSpeedMenu();
            return true;
        }
        // The key that woke hidden controls is swallowed until it is released
        if (consumeWakeKey && key == wakeKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) { consumeWakeKey = false; wakeKey = -1; }
            return true;
        }
        if (screen.equals("player") && settingsDialog == null && mediaKey(key)) {
            // Every down, including repeats, keeps the controls awake. The play, pause and seek
            // action fires once per press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) { wakeControls(); if (event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) toggle(); else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) setPlaying(true);
                else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP) setPlaying(false);
                else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) jump(10000); else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) jump(-10000); } }
            return true;
        }
        if (screen.equals("player") && settingsDialog == null && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Read before wakeControls so the checks below see the state the key arrived in.
            boolean hidden = controlsHidden; wakeControls();
            // When the controls were hidden and playback is prepared, left or right seeks 10
            // seconds straight away. The key is then swallowed until it is released, so the view
            // that takes focus never sees it.
            if (hidden && prepared && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { jump(key == KeyEvent.KEYCODE_DPAD_RIGHT ? 10000 : -10000); consumeWakeKey = true; wakeKey = key; return true; }
            // Any other navigation key pressed while the controls are hidden only reveals them.
            // Its release is swallowed too, so it cannot also click or move focus.
            if (hidden && navigationKey(key)) { consumeWakeKey = true; wakeKey = key; return true; }
        }
        return super.dispatchKeyEvent(event);
    }
    private boolean remoteSpeedControls() {
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Remote controls apply when the UI mode is television or the leanback feature is present,
        // as decided by PlayerOrientation.phoneControls.
        return !PlayerOrientation.phoneControls(modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION,
                getPackageManager().hasSystemFeature("android.software.leanback"));
    }
    private View withSegmentStrip(SeekBar bar) { FrameLayout stack = new FrameLayout(this); stack.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        // Each segment is placed by its share of the duration, clamped to 0..1, across the bar's
        // track between its paddings. For example, with a duration of 100000 ms, a segment at
        // 25000 ms, left padding 16 and track width 400, the segment starts at 16 + 0.25 * 400 =
        // 116.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xffff9500); View strip = new View(this) { @Override protected void onDraw(Canvas canvas) { int duration = prepared && video != null ? video.getDuration() : 0; if (duration <= 0) return; float left = bar.getPaddingLeft(); float width = getWidth() - left - bar.getPaddingRight(); float center = getHeight() / 2f, radius = dp(2); for (SkipSegments.Segment segment : skips.segments) { float start = left + Math.max(0f, Math.min(1f, segment.start / (float) duration)) * width;
            // Ends are kept at least dp(3) past the start, so very short segments stay visible.
            float end = Math.max(left + Math.max(0f, Math.min(1f, segment.end / (float) duration)) * width, start + dp(3)); canvas.drawRoundRect(start, center - radius, end, center + radius, radius, radius, paint); } } };
        // The strip only draws. Touches, focus and accessibility stay with the SeekBar underneath.
        strip.setClickable(false); strip.setFocusable(false); strip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stack.addView(strip, new FrameLayout.LayoutParams(-1, -1)); segmentStrip = strip; return stack; }
    private void toggleMarking() {
        // Mark mode can only be entered on the player once the video is prepared.
        if (!screen.equals("player") || !prepared) return; skips.marking = !skips.marking;
        // Focus is moved only for remote-style controls, where a D-pad user needs a starting
        // point.
        wakeControls(); renderSkips(); if (!remoteSpeedControls()) return;
        if (skips.marking && markBar != null && markBar.getChildCount() > 0)
            markBar.post(() -> { View first = markBar.findViewWithTag("mark-intro-end"); if (first != null) first.requestFocus(); });
        else if (markButton != null) markButton.requestFocus();
    }
    /**
     * Mark mode is closed before the change runs, so the rebuilt UI shows the normal controls.
     */
    private void markAction(Runnable change) { skips.marking = false; change.run(); wakeControls(); renderSkips(); }
    private Button chipButton(String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(13);
        button.setTextColor(primary ? 0xff000000 : 0xffffffff);
        GradientDrawable normal = new GradientDrawable(), focused = new GradientDrawable();
        normal.setColor(primary ? 0xffffffff : 0x2effffff); normal.setCornerRadius(dp(16)); focused.setColor(primary ? 0xffffffff : 0x2effffff);
        focused.setCornerRadius(dp(16)); focused.setStroke(dp(2), 0xffff9500);
        // The focused state must be added first. A StateListDrawable uses the first matching
        // entry, and the empty state set matches everything.
        StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_focused}, focused); background.addState(new int[0], normal);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), background, null));
        // The default elevation animator and minimum sizes are removed, so the chip fits the
        // dp(32) row height set in addChip.
        button.setStateListAnimator(null); button.setPadding(dp(10), 0, dp(10), 0); button.setIncludeFontPadding(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setOnClickListener(v -> action.run()); return button; }
    private void addChip(LinearLayout row, View child) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(32));
        params.setMargins(dp(3), dp(4), dp(3), dp(4)); row.addView(child, params); }
    private TextView chipText(String label) { TextView text = new TextView(this); text.setText(label); text.setTextColor(0xffffffff); text.setTextSize(13); text.setGravity(Gravity.CENTER_VERTICAL); text.setPadding(0, 0, dp(4), 0); return text; }
    private void renderSkips() {
        if (markButton instanceof ActionButton) ((ActionButton) markButton).setActive(skips.marking);
        if (phoneTransport != null) phoneTransport.setVisibility(skips.marking ? View.INVISIBLE : View.VISIBLE);
        if (segmentStrip != null) segmentStrip.invalidate();
        // The mark bar is rebuilt from scratch on every call to follow the current skip state.
        if (markBar != null) { markBar.removeAllViews(); markBar.setVisibility(skips.marking ? View.VISIBLE : View.GONE);
            if (skips.marking) {
                LinearLayout row = row();
            Button intro = chipButton("片头到此结束", false, () -> markAction(skips::markIntroEnd)); intro.setTag("mark-intro-end"); addChip(row, intro);
            // While adStart is below 0 no ad mark is open, so the button starts one. Otherwise the
            // button closes the open mark.
            Button ad = skips.adStart < 0 ? chipButton("广告从此开始", false, () -> markAction(skips::beginAd))
                    : chipButton("广告到此结束", false, () -> markAction(skips::endAd)); ad.setTag(skips.adStart < 0 ? "mark-ad-start" : "mark-ad-end"); addChip(row, ad);
                Button outro = chipButton("片尾从此开始", false, () -> markAction(() -> skips.markOutroStart(recovery.requestedPlay()))); outro.setTag("mark-outro-start"); addChip(row, outro);
            Button close = chipButton("✕", false, this::toggleMarking); close.setContentDescription("关闭标记"); addChip(row, close);
            for (int index = 0; index < row.getChildCount(); index++) { Button mark = (Button) row.getChildAt(index); mark.setTextSize(12); mark.setPadding(dp(8), 0, dp(8), 0);
                ((LinearLayout.LayoutParams) mark.getLayoutParams()).setMargins(dp(2), dp(4), dp(2), dp(4)); }
                markBar.addView(row);
                if (skips.segments.isEmpty()) { TextView hint = chipText("在播放中点按，以后本集会自动跳过");
                    hint.setTextSize(11); hint.setTextColor(0xb3ffffff); markBar.addView(hint); }
                else { LinearLayout manage = row();
                    for (SkipSegments.Segment segment : new ArrayList<>(skips.segments)) {
                        Button remove = chipButton(segment.label() + " " + PlaybackSkips.span(segment) + "  ✕", false, () -> markAction(() -> skips.delete(segment)));
                        remove.setTextSize(11); remove.setContentDescription("删除" + segment.label() + "标记 " + PlaybackSkips.span(segment)); addChip(manage, remove);
                    } HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(manage);
                    markBar.addView(scroll); }
            } layoutPhoneTransport(); }
        if (skipChip == null) return; skipChip.removeAllViews();
        if (skips.adStart >= 0) { TextView mark = chipText("● 广告标记中 · 自 " + PlaybackSkips.clock(skips.adStart));
            // Only the first character, the dot, is coloured red.
            SpannableString dot = new SpannableString(mark.getText()); dot.setSpan(new ForegroundColorSpan(0xffff3b30), 0, 1, 0); mark.setText(dot); addChip(skipChip, mark);
            Button end = chipButton("广告到此结束", true, () -> { skips.endAd(); wakeControls(); }); end.setTag("skip-ad-end"); addChip(skipChip, end);
            Button cancel = chipButton("✕", false, skips::cancelAd); cancel.setContentDescription("取消标记广告"); addChip(skipChip, cancel);
        } else if (skips.prompt == 1) { TextView notice = chipText(skips.noticeText); notice.setTag("skip-notice"); addChip(skipChip, notice);
            if (skips.undo != null) { Button undo = chipButton("撤销", false, skips::undo); undo.setTag("skip-undo"); addChip(skipChip, undo); }
        } else if (skips.prompt == 2 && skips.suggestion != null) {
            Button suggestion = chipButton("跳过" + skips.suggestion.label() + " ›", true, skips::acceptSuggestion); suggestion.setTag("skip-suggestion"); addChip(skipChip, suggestion);
            Button dismiss = chipButton("✕", false, skips::dismissPrompt); dismiss.setContentDescription("不跳过"); addChip(skipChip, dismiss);
        } else if (skips.prompt == 3) { addChip(skipChip, chipText("记住跳过的 " + PlaybackSkips.clock(skips.captureTo - skips.captureFrom) + "？"));
            for (String kind : SkipSegments.KINDS) { Button captured = chipButton(SkipSegments.label(kind), kind.equals(skips.captureGuess), () -> skips.capture(kind));
                captured.setTag("skip-capture-" + kind); addChip(skipChip, captured); }
            Button ignore = chipButton("✕", false, skips::dismissPrompt); ignore.setContentDescription("不记住"); addChip(skipChip, ignore);
        }
        // The chip is shown only when it has content, mark mode is off and the picture-in-picture
        // chrome is not hidden.
        skipChip.setVisibility(skipChip.getChildCount() > 0 && !skips.marking && !pipChromeHidden() ? View.VISIBLE : View.GONE); layoutSkipChip();
    }
    // Pins the skip chip to the top right: beside the portrait video, otherwise just above the controls
    private void layoutSkipChip() {
        if (skipChip == null || playerFrame == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) skipChip.getLayoutParams();
        // The chip sits dp(6) above the visible controls, or dp(10) from the video bottom when
        // they are hidden.
        int above = !controlsHidden && playerControls != null ? playerControls.getHeight() + dp(6) : dp(10);
        skipChip.measure(View.MeasureSpec.makeMeasureSpec(playerFrame.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int videoBottom = phoneVideoTop + phoneVideoHeight;
        // In portrait the chip is centred in a dp(56) band at the video top. For example, with a
        // top of 200 px, a band of 168 px and a chip of 96 px, the chip's top is 236. Otherwise it
        // rests on the video bottom: with a bottom of 1080, controls 300 plus 18, and a chip of
        // 96, the top is 666. Both results are floored at 0.
        int top = phonePortrait() ? phoneVideoTop + Math.max(0, (dp(56) - skipChip.getMeasuredHeight()) / 2)
                : Math.max(0, videoBottom - above - skipChip.getMeasuredHeight());
        int right = dp(10) + insetRight;
        // Layout params are reassigned only when something changed, so repeated calls do not
        // request a new layout.
        if (params.topMargin != top || params.rightMargin != right || params.gravity != (Gravity.TOP | Gravity.END)) {
            params.topMargin = top; params.rightMargin = right; params.gravity = Gravity.TOP | Gravity.END; skipChip.setLayoutParams(params); }
    }
    /**
     * Manual rotation is only for phone-style controls on the player outside picture-in-picture.
     */
    private void rotatePlayer() { if (remoteSpeedControls() || !screen.equals("player") || pipChromeHidden()) return;
        playerOrientation.begin(getRequestedOrientation(), true);
        setRequestedOrientation(playerOrientation.toggle(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)); }
    /**
     * Nothing is restored when release returns null.
     */
    private void restorePlayerOrientation() { Integer restore = playerOrientation.release(); if (restore != null) setRequestedOrientation(restore); }
    private void bindEpisodeSwipe() { episodeSwipe = new EpisodeSwipeGesture(ViewConfiguration.get(this).getScaledTouchSlop(), dp(24));
        episodeButton.setOnTouchListener((view, event) -> { int action = event.getActionMasked(); long time = event.getEventTime();
            // Any earlier gesture is dropped on a new press. While the activity is inactive, in
            // the background or destroyed, the press is consumed without starting a swipe.
            if (action == MotionEvent.ACTION_DOWN) { cancelEpisodeSwipe(); if (!active || !foreground || destroyed) return true;
                episodePointerDown = true; view.setPressed(true);
                episodeSwipe.begin(event.getRawX(), event.getRawY(), time, generation); wakeControls(); return true; }
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) { cancelEpisodeSwipe(); updateAutoHide(); return true; }
            if (action == MotionEvent.ACTION_MOVE) { int direction = episodeSwipe.move(event.getRawX(), event.getRawY(), time, generation);
                if (!episodeSwipe.dragged()) { episodePreview.setVisibility(View.GONE); return true; }
                view.setPressed(false);
                // A drag with no direction yet shows the hint. A direction with no neighbouring
                // episode says the list has ended.
                episodePreview.setText(direction == 0 ? "向左上一集 · 向右下一集" : adjacentPhoneEpisode(direction) == null
                        ? (direction == 1 ? "已是最后一集" : "已是第一集") : (direction == 1 ? "松手 · 下一集" : "松手 · 上一集"));
                episodePreview.setVisibility(View.VISIBLE); return true; }
            // A release counts only if this listener saw the press. A finish result of 2 is a tap,
            // and 1 or -1 is the next or previous episode.
            if (action == MotionEvent.ACTION_UP) { int direction = episodePointerDown ? episodeSwipe.finish(event.getRawX(), event.getRawY(), time, generation) : 0;
                cancelEpisodeSwipe();
                // The tap is replayed with performClick, because this listener consumes every
                // event and the button's own click never fires.
                if (active && foreground && !destroyed) { if (direction == 2) view.performClick();
                    else if (direction == 1 || direction == -1) { JSONObject target = adjacentPhoneEpisode(direction); if (target != null) switchPhoneEpisode(target); } }
                updateAutoHide(); return true; }
            return true; }); }
    private void cancelEpisodeSwipe() { episodePointerDown = false; if (episodeSwipe != null) episodeSwipe.cancel();
        if (episodeButton != null) episodeButton.setPressed(false); if (episodePreview != null) episodePreview.setVisibility(View.GONE); }
    private JSONObject adjacentPhoneEpisode(int delta) { JSONArray episodes = playingEpisodes(); if (episodes == null || playingEpisode == null) return null;
        String[] ids = new String[episodes.length()];
        // Entries that are not objects get a null id so indices still match the array.
        for (int index = 0; index < ids.length; index++) { JSONObject item = episodes.optJSONObject(index); ids[index] = item == null ? null : item.optString("id"); }
        // A negative position means there is no neighbour in that direction.
        int position = PhoneEpisodeSelection.adjacent(ids, playingEpisode.optString("id"), delta); return position < 0 ? null : episodes.optJSONObject(position); }
    private void switchPhoneEpisode(JSONObject episode) {
        // Null episodes, empty ids and the episode already playing are ignored, as is any call
        // made off the player or while inactive.
        if (episode == null || !active || !foreground || destroyed || !screen.equals("player") || episode.optString("id").isEmpty()
                || playingEpisode != null && episode.optString("id").equals(playingEpisode.optString("id"))) return;
        // The current position is saved before the switch. The speed and its lock are read before
        // startEpisode and reapplied after it, so they carry over to the new episode.
        cancelEpisodeSwipe(); finishSpeedTouch(); savePosition(); float selectedSpeed = speed.selected(); boolean manualSpeed = speed.locked();
        startEpisode(playingSource, episode, 0, true); speed.restoreSelection(selectedSpeed, manualSpeed); updateSpeedUI();
    }
}
