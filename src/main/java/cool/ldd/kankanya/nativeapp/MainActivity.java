/*
 * Runs a complete video client in one Activity. It activates the device with a code, browses
 * server categories as a poster grid, shows a title's sources and episodes, and plays episodes in
 * a VideoView with custom touch and remote chrome. The string `screen` records the current page,
 * and the integer `generation` is bumped on every page change, playback start or stop and server
 * switch. Each asynchronous callback captures the generation and drops its result once it no
 * longer matches. Playback runs startEpisode, then a resolve request, then prepareNativeMedia,
 * then the VideoView listeners, which consult the recovery, next-episode, skip-segment, speed and
 * picture-in-picture helpers. Two self-reposting main-thread runnables sample position while
 * active, and the lifecycle callbacks pause, suspend or release media. Progress and skip marks
 * persist as JSON files, and preferences hold the origin, the network route and per-origin device
 * tokens.
 */
package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Fallback server origin, used when nothing is saved or the saved value fails to parse; a
     * last-watch record without an origin field is also treated as belonging to it.
     */
    private static final String DEFAULT_ORIGIN = "https://media.example";
    /**
     * ARGB palette shared by every screen: BG is the page and default system-bar color, CARD the
     * resting button fill, FG the default text color, and ACCENT the focus ring and highlight
     * color.
     */
    private static final int BG = 0xFF101419;
    private static final int CARD = 0xFF202832;
    private static final int FG = 0xFFEEF2F6;
    private static final int ACCENT = 0xFFFF9500;
    private static final int PLAYER_TITLE_GAP = 12;

    /**
     * Worker results and all timed runnables are posted here so that views are only touched on the
     * main thread; onDestroy removes every pending message and callback on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads shared by poster downloads, scoped HLS manifest preparation and native
     * media source preparation. After onDestroy shuts it down, execute throws
     * RejectedExecutionException, and every caller catches that.
     */
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Decoded posters keyed by absolute URL. Capacity is one eighth of the heap limit, capped at
     * 48 MiB: a 256 MiB heap gives 32 MiB, and a 512 MiB heap hits the cap.
     */
    private final LruCache<String, Bitmap> posterMemory =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8L, 48L * 1024 * 1024)) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Sizes entries by bitmap bytes, so the capacity above is a byte budget rather
                    // than an entry count.
                    return value.getByteCount();
                }
            };
    private final PlayerAutoHide autoHide = new PlayerAutoHide();
    private final PlayerSurfaceTap surfaceTap = new PlayerSurfaceTap();
    private final PlayerOrientation playerOrientation = new PlayerOrientation();
    /**
     * Handoff state carries the episode list's scroll between the detail page and the player's
     * phone episode pane. startEpisode fills handoffTop and handoffScrollY, and onBackPressed
     * fills returnTop and returnScrollY. A value of -1 in a scroll field means no handoff is
     * pending.
     */
    private boolean handoffAnimate;
    private int handoffTop;
    private int returnTop;
    private int handoffScrollY = -1;
    private int returnScrollY = -1;
    /**
     * Screen y of the detail scroller, captured after layout or when an episode starts from
     * detail; -1 until measured.
     */
    private int detailViewportTop = -1;
    private EpisodeSwipeGesture episodeSwipe;
    /**
     * True from a press on the episode button until its release or cancel; canAutoHide keeps
     * controls visible while it is set.
     */
    private boolean episodePointerDown;
    /**
     * Set when the phone episode pane is built, so that the first layout pass scrolls the playing
     * episode into view once.
     */
    private boolean pendingEpisodeReveal;
    // 手机竖屏视口高度 = 宽 × 该比例（默认 16:9）。
    private float phoneVideoAspect = 9f / 16f;
    /**
     * controlsHidden mirrors whether the player chrome is hidden. consumeWakeTouch and
     * consumeWakeKey swallow the touch or key that only woke hidden controls, so it does not also
     * press a button; wakeKey holds that key code, or -1 when there is none.
     */
    private boolean controlsHidden;
    private boolean consumeWakeTouch;
    private boolean consumeWakeKey;
    private int wakeKey = -1;
    private SourceClient source;
    private LinearLayout root, body;
    private LinearLayout pageHeader, categoryRow;
    private FrameLayout playerFrame, videoStage;
    private LinearLayout playerHeader, playerControls;
    private FrameLayout playerChrome;
    private TextView status, clock, episodePreview;
    private TextView phoneLandscapeTitle;
    private Button more, speedBadge, speedButton, playButton, markButton, resumeButton,
            episodeButton, orientationButton, phoneRetryButton;
    private LinearLayout markBar, skipChip;
    private View segmentStrip;
    private LinearLayout retryHost;
    private JSONObject skipMarks;
    private View playerShade, detailShade, phoneTransport;
    private VideoView video;
    private SeekBar seek;
    private GridLayout grid;
    private JSONObject detail;
    private JSONObject playingEpisode;
    private int page;
    private boolean hasMore;
    /**
     * Token that invalidates stale async work: requests, media preparation, posters and PiP
     * actions capture it and do nothing once it has moved on.
     */
    private int generation;
    private boolean dragging;
    /**
     * prepared means the MediaPlayer reported ready for the current generation, and ended means
     * the episode completed. buffering means the player is waiting for data, active holds from
     * onResume until pauseOutsidePip, and foreground from onResume until onPause or onStop.
     * automaticResolving marks a start issued by a retry or by next-episode playback.
     * playbackError marks a failed or abandoned attempt and also makes mediaRequestCurrent reject
     * late callbacks. destroyed is set first in onDestroy.
     */
    private boolean prepared;
    private boolean ended;
    private boolean buffering;
    private boolean active;
    private boolean foreground;
    private boolean automaticResolving;
    private boolean playbackError;
    private boolean destroyed;
    private AlertDialog episodesDialog;
    /**
     * Pixel height of the transparent hero spacer at the top of the detail content; scroll offsets
     * are divided by it to drive the backdrop blur, and the return handoff uses it to align rows.
     */
    private int detailReveal;
    /**
     * Last blur step applied, 0..30; -1 forces the next updateDetailBlur call to redraw even at
     * the same step.
     */
    private int detailBlurStep = -1;
    private ScrollView detailScroll;
    /**
     * Delayed automatic retry scheduled by nativePlaybackError, kept so that cancelNativeRecovery
     * can remove it before it fires.
     */
    private Runnable pendingNativeRetry;
    /**
     * Index of the source chosen on the detail page; rendering clamps it to the last source, so a
     * stale index still shows something.
     */
    private int sourceIndex;
    private int tickCount;
    /**
     * Latest known playback position in milliseconds; it is the seek target once the player
     * prepares and the start point for retries.
     */
    private int resumePosition;
    private PosterCache posterDisk;
    private ImageView detailBackdrop, playerBackdrop;
    private AppUpdater appUpdater;
    /**
     * PiP is offered only when registering pipReceiver succeeded. pipAutoEnter records that the
     * last params sent asked for automatic entry, which PipApi26.update only does on Android 12
     * and later.
     */
    private boolean pipReceiverRegistered;
    private boolean pipAutoEnter;
    private RequestChatView requestChat;
    /**
     * Soft-input mode saved before the chat switches the window to adjust-resize; closeRequestChat
     * puts it back.
     */
    private int requestChatInputMode;
    /**
     * phoneVideoTop and phoneVideoHeight give the video viewport's place in playerFrame as
     * computed by layoutPhoneTransport. The inset fields hold the larger of the system-window
     * inset and the display-cutout safe inset on each side.
     */
    private int phoneVideoTop;
    private int phoneVideoHeight;
    private int insetLeft, insetTop, insetRight, insetBottom;
    private ScrollView phoneEpisodePane;
    private AlertDialog settingsDialog;
    private ScopedHlsManifests scopedHls;

    private String serverOrigin = DEFAULT_ORIGIN;
    /**
     * One of home, activation, detail, player or request-chat. Input routing, layout, back
     * handling and lifecycle code branch on this value.
     */
    private String screen = "home";
    private String category = "";
    private String selectedID = "";
    private JSONArray categories = new JSONArray();
    private JSONArray items = new JSONArray();
    /**
     * Most recent progress record, mirrored in last-watch.json; it feeds the continue-watching
     * button and resumeEpisode.
     */
    private JSONObject last = new JSONObject();
    private String playingSource = "";
    /**
     * IDs already appended to items, so a later page that repeats a title does not add it a second
     * time.
     */
    private final Set<String> itemIDs = new HashSet<>();
    private NativeMediaSource nativeMediaSource;
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final NextEpisodePlayback nextEpisode = new NextEpisodePlayback();
    /**
     * PlaybackSkips acts on the player through these callbacks. Each seek goes through the same
     * path as a user seek, updating the view, resumePosition, recovery and saved progress
     * together.
     */
    private final PlaybackSkips skips = new PlaybackSkips(SystemClock::uptimeMillis, new PlaybackSkips.Host() {
        @Override public void seekForSkip(int position) {
            if (!prepared || video == null) return;
            // Clamps into [0, duration]: a skip target of 95_000 on a 90_000 ms video seeks to
            // 90_000.
            int bounded = Math.max(0, Math.min(video.getDuration(), position));
            video.seekTo(bounded); resumePosition = bounded;
            recovery.seekTo(bounded);
            savePositionAt(bounded);
        }
        @Override public void finishEpisode() {
            // Counts as a natural completion only for a prepared, error-free, not yet ended
            // player. If completeEpisode marked the episode ended while the view still plays, it
            // is paused.
            completeEpisode(generation, prepared && !playbackError && !ended);
            if (ended && video != null && video.isPlaying()) video.pause();
        }
        // Restarts the named episode of the playing line at the given position. The chosen speed
        // and its lock are saved and restored, because startEpisode's teardown resets the speed
        // state.
        @Override public void reopen(String episodeID, int position) {
            JSONArray episodes = playingEpisodes(); if (episodes == null) return;
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.optJSONObject(i);
                if (episode != null && episodeID.equals(episode.optString("id"))) {
                    finishSpeedTouch(); savePosition();
                    float chosen = speed.selected(); boolean manual = speed.locked();
                    startEpisode(playingSource, episode, position, true);
                    speed.restoreSelection(chosen, manual); updateSpeedUI(); return;
                }
            }
        }
        @Override public void persist(String episode, List<SkipSegments.Segment> segments) {
            storeMarks(episode, segments);
        }
        @Override public void changed() { renderSkips(); }
    });
    /**
     * Every 250 ms while active, passes the position, duration and applied rate to PlaybackSkips,
     * but only during real playback: prepared, not ended or failed, not dragging, play requested
     * and skips active. IllegalStateException from a released player is ignored. The runnable
     * reposts itself in every case, and onResume removes any queued copy before posting, so only
     * one loop runs.
     */
    private final Runnable skipTick = new Runnable() { public void run() {
        if (destroyed || !active) return;
        if (screen.equals("player") && video != null && prepared && !ended && !playbackError
                && !dragging && recovery.requestedPlay() && skips.active()) {
            try { skips.sample(video.getCurrentPosition(), video.getDuration(), appliedRate, 250); }
            catch (IllegalStateException ignored) {}
        }
        main.postDelayed(this, 250);
    }};
    private final PictureInPicturePlayback pip = new PictureInPicturePlayback();
    /**
     * Action string with a random suffix per activity instance, so PiP control broadcasts built by
     * another instance never match this receiver's filter.
     */
    private final String pipAction = "cool.ldd.kankanya.nativeapp.PIP." + UUID.randomUUID();
    /**
     * Signature of the last PictureInPictureParams sent; PipApi26.update skips identical updates,
     * and resetting it to empty forces the next one through.
     */
    private String pipParamsKey = "";
    /**
     * Handles play and pause taps from the PiP window. pip.acceptAction compares the generation
     * carried in the intent with the current one, so a button built for an earlier episode is
     * ignored. The player must also still be prepared, error-free and not ended.
     */
    private final android.content.BroadcastReceiver pipReceiver = new android.content.BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || !pipAction.equals(intent.getAction())) return;
            if (pip.acceptAction(intent.getIntExtra("generation", -1), generation,
                    !destroyed && active, screen.equals("player"))) {
                if (!prepared || nativePlayer == null || video == null || playbackError || ended) return;
                setPlaying(intent.getBooleanExtra("play", false));
            }
        }
    };
    private final PlaybackSpeed speed = new PlaybackSpeed();
    private float appliedRate = 1f;
    private boolean speedTouch, speedTouchConsumed;
    private AlertDialog speedDialog;
    private MediaPlayer nativePlayer;
    /**
     * Fires HOLD_MS after a finger lands on the video. If the press is still a hold candidate,
     * speed.activate switches to the temporary hold speed. A synthetic ACTION_CANCEL sent through
     * the base dispatcher makes the views under the finger drop the press, so it never becomes a
     * click.
     */
    private final Runnable beginSpeedHold = () -> {
        if (!active || !screen.equals("player") || !speedTouch || !speed.activate(SystemClock.uptimeMillis())) return;
        speedTouchConsumed = true;
        MotionEvent cancel = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel); cancel.recycle();
        applySpeed(); if (!controlsHidden) wakeControls();
    };
    /**
     * Reapplies the saved network route on the main thread whenever the system proxy changes,
     * unless the activity is already destroyed.
     */
    private final android.content.BroadcastReceiver proxyChanged = new android.content.BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            main.post(() -> { if (!destroyed) AppNetworkRoute.apply(getPreferences(MODE_PRIVATE)
                    .getBoolean("directNetwork", false)); });
        }
    };
    // 开启系统"触摸探索"时不自动隐藏播放控件。
    private AccessibilityManager accessibility;
    /**
     * Turning touch exploration on ends any speed hold and shows the controls; turning it off lets
     * auto-hide schedule again.
     */
    private final AccessibilityManager.TouchExplorationStateChangeListener
            explorationChanged = enabled -> {
        if (destroyed) return;
        if (enabled) { finishSpeedTouch(); wakeControls(); } else updateAutoHide();
    };
    /**
     * Eligibility is checked again when the timer fires, because state may have changed since it
     * was scheduled; if hiding is not yet due, updateAutoHide reschedules.
     */
    private final Runnable hideControls = () -> {
        long now = SystemClock.uptimeMillis(); autoHide.update(now, canAutoHide());
        if (autoHide.shouldHide(now)) hidePlayerControls(); else updateAutoHide();
    };
    /**
     * Once a second while active: updates the clock and seek bar, feeds the position to recovery,
     * and on every fifth tick saves progress and logs reader stats. The seek bar is in
     * thousandths, so 30_000 ms of 120_000 gives 250; the long cast keeps p × 1000 from
     * overflowing on long videos. It then refreshes auto-hide and reposts itself.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (destroyed || !active) return;
        if (video != null && prepared) {
            try {
                int p = video.getCurrentPosition(), d = video.getDuration();
                clock.setText(time(p) + " / " + time(d));
                recovery.observePosition(p); resumePosition = recovery.positionMs();
                if (!dragging && d > 0) seek.setProgress((int) ((long) p * 1000 / d));
                if (++tickCount % 5 == 0) {
                    savePosition(); RangeMediaReader.Stats stats = nativeMediaSource == null ? null
                            : nativeMediaSource.snapshotStats();
                    if (stats != null) Log.i("KanbaMedia", "stats requests=" + stats.requests
                            + " retryAttempts=" + stats.retryAttempts
                            + " retrySuccesses=" + stats.retrySuccesses);
                }
                // While a speed hold is active, logs the native rate each second.
                if (speed.holding() && nativePlayer != null) {
                    Log.i("KanbaPlayer", "rate=" + nativePlayer.getPlaybackParams().getSpeed()
                            + " playing=" + nativePlayer.isPlaying() + " positionMs=" + p);
                }
            } catch (IllegalStateException ignored) {}
        }
        updateAutoHide(); main.postDelayed(this, 1000);
    }};

    /**
     * Creates the updater and PiP receiver, applies the network route and listens for proxy
     * changes, then restores the origin. A saved origin that fails to parse, or that the client
     * constructor rejects with IOException, is replaced by the default and written back. The
     * device token is looked up per origin. A missing last-watch file is ignored.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); appUpdater = new AppUpdater(this, getPreferences(MODE_PRIVATE),
                () -> screen.equals("home")); registerPipReceiver();
        AppNetworkRoute.apply(getPreferences(MODE_PRIVATE).getBoolean("directNetwork", false));
        registerReceiver(proxyChanged, new IntentFilter(Proxy.PROXY_CHANGE_ACTION));
        accessibility = (AccessibilityManager)
                getSystemService(ACCESSIBILITY_SERVICE);
        if (accessibility != null) accessibility.addTouchExplorationStateChangeListener(explorationChanged);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        String saved = getPreferences(MODE_PRIVATE).getString("serverOrigin", DEFAULT_ORIGIN);
        try { serverOrigin = ServerEndpoint.parse(saved).origin(); source = new SourceClient(this, serverOrigin); }
        catch (IOException migrationError) {
            serverOrigin = DEFAULT_ORIGIN; source = new SourceClient(this);
            getPreferences(MODE_PRIVATE).edit().putString("serverOrigin", serverOrigin).apply();
        }
        source.setDeviceToken(deviceToken());
        try { last = readJSON("last-watch.json"); } catch (Exception ignored) {}
        showStart();
    }

    /**
     * Tokens are stored per origin, so after switching servers activation is shown until that
     * server has its own token; null means this origin is not activated.
     */
    private String deviceToken() {
        return getPreferences(MODE_PRIVATE).getString("deviceToken:" + serverOrigin, null);
    }

    private void showStart() {
        if (deviceToken() == null) showActivation(null); else showHome();
    }

    /**
     * Called when the server reports that authorization is required. Clears the chat identity, the
     * stored token and the cached directory, stops any playback, and returns to activation with an
     * expired-code message.
     */
    private void revokeDevice() {
        closeRequestChat(); RequestChatView.clearIdentity(this);
        getPreferences(MODE_PRIVATE).edit().remove("deviceToken:" + serverOrigin).apply();
        source.setDeviceToken(null);
        if (screen.equals("player")) stopVideo(); clearDirectory();
        showActivation("授权已失效，请重新输入授权码");
    }

    /**
     * Builds the activation form. The generation bump discards callbacks from the previous page.
     * Input is reformatted as it is typed, and submission needs at least 12 letters or digits.
     */
    private void showActivation(String message) {
        closeRequestChat(); screen = "activation"; generation++;
        applySystemBars(false);
        LinearLayout layout = column(); layout.setGravity(Gravity.CENTER_HORIZONTAL); layout.setBackgroundColor(BG);
        int padding = dp(widthDp() >= 600 ? 120 : 32);
        layout.setPadding(padding, dp(48), padding, dp(24));
        TextView title = text("看吧", 34); title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER); layout.addView(title);
        TextView subtitle = text("请输入授权码", 18); subtitle.setTextColor(0xFF9AA6B2);
        subtitle.setGravity(Gravity.CENTER); layout.addView(subtitle);
        if (message != null) {
            TextView error = text(message, 14); error.setTextColor(ACCENT);
            error.setGravity(Gravity.CENTER); layout.addView(error);
        }
        ServerAddressInput code = new ServerAddressInput(this); code.setTag("activation-code");
        code.setSingleLine(true);
        code.setHint("XXXX-XXXX-XXXX"); code.setHintTextColor(0xFF5C6670); code.setTextColor(FG);
        code.setTextSize(24); code.setTypeface(Typeface.MONOSPACE); code.setGravity(Gravity.CENTER);
        code.setMinHeight(dp(56)); code.setContentDescription("授权码"); code.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, -2);
        codeParams.topMargin = dp(28); layout.addView(code, codeParams);
        TextView status = text(" ", 14); status.setTextColor(0xFFFF6B5E); status.setGravity(Gravity.CENTER);
        Button submit = button("激活", () -> {}); submit.setTag("activation-submit");
        Runnable doActivate = () -> {
            String raw = code.getText().toString();
            // Only letters and digits count, so dashes do not: ABCD-EFGH-JKL has 11 and is
            // rejected before any request.
            if (raw.replaceAll("[^0-9A-Za-z]", "").length() < 12) { status.setText("请输入完整的 12 位授权码"); return; }
            submit.setEnabled(false); code.setEnabled(false); status.setTextColor(0xFF9AA6B2);
            status.setText("正在验证…"); int gen = generation;
            // Captures the client and origin so that a reply arriving after a server switch is not
            // stored under the new origin.
            SourceClient client = source; String origin = serverOrigin;
            source.activate(raw, Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE,
                    new SourceClient.Result() {
                        public void success(JSONObject result) {
                            String token = result.optString("token");
                            // The token is saved under the origin captured at submit time, and
                            // only if the page, client and origin are all still the same.
                            if (gen != generation || destroyed || client != source || !origin.equals(serverOrigin)) return;
                            RequestChatView.clearIdentity(MainActivity.this);
                            getPreferences(MODE_PRIVATE).edit().putString("deviceToken:" + origin, token).apply();
                            source.setDeviceToken(token); showHome();
                        }
                        public void failure(Exception error) {
                            // Re-enables the form only if the same activation page is still
                            // showing.
                            if (gen != generation || destroyed) return;
                            submit.setEnabled(true); code.setEnabled(true); status.setTextColor(0xFFFF6B5E);
                            status.setText(error.getMessage() == null ? "授权失败，请重试" : error.getMessage());
                            code.requestFocus();
                        }
                    });
        };
        submit.setOnClickListener(view -> doActivate.run());
        code.setNextControl(submit); code.setImeOptions(EditorInfo.IME_ACTION_GO);
        code.setOnEditorActionListener((view, actionID, event) -> {
            if (actionID != EditorInfo.IME_ACTION_GO) return false;
            code.finishEditing(); doActivate.run(); return true;
        });
        // Reformats input into uppercase groups of four separated by dashes and caps it at 12
        // characters: typing ab12cd34ef56gh becomes AB12-CD34-EF56. The editing flag stops the
        // replace call from re-entering this watcher.
        code.addTextChangedListener(new android.text.TextWatcher() {
            boolean editing;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable editable) {
                if (editing) return;
                String raw = editable.toString().toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
                if (raw.length() > 12) raw = raw.substring(0, 12);
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < raw.length(); i++) {
                    if (i > 0 && i % 4 == 0) formatted.append('-');
                    formatted.append(raw.charAt(i));
                }
                String next = formatted.toString();
                if (!next.equals(editable.toString())) {
                    editing = true; editable.replace(0, editable.length(), next); editing = false;
                }
                // Clears an earlier error once the user edits, but not while a request is in
                // flight with submit disabled; a single space keeps the line's height.
                if (status.getText().length() > 1 && submit.isEnabled()) status.setText(" ");
            }
        });
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, dp(56));
        submitParams.topMargin = dp(16); layout.addView(submit, submitParams);
        layout.addView(status, new LinearLayout.LayoutParams(-1, -2));
        TextView help = text("授权码由发码人线下提供，每个授权码只能在一台设备上使用一次。", 13);
        help.setTextColor(0xFF9AA6B2); help.setGravity(Gravity.CENTER); layout.addView(help);
        Button server = button("服务器设置", this::openSettings); plainStyle(server);
        server.setTextSize(14); server.setTag("activation-settings");
        LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(-2, -2);
        serverParams.topMargin = dp(24); layout.addView(server, serverParams);
        setContentView(scrollPane(layout)); code.requestFocus();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 48 dp at density 2.75 gives 132.5 →
     * 132, and 10 dp at 2.625 gives 26.75 → 26.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private int widthDp() { return getResources().getConfiguration().screenWidthDp; }

    /**
     * Any landscape orientation, or any width of 600 dp and above, counts as wide and gets larger
     * text.
     */
    private boolean wide() {
        Configuration config = getResources().getConfiguration();
        return config.screenWidthDp >= 600 || config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Side gutter of 24 dp on screens at least 840 dp wide, 10 dp otherwise.
     */
    private int sidePadding() { return dp(widthDp() >= 840 ? 24 : 10); }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(FG);
        view.setTextSize(size); view.setPadding(dp(8), dp(6), dp(8), dp(6)); return view;
    }

    /**
     * Rounded 8 dp fill; a stroke of 0 means no border, and any other color draws a 3 dp border.
     */
    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(8));
        if (stroke != 0) drawable.setStroke(dp(3), stroke); return drawable;
    }


    /**
     * Focused and pressed states share the accent-bordered fill, so remote focus and touch
     * feedback look the same; the 48 dp minimums keep touch targets usable.
     */
    private void focusStyle(View button) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, shape(0xff4a3520, ACCENT));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(0xff4a3520, ACCENT));
        states.addState(new int[] {}, shape(CARD, Color.TRANSPARENT));
        button.setBackground(states);
        button.setFocusable(true);
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
    }

    /**
     * Same states as focusStyle, but transparent at rest with only a faint fill while pressed.
     */
    private void plainStyle(View button) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, shape(0xff4a3520, ACCENT));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(0x22ffffff, Color.TRANSPARENT));
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        button.setBackground(states);
        button.setFocusable(true);
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
    }

    /**
     * Each button made here calls wakeControls before its action, so a press on the player also
     * restarts the auto-hide timer; on other pages wakeControls does nothing.
     */
    private Button button(String label, Runnable action) {
        Button button = new ActionButton(this);
        button.setAllCaps(false);
        button.setTextColor(FG);
        button.setTextSize(wide() ? 18 : 15);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        focusStyle(button);
        button.setOnClickListener(view -> { wakeControls(); action.run(); });
        button.setText(label);
        return button;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }


    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(button, params);
    }

    /**
     * Zero width with weight 1 splits the row evenly among the controls.
     */
    private void addControl(LinearLayout parent, Button button) {
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setTextSize(wide() ? 18 : 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        parent.addView(button, params);
    }

    /**
     * The app title doubles as the settings entry point; the tag lets it be found by lookup.
     */
    private TextView heading(String title) {
        TextView label = text(title.isEmpty() ? "看吧" : "看吧 · " + title, wide() ? 23 : 20);
        label.setTypeface(null, Typeface.BOLD);
        label.setMinimumHeight(dp(48));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setContentDescription("打开设置");
        label.setTag("open-settings");
        plainStyle(label);
        label.setOnClickListener(view -> openSettings());
        return label;
    }


    /**
     * Rebuilds the page frame: header, a hidden status line and a weighted body. Closing chat and
     * bumping generation drops any request started for the previous page. Only the detail page
     * gets the layered backdrop, and its root applies window insets itself because detail bars are
     * transparent.
     */
    private void shell(String title, boolean back) {
        closeRequestChat();
        generation++;
        applySystemBars(false);
        boolean cinema = screen.equals("detail");
        int side = sidePadding();
        root = column();
        root.setBackgroundColor(cinema ? 0x00000000 : BG);
        root.setPadding(0, dp(8), 0, 0);
        LinearLayout header = row();
        header.setPadding(side, 0, side, 0);
        pageHeader = header;
        if (back) {
            Button backButton = button("返回", this::onBackPressed);
            plainStyle(backButton);
            backButton.setMinWidth(dp(48));
            backButton.setPadding(0, 0, 0, 0);
            header.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        header.addView(heading(title), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        root.addView(header);
        status = text("", 14);
        status.setVisibility(View.GONE);
        root.addView(status);

        status.setPadding(dp(8) + side, dp(6), side + dp(8), dp(6));
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        retryHost = body;
        // Clearing these makes updateDetailBlur do nothing on pages without a backdrop.
        detailBackdrop = null;
        detailShade = null;
        detailBlurStep = -1;
        if (!cinema) {
            setContentView(root);
            return;
        }

        // Detail screen: backdrop image, gradient and fade shade stacked under the page.
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(BG);
        detailBackdrop = new ImageView(this);
        detailBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        detailBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(detailBackdrop, new FrameLayout.LayoutParams(-1, -1));
        View photoShade = new View(this);
        photoShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xaa000000, 0x11000000, 0x88101419, 0xf0101419 }));
        stage.addView(photoShade, new FrameLayout.LayoutParams(-1, -1));
        detailShade = new View(this);
        detailShade.setBackgroundColor(BG);
        detailShade.setAlpha(0f);
        stage.addView(detailShade, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Pads content by the system-bar insets, because applySystemBars lets detail content
        // extend behind the bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop() + dp(8),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(stage);
        root.requestApplyInsets();
    }

    /**
     * Empty text hides the line, so it takes no space.
     */
    private void status(String message) {
        if (status != null) {
            status.setText(message);
            status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Pauses the chat view, hides the keyboard for its window, and restores the soft-input mode
     * saved when the chat opened; does nothing when no chat is shown.
     */
    private void closeRequestChat() {
        if (requestChat != null) {
            requestChat.pause();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(requestChat.getWindowToken(), 0);
            requestChat = null;
            getWindow().setSoftInputMode(requestChatInputMode);
        }
    }

    /**
     * Not offered with remote controls, and without a token it shows activation instead. The chat
     * gets callbacks to return home or to revoke the device. resume is called here only in the
     * foreground; otherwise onResume calls it.
     */
    private void showRequestChat() {
        if (remoteControls()) return;
        if (deviceToken() == null) { showActivation(null); return; }
        closeRequestChat();
        stopVideo();
        generation++;
        screen = "request-chat";
        applySystemBars(false);
        requestChatInputMode = getWindow().getAttributes().softInputMode;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        requestChat = new RequestChatView(this, serverOrigin, deviceToken(), this::showHome, this::revokeDevice);
        setContentView(requestChat);
        if (foreground) requestChat.resume();
    }

    /**
     * Continue watching applies only to a record made for the current server; a record without an
     * origin field counts as the default origin.
     */
    private boolean hasScopedWatch() {
        return last.has("titleID")
            && serverOrigin.equals(last.optString("origin", DEFAULT_ORIGIN));
    }

    /**
     * Builds the home page. Cached categories and items are reused, so returning home does not
     * refetch them. The status line moves into the scroll area, so messages and the retry button
     * appear below the grid.
     */
    private void showHome() {
        stopVideo();
        screen = "home";
        shell("", false);
        resumeButton = null;
        if (!remoteControls()) {
            Button chatButton = button("求片", this::showRequestChat);
            chatButton.setTag("request-chat-entry");
            plainStyle(chatButton);
            pageHeader.addView(chatButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        }
        if (hasScopedWatch()) {
            Button continueWatching = button("继续观看 · " + last.optString("title")
                    + " / " + last.optString("episodeTitle"),
                    () -> openDetail(last.optString("titleID"), true));
            plainStyle(continueWatching);
            continueWatching.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            continueWatching.setPadding(dp(8), dp(8), dp(8), dp(8));
            resumeButton = continueWatching;
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // In landscape the button sits in the header, aligned to the end, capped at half the
            // screen width and ellipsized; in portrait it spans the body above the categories.
            if (landscape) {
                continueWatching.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                continueWatching.setMinWidth(0);
                continueWatching.setSingleLine(true);
                continueWatching.setEllipsize(TextUtils.TruncateAt.END);
                continueWatching.setMaxWidth(dp(widthDp() / 2));
                pageHeader.addView(continueWatching, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                continueParams.setMargins(sidePadding(), 0, sidePadding(), 0);
                body.addView(continueWatching, continueParams);
            }
        }
        HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.setPadding(sidePadding(), 0, sidePadding(), dp(4));
        categoryScroll.setClipToPadding(false);
        categoryRow = row();
        categoryScroll.addView(categoryRow);
        body.addView(categoryScroll);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout scrollBody = column();
        grid = new GridLayout(this);
        grid.setColumnCount(columnCount());
        scrollBody.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout errorHost = column();
        errorHost.setGravity(Gravity.CENTER_HORIZONTAL);
        // Detaches the status line from the root so it can be placed below the grid.
        root.removeView(status);
        status.setGravity(Gravity.CENTER);
        status.setPadding(sidePadding(), dp(32), sidePadding(), dp(8));
        errorHost.addView(status, new LinearLayout.LayoutParams(-1, -2));
        scrollBody.addView(errorHost, new LinearLayout.LayoutParams(-1, -2));
        retryHost = errorHost;
        more = button("加载更多", () -> loadTitles(false));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-1, -2);
        moreParams.setMargins(sidePadding(), dp(8), sidePadding(), dp(8));
        scrollBody.addView(more, moreParams);
        scroll.addView(scrollBody);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // With categories cached, redraws them and fetches titles only if the item list is empty;
        // otherwise loadCategories fetches them and then loads the first category's titles.
        if (categories.length() > 0) { renderCategories(); renderItems(); if (items.length() == 0) loadTitles(true); }
        else loadCategories();
    }

    /**
     * Remote layouts use 5 columns. Touch layouts fit one column per 155 dp after 20 dp of margin,
     * clamped to 2..6: 360 dp gives 2, 800 dp gives 5, and 1280 dp gives 8, clamped to 6.
     */
    private int columnCount() {
        if (remoteControls()) return 5;

        return Math.max(2, Math.min(6, (widthDp() - 20) / 155));
    }

    /**
     * Rebuilds the tabs with the selected one highlighted; focus goes to the continue button on
     * remotes, otherwise to the first tab.
     */
    private void renderCategories() {
        categoryRow.removeAllViews();
        for (int i = 0; i < categories.length(); i += 1) {
            JSONObject item = categories.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            // Selecting a tab stores the category, redraws the tabs and reloads titles from the
            // first page.
            Runnable action = () -> { category = id; renderCategories(); loadTitles(true); };
            addCategoryTab(item.optString("name"), id.equals(category), action);
        }
        if (remoteControls() && resumeButton != null) resumeButton.requestFocus();
        else if (categoryRow.getChildCount() > 0) categoryRow.getChildAt(0).requestFocus();
    }

    private void addCategoryTab(String title, boolean selected, Runnable select) {
        LinearLayout tab = column();
        tab.setGravity(Gravity.CENTER_HORIZONTAL);
        Button choice = button(title, select);
        plainStyle(choice);
        choice.setSelected(selected);
        choice.setMinWidth(0);
        choice.setPadding(dp(8), 0, dp(8), 0);
        choice.setTextSize(wide() ? 18 : 16);
        choice.setTextColor(selected ? 0xffffffff : 0xff8a939d);
        choice.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.addView(choice, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        View mark = new View(this);
        mark.setBackgroundColor(selected ? 0xffffffff : 0x00000000);
        tab.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(2)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, dp(12), dp(8));
        categoryRow.addView(tab, params);
    }

    /**
     * Fetches the category list, selects the first entry and loads its titles. An empty list shows
     * a notice and hides the load-more button. On failure the retry calls this method again.
     */
    private void loadCategories() {
        status("正在连接…");
        request("/categories", generation, data -> {
            categories = data.optJSONArray("categories");
            if (categories == null || categories.length() == 0) {
                categories = new JSONArray();
                status("暂无分类");
                more.setVisibility(View.GONE);
                return;
            }
            category = categories.optJSONObject(0).optString("id");
            renderCategories();
            loadTitles(true);
        }, this::loadCategories);
    }

    /**
     * Fetches the next page of the current category. With replace it starts over: it bumps
     * generation so older page replies are dropped, clears the items and seen IDs, and resets the
     * page counter. Each request asks for page + 1, and the server's page field, when present,
     * becomes the new counter.
     */
    private void loadTitles(boolean replace) {
        if (category.isEmpty()) return;
        if (replace) {
            generation += 1;
            removeRetry();
            items = new JSONArray();
            itemIDs.clear();
            page = 0;
            hasMore = false;
            renderItems();
        }
        more.setEnabled(false);
        status("正在加载…");
        int requestedPage = page + 1;
        int currentGeneration = generation;
        String currentCategory = category;
        request("/titles?category=" + encode(category) + "&page=" + requestedPage,
                currentGeneration, data -> {
                    // Drops a reply for a category that is no longer selected.
                    if (!category.equals(currentCategory)) return;
                    JSONArray newItems = data.optJSONArray("items");
                    if (newItems != null) {
                        for (int index = 0; index < newItems.length(); index += 1) {
                            JSONObject item = newItems.optJSONObject(index);
                            // itemIDs.add returns false for an ID already present, so duplicates
                            // across pages are skipped.
                            if (item != null && itemIDs.add(item.optString("id"))) items.put(item);
                        }
                    }
                    // Without a page field the requested number is kept: after asking for page 3,
                    // page becomes 3.
                    page = data.optInt("page", requestedPage);
                    hasMore = data.optBoolean("hasMore", false);
                    status(items.length() == 0 ? "暂无内容" : "");
                    renderItems();
        }, () -> loadTitles(replace));
    }

    private void renderItems() { renderPosterItems(); }

    /**
     * Hides the button once the server reports no more pages.
     */
    private void updateMore() {
        more.setEnabled(true);
        more.setText(hasMore ? "加载更多" : "没有更多了");
        more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    /** Poster wall: photo tiles with title captions. */
    private void renderPosterItems() {
        grid.removeAllViews();
        int columns = columnCount();
        grid.setColumnCount(columns);
        // Touch tile height is the screen width divided across the columns, times a 1.42 poster
        // ratio: 400 dp at density 2 over 2 columns gives 400 × 1.42 = 568 px.
        int height = Math.round(dp(widthDp()) / (float) columns * 1.42f);
        int margin = dp(2);

        boolean remote = remoteControls();
        int side = sidePadding();
        // Remote cells have a fixed size with 14 dp gaps. At 960 dp and density 2, with 5 columns
        // and a 48 px gutter: grid 1920 − 96 = 1824, cell (1824 − 4 × 28) / 5 = 342 px wide and
        // 486 px tall.
        int gap = dp(14);
        int gridWidth = dp(widthDp()) - side * 2;
        int cellWidth = (gridWidth - gap * (columns - 1)) / columns;
        int cellHeight = Math.round(cellWidth * 1.42f);
        // Focused remote tiles scale up 6 %, so clipping is turned off on the grid and its parent
        // to let an enlarged tile draw past its cell.
        if (remote) {
            grid.setClipChildren(false);
            grid.setClipToPadding(false);
            if (grid.getParent() instanceof ViewGroup) {
                ((ViewGroup) grid.getParent()).setClipChildren(false);
            }
        }

        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            FrameLayout tile = new FrameLayout(this);
            tile.setClickable(true);
            tile.setFocusable(true);
            tile.setContentDescription(item.optString("title") + " " + item.optString("subtitle"));
            tile.setOnClickListener(view -> openDetail(item.optString("id"), false));
            StateListDrawable focus = new StateListDrawable();
            GradientDrawable ring = new GradientDrawable();
            ring.setStroke(dp(3), ACCENT);
            focus.addState(new int[] { android.R.attr.state_focused }, ring);
            focus.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x33ffffff));
            tile.setForeground(focus);
            if (remoteControls()) {
                tile.setOnFocusChangeListener((view, focused) -> view.animate()
                        .scaleX(focused ? 1.06f : 1f)
                        .scaleY(focused ? 1.06f : 1f)
                        .translationZ(focused ? dp(8) : 0)
                        .setDuration(150)
                        .start());
            }

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(item.optString("title") + " 海报");
            image.setBackgroundColor(0xff303b47);
            tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
            loadPoster(image, item.optString("poster"));
            View shade = new View(this);
            shade.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0x00000000, 0x00000000, 0xd8000000 }));
            tile.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout caption = column();
            caption.setPadding(dp(12), 0, dp(12), dp(10));
            TextView title = text(item.optString("title"), 17);
            title.setPadding(0, 0, 0, 0);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(0xffffffff);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            shadow(title);
            caption.addView(title);
            TextView subtitle = text(item.optString("subtitle"), 12);
            subtitle.setPadding(0, dp(2), 0, 0);
            subtitle.setTextColor(0xffd6dbe1);
            subtitle.setMaxLines(1);
            shadow(subtitle);
            caption.addView(subtitle);
            tile.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            // Remote placement: the first column's left margin is the side gutter and the others
            // use the gap; the first row has a 12 dp top margin and later rows the gap.
            if (remote) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(index / columns), GridLayout.spec(index % columns));
                params.width = cellWidth;
                params.height = cellHeight;
                params.setMargins(index % columns == 0 ? side : gap,
                        index < columns ? dp(12) : gap, 0, 0);
                grid.addView(tile, params);
            } else {
                // Touch placement: zero width with column weight 1 stretches tiles evenly. The 2
                // dp margin is split between neighbours, with none at the outer edges; at density
                // 1.5 the margin is 3 px, giving 1 px on the left and 2 px on the right, so the
                // split always adds up.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
                params.width = 0;
                params.height = height;
                params.setMargins(
                        index % columns == 0 ? 0 : margin / 2,
                        index < columns ? 0 : margin,
                        index % columns == columns - 1 ? 0 : margin - margin / 2,
                        0);
                grid.addView(tile, params);
            }
        }
        updateMore();
    }

    private void shadow(TextView label) {
        label.setShadowLayer(dp(3), 0, dp(1), 0xaa000000);
    }

    /**
     * Stops playback, resets the source choice and fetches the title. With resume set, the
     * last-watched episode starts once details arrive, if that record belongs to this server. A
     * failure retries the same call.
     */
    private void openDetail(String id, boolean resume) {
        stopVideo();
        screen = "detail";
        selectedID = id;
        detail = null;
        sourceIndex = 0;
        shell("详情", true);
        status("正在加载…");
        int currentGeneration = generation;
        request("/titles/" + Uri.encode(id), currentGeneration, data -> {
            detail = data;
            status("");
            renderDetail();
            if (resume && hasScopedWatch()) resumeEpisode();
        }, () -> openDetail(id, resume));
    }


    private ScrollView scrollPane(View content) {
        ScrollView pane = new ScrollView(this);
        pane.setFillViewport(true);
        pane.addView(content);
        pane.setClipToPadding(false);
        return pane;
    }


    private void renderDetail() {
        if (detail == null) return;
        renderPosterDetail();
    }

    /**
     * Rebuilds the detail body in a scroll view whose scroll position drives the backdrop blur.
     * The backdrop is loaded only while it is empty, so switching sources keeps the image. On
     * return from the player, the scroller is placed so that the episode rows first appear where
     * the player pane left them, then slide into place.
     */
    private void renderPosterDetail() {
        body.removeAllViews();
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
        body.addView(detailScroller, new LinearLayout.LayoutParams(-1, 0, 1));
        updateDetailBlur(0, reveal);
        // The scroller's screen position is only known after layout, hence the post.
        detailScroller.post(() -> {
            int[] viewport = new int[2];
            detailScroller.getLocationOnScreen(viewport);
            detailViewportTop = viewport[1];
        });

        // The return position is consumed here, so later re-renders do not replay the transition.
        final int previousY = returnScrollY;
        final int previousTop = returnTop;
        if (previousY >= 0) {
            returnScrollY = -1;
            detailScroller.setAlpha(0f);
            detailScroller.post(() -> {
                int[] viewport = new int[2];
                detailScroller.getLocationOnScreen(viewport);
                // The phone pane's content begins 12 dp below its top, while detail content begins
                // below a hero spacer of detailReveal, so the same row differs in scroll offset by
                // detailReveal − 12 dp.
                int revealOffset = detailReveal - dp(12);
                int targetY = Math.max(0, previousY + revealOffset - (previousTop - viewport[1]));
                detailScroller.scrollTo(0, targetY);
                int actualY = detailScroller.getScrollY();
                // With a pane scroll of 100, a reveal offset of 400, a pane top of 800 and a
                // scroller top of 100, the target is max(0, 100 + 400 − 700) = 0. The translation
                // is then 800 − 100 − (100 + 400 − 0) = 200, so content starts 200 px lower and
                // animates to 0.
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

    /**
     * Fills parent with the title, synopsis, source chips and episode grid, and returns the hero
     * spacer height used as the blur reveal distance. Phone mode builds the player's episode pane:
     * a 12 dp spacer, the playing line's episodes instead of the chosen source's, no source chips,
     * and the playing episode highlighted, with chips that switch episodes in place.
     */
    private int buildDetailContent(LinearLayout parent, boolean phone) {
        int pad = sidePadding();
        parent.setPadding(pad, 0, pad, dp(24));
        // The hero spacer is 28 % of screen height when wide and 40 % otherwise: an 800 dp tall
        // portrait screen gives 320 dp.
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
        JSONArray episodes = phone ? playingEpisodes() :
                source == null ? null : source.optJSONArray("episodes");
        // The no-source notice applies only to the detail page; phone mode continues with the
        // playing line's episodes.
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
        // One episode column per 105 dp after 24 dp, clamped to 3..6: 360 dp gives 3, and 600 dp
        // gives 5.
        int columns = Math.max(3, Math.min(6, (widthDp() - 24) / 105));
        grid.setColumnCount(columns);
        parent.addView(grid, new LinearLayout.LayoutParams(-1, -2));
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
            // On remotes the first chip, or the last-watched episode of this title, requests focus
            // after it is attached; the requests run in posted order, so a later last-watched chip
            // ends up focused.
            if (!phone && (remoteControls() && (index == 0 ||
                    hasScopedWatch() && selectedID.equals(last.optString("titleID")) &&
                            episode.optString("id").equals(last.optString("episodeID"))))) {
                chip.post(chip::requestFocus);
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
            params.width = 0;
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            grid.addView(chip, params);
        }
        return hero;
    }

    private void currentEpisodeStyle(Button view) {
        GradientDrawable focused = shape(0xe6ffffff, ACCENT);
        GradientDrawable normal = shape(0xe6ffffff, 0);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, focused);
        style.addState(new int[]{}, normal);
        view.setBackground(style);
        view.setTextColor(BG);
        view.setTypeface(null, Typeface.BOLD);
        view.setMinimumHeight(dp(48));
        view.setMinimumWidth(dp(48));
    }

    private void glassStyle(View view) {
        GradientDrawable focused = shape(0xcc4a3520, ACCENT);
        GradientDrawable pressed = shape(0x66ffffff, 0);
        GradientDrawable normal = shape(0x2effffff, 0);
        StateListDrawable style = new StateListDrawable();
        style.addState(new int[]{android.R.attr.state_focused}, focused);
        style.addState(new int[]{android.R.attr.state_pressed}, pressed);
        style.addState(new int[]{}, normal);
        view.setBackground(style);
        view.setFocusable(true);
        view.setMinimumHeight(dp(48));
        view.setMinimumWidth(dp(48));
    }

    /**
     * Maps scroll y over the reveal distance to a step of 0..30. The shade reaches 45 % opacity,
     * and on Android 12 and later the blur radius reaches 30 dp. With reveal 600 and y 300 the
     * step is 15, alpha .225 and radius 15 dp. A reveal of 0 applies the full effect, and an
     * unchanged step skips the RenderEffect work.
     */
    private void updateDetailBlur(int y, int reveal) {
        if (detailBackdrop == null || detailShade == null) return;
        float progress = reveal > 0 ? Math.max(0f, Math.min(1f, y / (float) reveal)) : 1f;
        int step = Math.round(progress * 30f);
        if (step == detailBlurStep) return;
        detailBlurStep = step;
        detailShade.setAlpha((step / 30f) * .45f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            float radius = dp(30f) * (step / 30f);
            detailBackdrop.setRenderEffect(radius <= 0f ? null : RenderEffect.createBlurEffect(
                    radius, radius, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Searches every source for the saved source and episode IDs, selects that source for the
     * detail page, and starts the episode at the saved position; if either is gone it shows a
     * notice instead.
     */
    private void resumeEpisode() {
        JSONArray sources = detail.optJSONArray("sources");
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

    /**
     * Main playback entry. It records handoff geometry and tears down the old player, keeping skip
     * tracking and the orientation lock through stopVideo(false). It then claims a new generation,
     * builds the player UI and requests a playable URL. The resolve callback accepts only http or
     * https URLs with a host and no user info, then installs listeners bound to this generation
     * and calls prepareNativeMedia. With wantPlay false the media prepares without starting.
     */
    private void startEpisode(final String sourceID, final JSONObject episode,
            final int start, boolean wantPlay) {
        // On touch devices, remembers the detail list's or the current pane's scroll so the new
        // episode pane continues from there; only entry from detail animates.
        if (!remoteControls()) {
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
        final int requestGeneration = ++generation;
        ended = false;
        buffering = true;
        playbackError = false;
        nextEpisode.begin(recovery, selectedID, sourceID, episode.optString("id"),
                requestGeneration, start, wantPlay);
        playingSource = sourceID;
        playingEpisode = episode;
        resumePosition = Math.max(0, start);
        screen = "player";
        beginSkips(episode, resumePosition);
        buildPlayer();
        status("正在解析…");
        // Local copy of the view just built; the listeners use it, so they stay tied to this
        // episode's view.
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
            // Rejects other schemes, a missing host and embedded credentials with the same message
            // as an unparseable URL.
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) ||
                    parsedUrl.getHost() == null || parsedUrl.getRawUserInfo() != null) {
                playError("未返回可播放地址");
                return;
            }
            status("正在缓冲…");
            // Start of buffering shows the status and controls; end of buffering or the first
            // rendered frame clears it and lets auto-hide schedule. Callbacks from an outdated or
            // failed generation are ignored.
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
            // Seeks to resumePosition before starting. Playback starts only if nextEpisode
            // confirms that this generation is current and play was requested; otherwise the
            // button and status show paused.
            video.setOnPreparedListener(mediaPlayer -> {
                if (requestGeneration != generation || destroyed || !active || playbackError) return;
                nativePlayer = mediaPlayer;
                appliedRate = 1f;
                prepared = true;
                buffering = true;
                playbackError = false;
                // Reapplies the chosen speed after each completed seek of the current player.
                mediaPlayer.setOnSeekCompleteListener(completed -> {
                    if (requestGeneration == generation && active && !destroyed &&
                            completed == nativePlayer) applySpeed();
                });
                Log.i("Kankanya", "prepared durationMs=" + video.getDuration() +
                        " video=" + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight());
                // Stores height over width for the portrait viewport: 1920 × 1080 video gives
                // .5625.
                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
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
            // Completion counts only for the current, prepared, error-free player that has not
            // already ended.
            video.setOnCompletionListener(mediaPlayer -> completeEpisode(
                    requestGeneration,
                    prepared && mediaPlayer == nativePlayer && !playbackError && !ended));
            // While inactive, an error on a player reading a published native source only marks it
            // unprepared; onResume then calls video.resume. Other errors for the current attempt
            // go to nativePlaybackError. Returning true keeps VideoView from running its default
            // error handling.
            video.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (requestGeneration == generation && !destroyed && !playbackError) {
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

    /**
     * Runs on natural completion or a skip to the end, and returns early unless this generation is
     * current and nextEpisode allows completion. It marks the episode ended, saves position 0 and
     * clears the play request. If nextEpisode returns a transition, the episode at its index in
     * the playing line starts from 0 with the speed state restored. automaticResolving is set
     * after startEpisode so that the teardown inside it does not act on the new request.
     */
    private void completeEpisode(int requestGeneration, boolean completionCallback) {
        if (requestGeneration != generation || !nextEpisode.canComplete(
                requestGeneration, completionCallback, active, !destroyed,
                recovery.requestedPlay())) {
            return;
        }
        finishSpeedTouch();
        JSONArray episodes = playingEpisodes();
        String[] ids = new String[episodes == null ? 0 : episodes.length()];
        for (int index = 0; index < ids.length; index++) {
            JSONObject item = episodes.optJSONObject(index);
            ids[index] = item == null ? null : item.optString("id");
        }
        NextEpisodePlayback.Transition transition = nextEpisode.complete(
                requestGeneration, completionCallback, active, !destroyed,
                recovery.requestedPlay(), ids, speed);
        ended = true;
        buffering = false;
        // Saving 0 makes reopening the title replay the episode from the start.
        resumePosition = 0;
        recovery.seekTo(0);
        recovery.requestPlay(false);
        savePositionAt(0);
        playButton.setText("重播");
        status("播放完毕");
        wakeControls();
        if (transition != null) {
            startEpisode(playingSource, episodes.optJSONObject(transition.index), 0);
            automaticResolving = true;
            transition.restoreSpeed(speed);
            updateSpeedUI();
            status("正在解析下一集…");
        }
    }

    /**
     * Chooses how the VideoView receives the stream. Scoped HLS playlists on Android 7 and later
     * are prepared as local manifests on a worker; other HLS is played directly. Non-HLS on
     * Android 8 and later goes through a NativeMediaSource prepared on a worker and published as a
     * proxy URI, while older versions play the URL directly. Worker results are applied only if
     * the same request is still current and still owns the helper; otherwise the helper is closed.
     */
    private void prepareNativeMedia(VideoView view, String originalURL, String kind,
            int requestGeneration) {
        if (!mediaRequestCurrent(view, requestGeneration)) return;
        if (!recovery.requestedPlay()) {
            // Playback is paused; do not start it on its own once the source is ready.
            buffering = false;
            // Setting the error flag makes mediaRequestCurrent false and sends a later play
            // through retryPlayback.
            playbackError = true;
            status("已暂停，点击播放或重试继续");
            return;
        }
        if ("hls".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                ScopedHlsPlaylist.matches(originalURL)) {
            final ScopedHlsManifests manifests = new ScopedHlsManifests();
            // Kept so releaseNativeMedia can close it and the posted callback can tell whether it
            // has been replaced.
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
                    } catch (Exception error) {
                        manifests.close();
                        // Logs the exception class, adding the message only for a plain
                        // IOException.
                        Log.w("KanbaHls", "prepare failed: " + error.getClass().getSimpleName() +
                                (error.getClass() == IOException.class ? ": " + error.getMessage() : ""));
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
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
     * True only while the request's generation, view and screen are current and the app is active,
     * alive and error-free.
     */
    private boolean mediaRequestCurrent(VideoView view, int requestGeneration) {
        return requestGeneration == generation && active && !destroyed &&
                !playbackError && video == view && screen.equals("player");
    }

    /**
     * Detaches the listeners so late callbacks from the old player do nothing. The error listener
     * is replaced rather than removed, so teardown errors never reach VideoView's default
     * handling. Then closes any manifests and native source, clearing each field before closing
     * it.
     */
    private void releaseNativeMedia() {
        if (video != null) {
            video.setOnPreparedListener(null);
            video.setOnCompletionListener(null);
            video.setOnInfoListener(null);
            video.setOnErrorListener((mediaPlayer, what, extra) -> true);
        }
        ScopedHlsManifests manifests = scopedHls;
        scopedHls = null;
        if (manifests != null) manifests.close();
        NativeMediaSource source = nativeMediaSource;
        nativeMediaSource = null;
        if (source != null) source.close();
    }

    /**
     * Keys combine origin, title and episode, such as <origin>|t1|e5, so the same episode ID on
     * another title or server keeps separate marks.
     */
    private String markKey(String episodeID) {
        return serverOrigin + "|" + selectedID + "|" + episodeID;
    }

    /**
     * Reads the marks file once into skipMarks; a missing or unreadable file starts empty. Returns
     * only entries of a known kind with end > start, so a mark from 90_000 to 90_000 is dropped.
     */
    private List<SkipSegments.Segment> loadMarks(String id) {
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
            // An empty list deletes the key instead of storing an empty array; the whole file is
            // then rewritten atomically. On failure skipMarks keeps the change in memory and only
            // a status message appears.
            if (marks.isEmpty()) skipMarks.remove(markKey(id));
            else skipMarks.put(markKey(id), stored);
            writeJSON("skip-segments.json", skipMarks);
        } catch (Exception e) {
            status("标记保存失败");
        }
    }

    /**
     * Collects the stored marks of the other episodes in the playing line by distance from the
     * current one and passes them to PlaybackSkips along with this episode's marks. At index 2 of
     * 5, distances 1..3 give indexes 1, 3, 0 and 4; candidates out of range are skipped.
     */
    private void beginSkips(JSONObject episode, int position) {
        String id = episode.optString("id");
        List<List<SkipSegments.Segment>> nearby = new ArrayList<>();
        JSONArray episodes = playingEpisodes();
        int current = -1;
        for (int index = 0; episodes != null && index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) current = index;
        }
        if (current >= 0) {
            // Marks of the other episodes, nearest first, earlier before later.
            for (int distance = 1; distance < episodes.length(); distance++) {
                int[] candidates = {current - distance, current + distance};
                for (int candidate : candidates) {
                    JSONObject item = candidate >= 0 && candidate < episodes.length()
                            ? episodes.optJSONObject(candidate) : null;
                    if (item != null) nearby.add(loadMarks(item.optString("id")));
                }
            }
        }
        skips.begin(id, loadMarks(id), nearby, position);
    }

    /**
     * The line is chosen by nextEpisode.lineIndex from the title ID and source IDs rather than
     * from sourceIndex; null means no line matched.
     */
    private JSONArray playingEpisodes() {
        if (detail == null) return null;
        JSONArray sources = detail.optJSONArray("sources");
        if (sources == null) return null;
        String[] ids = new String[sources.length()];
        for (int index = 0; index < ids.length; index++) {
            JSONObject source = sources.optJSONObject(index);
            ids[index] = source == null ? null : source.optString("id");
        }
        int line = nextEpisode.lineIndex(selectedID, ids);
        return line >= 0 ? sources.optJSONObject(line).optJSONArray("episodes") : null;
    }

    /**
     * Ripple over a state list that is transparent at rest, with a round accent ring when focused;
     * the white rounded shape serves only as the ripple mask. Elevation and the state animator are
     * cleared so the buttons stay flat over video.
     */
    private Button phoneButton(String text, Runnable action) {
        Button button = button(text, action);
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focus = new GradientDrawable();
        focus.setShape(GradientDrawable.OVAL);
        focus.setColor(0x47FFFFFF);
        focus.setStroke(dp(2), ACCENT);
        states.addState(new int[]{android.R.attr.state_focused}, focus);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), states, shape(0xFFFFFFFF, 0)));
        button.setBackgroundTintList(null);
        button.setPadding(0, 0, 0, 0);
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
        if (button instanceof ActionButton) ((ActionButton) button).setIconSize(dp(size));
    }

    private void addPhoneAction(LinearLayout row, Button button) {
        row.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Builds the player from the bottom up: a black frame, the video stage holding the VideoView,
     * the chrome with its header, transport, controls, mark bar and episode pane, then the speed
     * badge and skip chip on top. The VideoView is not focusable, so remote focus stays on the
     * controls.
     */
    private void buildPlayer() {
        playerOrientation.begin(getRequestedOrientation(), !remoteControls());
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
        // Header, controls and frame sizes all feed into layoutPhoneTransport, so a size change in
        // any of them reruns it.
        View.OnLayoutChangeListener layout = (v, a, b, c, d, e, f, g, h) -> layoutPhoneTransport();
        playerHeader.addOnLayoutChangeListener(layout);
        playerControls.addOnLayoutChangeListener(layout);
        playerFrame.addOnLayoutChangeListener(layout);
        // Display-only indicator; it is neither clickable nor focusable even though it carries a
        // menu action.
        speedBadge = phoneButton("", this::openSpeedMenu);
        speedBadge.setTag("speed-badge");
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
        // Each inset side takes the larger of the system-window inset and the cutout's safe inset,
        // and overlays are laid out again.
        playerFrame.setOnApplyWindowInsetsListener((view, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            // Keep overlays clear of a display cutout as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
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
        playerFrame.requestApplyInsets();
        playButton.requestFocus();
        wakeControls();
        renderSkips();
    }

    /**
     * Reads detail and playingEpisode, so both must be set first.
     */
    private void buildPhoneChrome() {
        playerHeader = column();
        playerHeader.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88000000, 0x00000000}));
        LinearLayout top = row();
        Button back = phoneButton("返回", this::onBackPressed);
        phoneIcon(back, 24f);
        addPhoneAction(top, back);
        phoneLandscapeTitle = text(detail.optString("title") + "\n" + playingEpisode.optString("title"), 16);
        phoneLandscapeTitle.setPadding(dp(8), 0, 0, 0);
        phoneLandscapeTitle.setMaxLines(2);
        top.addView(phoneLandscapeTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        playerHeader.addView(top);
        // Repoints the shared status field at a line in the player header, so status() messages
        // appear there while the player is open.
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
        // layoutPhoneTransport depends on this order: child 0 gets an outer right margin, and
        // child 2 gets an outer left margin.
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
                new int[]{ACCENT, 0xFFFFFFFF});
        seek.setProgressTintList(focusTint);
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        seek.setThumbTintList(focusTint);
        // The seek bar runs 0..1000, thousandths of the duration.
        playerControls.addView(withSegmentStrip(seek), new LinearLayout.LayoutParams(-1, dp(24)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging pauses the tick's progress updates and keeps the controls visible.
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
                // Only user changes seek, because the tick's setProgress calls report user false.
                // Progress 250 on a 120_000 ms video seeks to 30_000; each step is reported to
                // skips as a manual seek from the old position.
                if (user && prepared && video != null) {
                    int from = video.getCurrentPosition();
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
        if (remoteControls()) orientationButton.setVisibility(View.GONE);
        // One D-pad step moves 10 of 1000, that is 1 % of the duration.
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

    /**
     * Inserts the backdrop, scrim and shade at child indexes 0..2 of playerFrame, under the video
     * stage, and inserts the episode pane just below the chrome. The blur starts fully applied.
     * The pane is later scrolled to the playing episode.
     */
    private void buildPhoneEpisodes() {
        playerBackdrop = new ImageView(this);
        playerBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playerBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loadPoster(playerBackdrop, detail.optString("poster"));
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
        playerShade.setBackgroundColor(BG);
        playerShade.setAlpha(0f);
        playerFrame.addView(playerShade, 2, new FrameLayout.LayoutParams(-1, -1));
        // Points the detail blur fields at the player's layers so updateDetailBlur works here too.
        detailBackdrop = playerBackdrop;
        detailShade = playerShade;
        detailBlurStep = -1;
        LinearLayout info = column();
        int reveal = buildDetailContent(info, true);
        phoneEpisodePane = new ScrollView(this);
        phoneEpisodePane.setTag("phone-episode-pane");
        phoneEpisodePane.setVerticalScrollBarEnabled(false);
        phoneEpisodePane.setClipToPadding(false);
        phoneEpisodePane.addView(info);
        playerFrame.addView(phoneEpisodePane, playerFrame.indexOfChild(playerChrome),
                new FrameLayout.LayoutParams(-1, -1, Gravity.TOP));
        updateDetailBlur(reveal, reveal);
        pendingEpisodeReveal = true;
    }

    /**
     * Called on every layoutPhoneTransport pass. A negative handoffScrollY means nothing is
     * pending, so only the one-time reveal of the playing episode is posted. Otherwise the handoff
     * is consumed: an episode switch inside the player restores the pane's scroll, while entry
     * from detail slides the pane from the detail list's position as the video drops in from above
     * and the chrome fades in.
     */
    private void applyPlayerHandoff() {
        if (phoneEpisodePane == null || !phonePortrait()) return;
        ScrollView pane = phoneEpisodePane;
        int scroll = handoffScrollY;
        if (scroll < 0) {
            if (pendingEpisodeReveal) {
                pendingEpisodeReveal = false;
                pane.post(() -> revealPlayingEpisode(pane));
            }
            return;
        }
        int from = handoffTop;
        boolean firstEntry = handoffAnimate;
        handoffScrollY = -1;
        pendingEpisodeReveal = false;
        int requestedReveal = detailReveal;
        pane.post(() -> {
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
            // Starts the pane so that its rows line up with the detail list: a detail top of 100,
            // reveal 600, scroll 200 and a target of 900 give 100 + 600 − 200 − 900 = −400.
            pane.setTranslationY(from + requestedReveal - scroll - targetTop);
            pane.animate().translationY(0f).setDuration(320L)
                    .setInterpolator(quick)
                    .withEndAction(() -> revealPlayingEpisode(pane))
                    .start();
            videoStage.setTranslationY(-phoneVideoHeight);
            videoStage.animate().translationY(0f).setDuration(320L).setInterpolator(quick).start();
            playerChrome.setAlpha(0f);
            playerChrome.animate().alpha(1f).setDuration(320L).start();
        });
    }

    /**
     * Scrolls by the smallest amount that leaves the selected chip at least 12 dp inside the
     * visible area; nothing happens if it is already visible or nothing is selected.
     */
    private void revealPlayingEpisode(ScrollView pane) {
        if (pane != phoneEpisodePane) return;
        View selected = findSelected(pane);
        if (selected == null) return;
        Rect bounds = new Rect();
        selected.getDrawingRect(bounds);
        pane.offsetDescendantRectToMyCoords(selected, bounds);
        int visibleTop = pane.getScrollY();
        int visibleBottom = pane.getHeight() + visibleTop - pane.getPaddingBottom();
        int margin = dp(12);
        if (bounds.bottom + margin > visibleBottom) {
            pane.smoothScrollTo(0, bounds.bottom + margin - pane.getHeight() + pane.getPaddingBottom());
        } else if (bounds.top - margin < visibleTop) {
            pane.smoothScrollTo(0, Math.max(0, bounds.top - margin));
        }
    }

    /**
     * Depth-first search that returns the first selected Button.
     */
    private View findSelected(View view) {
        if (view instanceof Button && view.isSelected()) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View match = findSelected(group.getChildAt(index));
            if (match != null) return match;
        }
        return null;
    }

    /**
     * Phone portrait means touch controls, no PiP and any orientation other than landscape.
     */
    private boolean phonePortrait() {
        return !remoteControls() && !pipChromeHidden()
                && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private void layoutPlayerOverlays() {
        if (playerHeader == null || playerControls == null) return;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (orientationButton != null)
            orientationButton.setText(landscape ? "切换为竖屏" : "切换为横屏");
        layoutPhoneTransport();
    }

    /**
     * Places every player overlay from the frame size and insets. In portrait the video sits below
     * the top inset with height width × aspect, at least 136 dp and at most half the usable
     * height: a 1080 × 2340 frame with insets 80/60 and aspect .5625 gives min(1100, max(408,
     * 608)) = 608 at density 3. Landscape fills the frame. The controls sit on the video's bottom
     * edge, and the episode pane fills the space below.
     */
    private void layoutPhoneTransport() {
        if(phoneTransport == null || playerFrame == null || playerHeader == null || playerControls == null || videoStage == null) return;
        int height = playerFrame.getHeight(), width = playerFrame.getWidth();
        // Does nothing until the frame has been measured.
        if(height <= 0 || width <= 0) return;
        boolean portrait = phonePortrait();
        // 竖屏：视口贴顶部安全区、最多占可用高度一半；横屏：视口铺满。
        phoneVideoTop = portrait ? insetTop : 0;
        phoneVideoHeight = portrait ? Math.min((height - insetTop - insetBottom) / 2, Math.max(dp(136), Math.round(width * phoneVideoAspect))) : height;
        placePhoneView(videoStage, -1, phoneVideoHeight, phoneVideoTop);
        phoneLandscapeTitle.setVisibility(portrait ? View.INVISIBLE : View.VISIBLE);
        playerHeader.setPadding(dp(8) + insetLeft, dp(4) + (portrait ? 0 : insetTop), dp(8) + insetRight, dp(4));
        playerControls.setPadding(dp(8) + insetLeft, 0, dp(8) + insetRight, portrait ? 0 : insetBottom);
        placePhoneView(playerHeader, -1, -2, phoneVideoTop);
        // 控制条贴视口底缘，按实际测量高度摆放。
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        playerControls.measure(widthSpec, heightSpec);
        int footerHeight = playerControls.getMeasuredHeight();
        placePhoneView(playerControls, -1, footerHeight, phoneVideoTop + phoneVideoHeight - footerHeight);
        playerHeader.measure(widthSpec, heightSpec);
        int headerHeight = playerHeader.getMeasuredHeight();
        // 后退/播放/前进按钮组：播放键居中，两侧按钮向外留间距。
        int transportControlHeight = dp(portrait ? 56 : 72);
        phoneIcon(playButton, portrait ? 36 : 44);
        LinearLayout transport = (LinearLayout)phoneTransport;
        for(int i = 0; i < transport.getChildCount(); i++) {
            View child = transport.getChildAt(i);
            if(child != playButton) phoneIcon((Button)child, portrait ? 36 : 44);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
            // Pushes the side buttons away from the centered play button: in portrait child 0 gets
            // a 20 dp right margin and child 2 a 20 dp left margin.
            int left = i == 2 ? child == playButton ? 0 : dp(portrait ? 20 : 48) : 0, right = i == 0 ? child == playButton ? 0 : dp(portrait ? 20 : 48) : 0;
            // As in placePhoneView, a layout is requested only when a value changed; this runs
            // from layout listeners.
            if(params.width == transportControlHeight && params.height == transportControlHeight && params.leftMargin == left && params.rightMargin == right) continue;
            params.width = transportControlHeight;
            params.height = transportControlHeight;
            params.setMargins(left, 0, right, 0);
            child.setLayoutParams(params);
        }
        int controlsBottom = phoneVideoTop + phoneVideoHeight - footerHeight;
        // Centered on the video but kept above the controls and never above the video's top: with
        // top 80, height 608, controls 150 and size 168, the center gives 300 and the limit is 538
        // − 168 = 370, so 300.
        placePhoneView(phoneTransport, -1, transportControlHeight, Math.max(phoneVideoTop, Math.min(phoneVideoTop + (phoneVideoHeight - transportControlHeight) / 2, controlsBottom - transportControlHeight)));
        if(markBar != null) {
            markBar.measure(View.MeasureSpec.makeMeasureSpec(width - dp(16), View.MeasureSpec.AT_MOST), heightSpec);
            int markBarHeight = markBar.getMeasuredHeight();
            placePhoneView(markBar, -2, -2, Math.max(phoneVideoTop + dp(8), Math.min(phoneVideoTop + (phoneVideoHeight - markBarHeight) / 2, controlsBottom - markBarHeight)));
        }
        // 选集面板只在竖屏显示；前几个背景层随之显隐。
        phoneEpisodePane.setVisibility(portrait ? View.VISIBLE : View.GONE);
        // The first three children are the backdrop layers from buildPhoneEpisodes; they show only
        // in portrait.
        for(int i = 0; i < 3 && i < playerFrame.getChildCount(); i++) {
            View child = playerFrame.getChildAt(i);
            if(child != videoStage && child != phoneEpisodePane && child != playerChrome) child.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
        placePhoneView(phoneEpisodePane, -1, Math.max(0, height - phoneVideoTop - phoneVideoHeight - insetBottom), phoneVideoTop + phoneVideoHeight);
        placePhoneView(episodePreview, -1, dp(28), phoneVideoTop + phoneVideoHeight - footerHeight - dp(28));
        if(speedBadge != null) placePhoneView(speedBadge, -2, -2, phoneVideoTop + headerHeight);
        layoutSkipChip();
        applyPlayerHandoff();
    }

    /**
     * Forces top-centered gravity and sets the size and top offset; −1 and −2 stand for
     * MATCH_PARENT and WRAP_CONTENT.
     */
    private void placePhoneView(View view, int width, int height, int top) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        if(params.width != width || params.height != height || params.topMargin != top || params.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)) {
            params.width = width;
            params.height = height;
            params.topMargin = top;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(params);
        }
    }

    /**
     * Detail and phone-portrait player pages draw behind transparent bars. Other player states use
     * black bars, and with chromeHidden, or outside phone portrait, they go immersive-sticky full
     * screen. Other pages use BG-colored bars and no flags.
     */
    private void applySystemBars(boolean chromeHidden) {
        boolean player = screen.equals("player"), detail = screen.equals("detail");
        // 详情页与手机竖屏播放页让内容铺到系统栏后，栏色透明。
        boolean transparentBars = detail || player && phonePortrait();
        int statusColor = transparentBars ? Color.TRANSPARENT : player ? Color.BLACK : BG;
        getWindow().setStatusBarColor(statusColor);
        int navigationColor = transparentBars ? Color.TRANSPARENT : player ? Color.BLACK : BG;
        getWindow().setNavigationBarColor(navigationColor);
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int flags = 0;
        // 控件可见的手机竖屏只铺到栏后；其余播放状态进入沉浸全屏。
        if(player) flags = !chromeHidden && phonePortrait() ? layoutFlags : layoutFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        else if(detail) flags = layoutFlags;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Controls may hide only during smooth playback, with no dialog, gesture, marking mode, drag
     * or touch exploration. PiP returns false because it hides the chrome through hidePipChrome.
     */
    private boolean canAutoHide() {
        if (pipChromeHidden() || !active || destroyed || !screen.equals("player") || !prepared || buffering || playbackError
                || ended || dragging || settingsDialog != null || speedDialog != null
                || episodesDialog != null || skips.marking || episodePointerDown || speed.holding()
                || surfaceTap.ownsSequence()
                || video == null || !video.isPlaying()) return false;
        return accessibility == null || !accessibility.isTouchExplorationEnabled();
    }

    /**
     * Hiding also leaves marking mode. The skip chip is laid out again afterwards, because its
     * offset depends on controlsHidden.
     */
    private void hidePlayerControls() {
        controlsHidden = true;
        if (skips.marking) {
            skips.marking = false;
            renderSkips();
        }
        main.post(this::layoutSkipChip);
        if (playerChrome != null) {
            playerChrome.clearFocus();
            playerChrome.setVisibility(View.GONE);
        }
        applySystemBars(true);
    }

    /**
     * Called from many places. It refreshes PiP params, then either hides chrome for PiP,
     * schedules the hide timer for autoHide's remaining delay, or restores controls that were
     * hidden without a user hide. The screen is held on only while video plays.
     */
    private void updateAutoHide() {
        main.removeCallbacks(hideControls);
        updatePictureInPicture();
        if (pipChromeHidden()) {
            hidePipChrome();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        long now = SystemClock.uptimeMillis();
        boolean canHide = canAutoHide();
        autoHide.update(now, canHide);
        if (!canHide) {
            // Controls hidden by a user tap stay hidden even when auto-hide no longer applies.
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

    /**
     * Marks controls visible and restores the chrome unless in PiP; cancelling the animation and
     * resetting alpha keeps a handoff fade from leaving it transparent.
     */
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

    /**
     * Shows controls and records an interaction so the hide timer restarts. Focus moves to the
     * play button only when controls were hidden, giving a remote a target.
     */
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

    /**
     * Terminal failure: shows retry, cancels pending recovery, releases media and stops the view.
     * playbackError stays set, so a later play request goes through retryPlayback.
     */
    private void playError(String message) {
        if(phoneRetryButton != null) phoneRetryButton.setVisibility(View.VISIBLE);
        cancelNativeRecovery();
        automaticResolving = false;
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

    /**
     * Does nothing when no episode is playing. automaticResolving is set after startEpisode so the
     * flag belongs to the new request.
     */
    private void retryPlayback(boolean automatic) {
        savePosition();
        int position = resumePosition;
        String sourceID = playingSource;
        JSONObject episode = playingEpisode;
        // 手动重试一个出错的播放时总是继续播放；自动重试只沿用原先的播放请求。
        boolean play = recovery.requestedPlay() || !automatic && playbackError;
        finishSpeedTouch();
        // 重新开播会重置倍速，先记下当前选择再恢复。
        float selectedSpeed = speed.selected();
        boolean locked = speed.locked();
        if (episode != null) {
            startEpisode(sourceID, episode, position, play);
            automaticResolving = automatic;
            speed.restoreSelection(selectedSpeed, locked);
            updateSpeedUI();
        }
    }

    /**
     * Removes a scheduled automatic retry and clears the play request. An automatic resolve still
     * in progress is abandoned by bumping generation and releasing media; playbackError then
     * routes the next play through retryPlayback.
     */
    private void cancelNativeRecovery() {
        if(pendingNativeRetry != null) main.removeCallbacks(pendingNativeRetry);
        pendingNativeRetry = null;
        recovery.requestPlay(false);
        if(automaticResolving) {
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

    /**
     * Asks recovery for another attempt, but only while active; with none available it falls back
     * to playError. Otherwise it tears the player down, shows attempt n of MAX_ATTEMPTS and
     * schedules retryPlayback(true) after delayMs. When the delay ends, the retry runs only if
     * recovery.consume accepts the attempt for the current generation and the settings dialog is
     * closed.
     */
    private void nativePlaybackError(int what, int extra) {
        if(phoneRetryButton != null) phoneRetryButton.setVisibility(View.VISIBLE);
        savePosition();
        nativePlayer = null;
        finishSpeedTouch();
        automaticResolving = false;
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
        status("播放中断，正在重试（" + attempt.number + "/" + NativePlaybackRecovery.MAX_ATTEMPTS + "）…");
        playButton.setText("暂停");
        wakeControls();
        Log.i("Kankanya", "nativeRecovery what=" + what + " extra=" + extra
                + " attempt=" + attempt.number + " resumeMs=" + attempt.positionMs);
        pendingNativeRetry = () -> {
            pendingNativeRetry = null;
            if(!recovery.consume(attempt, generation, active, !destroyed) || !screen.equals("player") || settingsDialog != null) return;
            retryPlayback(true);
        };
        main.postDelayed(pendingNativeRetry, attempt.delayMs);
    }

    /**
     * Pausing cancels recovery and any speed hold. With a prepared player, play resumes, or after
     * the end restarts from 0 with a fresh nextEpisode session. Without one, play after an error
     * retries; otherwise only the labels change, and a load still preparing starts when ready
     * because play is now requested.
     */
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

    /**
     * Uses the requested play state rather than isPlaying, so a toggle during buffering pauses
     * instead of starting again.
     */
    private void toggle() {
        if (screen.equals("player")) setPlaying(!recovery.requestedPlay());
        else wakeControls();
    }

    /**
     * Clamped to the video: at 5_000 ms a −10 s jump seeks to 0, and near the end +10 s stops at
     * the duration.
     */
    private void jump(int deltaMilliseconds) {
        if (prepared && video != null) {
            int beforeMilliseconds = video.getCurrentPosition();
            int targetMilliseconds = Math.max(0, Math.min(video.getDuration(), beforeMilliseconds + deltaMilliseconds));
            video.seekTo(targetMilliseconds);
            resumePosition = targetMilliseconds;
            recovery.seekTo(targetMilliseconds);
            savePositionAt(targetMilliseconds);
            skips.userSeek(beforeMilliseconds, targetMilliseconds);
        }
        wakeControls();
    }

    /**
     * 3_725_000 ms gives 1:02:05, 65_000 gives 01:05, and negative values show 00:00.
     */
    private String time(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Saves the position as recovery reports it after the view's position is observed; an ended
     * episode saves 0.
     */
    private void savePosition() {
        if (video == null || !prepared) { return; }
        try { if (ended) recovery.seekTo(0); else recovery.observePosition(video.getCurrentPosition()); } catch (IllegalStateException ignored) {}
        resumePosition = recovery.positionMs();
        savePositionAt(resumePosition);
    }

    /**
     * Overwrites last-watch.json with a full record of the current title and episode on each call;
     * it does nothing without detail or an episode.
     */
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
     * Tears down the player UI and media. With fullStop false, used when switching episodes, skip
     * tracking and the orientation lock are kept. Position is saved while the view is still
     * prepared, before media is released. Every player view field is then cleared so the next page
     * cannot use stale views, and the generation bump invalidates callbacks.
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
        orientationButton = null; phoneTransport = null; generation++;
        pipParamsKey = ""; cancelNativeRecovery(); finishSpeedTouch();
        if (speedDialog != null) {
            speedDialog.dismiss();
        }
        main.removeCallbacks(hideControls);
        autoHide.reset();
        showControls();
        nativePlayer = null;
        // Runs while prepared and video are still set, so the current position is read before
        // release.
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
    /**
     * Back order: chat goes home; pending recovery is paused; an open speed or settings dialog is
     * dismissed. On the player, hidden controls wake first, then marking mode closes, then the
     * page returns to detail, saving the pane's scroll for the return handoff. Detail goes home,
     * and any other page uses the default behaviour.
     */
    @Override public void onBackPressed() { if (screen.equals("request-chat")) { showHome(); return; }
        // A pending recovery is paused, then back handling continues as usual
        if (recovery.pending() || automaticResolving) setPlaying(false);
        if (speedDialog != null) speedDialog.dismiss();
        else if (settingsDialog != null) settingsDialog.dismiss(); else if (screen.equals("player")) {
            if (controlsHidden) wakeControls(); else if (skips.marking) toggleMarking();
            else { if (phoneEpisodePane != null && phonePortrait()) { int[] location = new int[2]; phoneEpisodePane.getLocationOnScreen(location); returnScrollY = phoneEpisodePane.getScrollY(); returnTop = location[1]; }
                stopVideo(); screen = "detail"; shell("详情", true); renderDetail(); }
        }
        else if (screen.equals("detail")) showHome(); else super.onBackPressed(); }
    /**
     * Keys that can move focus or activate a control.
     */
    private boolean navigationKey(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER ||
                key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_DPAD_UP ||
                key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT ||
                key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_BACK;
    }
    private boolean mediaKey(int key) { return key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND; }
    /**
     * MENU opens the speed menu on the player. The key that woke the controls is swallowed until
     * it is released. Media keys act on the first key-down only, though every key-down wakes
     * controls. With controls hidden, D-pad left or right wakes them and jumps 10 s, and other
     * navigation keys only wake them.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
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
            if (event.getAction() == KeyEvent.ACTION_DOWN) { wakeControls(); if (event.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) toggle(); else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) setPlaying(true);
                else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP) setPlaying(false);
                else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) jump(10000); else if (key == KeyEvent.KEYCODE_MEDIA_REWIND) jump(-10000); } }
            return true;
        }
        if (screen.equals("player") && settingsDialog == null && event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean hidden = controlsHidden; wakeControls();
            if (hidden && prepared && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) { jump(key == KeyEvent.KEYCODE_DPAD_RIGHT ? 10000 : -10000); consumeWakeKey = true; wakeKey = key; return true; }
            if (hidden && navigationKey(key)) { consumeWakeKey = true; wakeKey = key; return true; }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Returns true when PlayerOrientation.phoneControls rejects the television mode and leanback
     * feature flags.
     */
    private boolean remoteControls() {
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return !PlayerOrientation.phoneControls(modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION,
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
    }
    /**
     * Lays a non-interactive view over the seek bar that draws each skip segment as an accent
     * pill, mapping milliseconds onto the bar's padded track with a minimum width of 3 dp. With a
     * duration of 100_000 and a 900 px track starting at x 20, a segment from 10_000 to 20_000
     * spans x 110..200.
     */
    private View withSegmentStrip(SeekBar bar) { FrameLayout stack = new FrameLayout(this); stack.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(ACCENT); View strip = new View(this) { @Override protected void onDraw(Canvas canvas) { int duration = prepared && video != null ? video.getDuration() : 0; if (duration <= 0) return; float left = bar.getPaddingLeft(); float width = getWidth() - left - bar.getPaddingRight(); float center = getHeight() / 2f, radius = dp(2); for (SkipSegments.Segment segment : skips.segments) { float start = left + Math.max(0f, Math.min(1f, segment.start / (float) duration)) * width;
            float end = Math.max(left + Math.max(0f, Math.min(1f, segment.end / (float) duration)) * width, start + dp(3)); canvas.drawRoundRect(start, center - radius, end, center + radius, radius, radius, paint); } } };
        strip.setClickable(false); strip.setFocusable(false); strip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stack.addView(strip, new FrameLayout.LayoutParams(-1, -1)); segmentStrip = strip; return stack; }
    /**
     * On remotes focus moves to the first mark action when marking opens, and back to the mark
     * button when it closes.
     */
    private void toggleMarking() {
        if (!screen.equals("player") || !prepared) return; skips.marking = !skips.marking;
        wakeControls(); renderSkips(); if (!remoteControls()) return;
        if (skips.marking && markBar != null && markBar.getChildCount() > 0)
            markBar.post(() -> { View first = markBar.findViewWithTag("mark-intro-end"); if (first != null) first.requestFocus(); });
        else if (markButton != null) markButton.requestFocus();
    }
    /**
     * Leaves marking mode before running the change, so the redraw shows the updated state.
     */
    private void markAction(Runnable change) { skips.marking = false; change.run(); wakeControls(); renderSkips(); }
    /**
     * Compact pill used for marks and prompts; primary uses a white fill with black text. The
     * minimum sizes are zeroed so addChip's 32 dp height holds.
     */
    private Button chipButton(String label, boolean primary, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(13);
        button.setTextColor(primary ? 0xff000000 : 0xffffffff);
        GradientDrawable normal = new GradientDrawable(), focused = new GradientDrawable();
        normal.setColor(primary ? 0xffffffff : 0x2effffff); normal.setCornerRadius(dp(16)); focused.setColor(primary ? 0xffffffff : 0x2effffff);
        focused.setCornerRadius(dp(16)); focused.setStroke(dp(2), ACCENT);
        StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_focused}, focused); background.addState(new int[0], normal);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), background, null));
        button.setStateListAnimator(null); button.setPadding(dp(10), 0, dp(10), 0); button.setIncludeFontPadding(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setOnClickListener(v -> action.run()); return button; }
    private void addChip(LinearLayout row, View child) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(32));
        params.setMargins(dp(3), dp(4), dp(3), dp(4)); row.addView(child, params); }
    private TextView chipText(String label) { TextView text = new TextView(this); text.setText(label); text.setTextColor(0xffffffff); text.setTextSize(13); text.setGravity(Gravity.CENTER_VERTICAL); text.setPadding(0, 0, dp(4), 0); return text; }
    /**
     * Redraws all skip UI from PlaybackSkips state: the mark button, the transport (hidden while
     * marking), the segment strip, and the mark bar with its intro, ad and outro actions and
     * removable marks. The top chip shows at most one of: ad recording, a notice with optional
     * undo, a skip suggestion, or the capture prompt.
     */
    private void renderSkips() {
        if (markButton instanceof ActionButton) ((ActionButton) markButton).setActive(skips.marking);
        if (phoneTransport != null) phoneTransport.setVisibility(skips.marking ? View.INVISIBLE : View.VISIBLE);
        if (segmentStrip != null) segmentStrip.invalidate();
        if (markBar != null) { markBar.removeAllViews(); markBar.setVisibility(skips.marking ? View.VISIBLE : View.GONE);
            if (skips.marking) {
                LinearLayout row = row();
            Button intro = chipButton("片头到此结束", false, () -> markAction(skips::markIntroEnd)); intro.setTag("mark-intro-end"); addChip(row, intro);
            // Switches between starting and ending an ad mark, depending on whether a start is
            // pending (adStart ≥ 0).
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
                    // One removable chip per stored segment, labelled with its kind and time span.
                    for (SkipSegments.Segment segment : new ArrayList<>(skips.segments)) {
                        Button remove = chipButton(segment.label() + " " + PlaybackSkips.span(segment) + "  ✕", false, () -> markAction(() -> skips.delete(segment)));
                        remove.setTextSize(11); remove.setContentDescription("删除" + segment.label() + "标记 " + PlaybackSkips.span(segment)); addChip(manage, remove);
                    } HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(manage);
                    markBar.addView(scroll); }
            } layoutPhoneTransport(); }
        // The chip row is rebuilt from scratch on every render.
        if (skipChip == null) return; skipChip.removeAllViews();
        if (skips.adStart >= 0) { TextView mark = chipText("● 广告标记中 · 自 " + PlaybackSkips.clock(skips.adStart));
            SpannableString dot = new SpannableString(mark.getText()); dot.setSpan(new ForegroundColorSpan(0xffff3b30), 0, 1, 0); mark.setText(dot); addChip(skipChip, mark);
            Button end = chipButton("广告到此结束", true, () -> { skips.endAd(); wakeControls(); }); end.setTag("skip-ad-end"); addChip(skipChip, end);
            Button cancel = chipButton("✕", false, skips::cancelAd); cancel.setContentDescription("取消标记广告"); addChip(skipChip, cancel);
        } else if (skips.prompt == PlaybackSkips.NOTICE) { TextView notice = chipText(skips.noticeText); notice.setTag("skip-notice"); addChip(skipChip, notice);
            if (skips.undo != null) { Button undo = chipButton("撤销", false, skips::undo); undo.setTag("skip-undo"); addChip(skipChip, undo); }
        } else if (skips.prompt == PlaybackSkips.SUGGESTION && skips.suggestion != null) {
            Button suggestion = chipButton("跳过" + skips.suggestion.label() + " ›", true, skips::acceptSuggestion); suggestion.setTag("skip-suggestion"); addChip(skipChip, suggestion);
            Button dismiss = chipButton("✕", false, skips::dismissPrompt); dismiss.setContentDescription("不跳过"); addChip(skipChip, dismiss);
        } else if (skips.prompt == PlaybackSkips.CAPTURE) { addChip(skipChip, chipText("记住跳过的 " + PlaybackSkips.clock(skips.captureTo - skips.captureFrom) + "？"));
            // The kind that skips guessed is shown as the primary choice.
            for (String kind : SkipSegments.KINDS) { Button captured = chipButton(SkipSegments.label(kind), kind.equals(skips.captureGuess), () -> skips.capture(kind));
                captured.setTag("skip-capture-" + kind); addChip(skipChip, captured); }
            Button ignore = chipButton("✕", false, skips::dismissPrompt); ignore.setContentDescription("不记住"); addChip(skipChip, ignore);
        }
        // Shown only when it has content, marking is off and PiP is not hiding the chrome.
        skipChip.setVisibility(skipChip.getChildCount() > 0 && !skips.marking && !pipChromeHidden() ? View.VISIBLE : View.GONE); layoutSkipChip();
    }
    // Pins the skip chip to the top right: beside the portrait video, otherwise just above the controls
    private void layoutSkipChip() {
        // Portrait centers it within a 56 dp band at the top of the video. Otherwise its bottom
        // sits 6 dp above the controls, or 10 dp above the video's bottom when controls are
        // hidden: at density 1, with a video bottom of 1080, controls of 150 and a chip of 64, top
        // = 1080 − 156 − 64 = 860.
        if (skipChip == null || playerFrame == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) skipChip.getLayoutParams();
        int above = !controlsHidden && playerControls != null ? playerControls.getHeight() + dp(6) : dp(10);
        skipChip.measure(View.MeasureSpec.makeMeasureSpec(playerFrame.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int videoBottom = phoneVideoTop + phoneVideoHeight;
        int top = phonePortrait() ? phoneVideoTop + Math.max(0, (dp(56) - skipChip.getMeasuredHeight()) / 2)
                : Math.max(0, videoBottom - above - skipChip.getMeasuredHeight());
        int right = dp(10) + insetRight;
        if (params.topMargin != top || params.rightMargin != right || params.gravity != (Gravity.TOP | Gravity.END)) {
            params.topMargin = top; params.rightMargin = right; params.gravity = Gravity.TOP | Gravity.END; skipChip.setLayoutParams(params); }
    }
    /**
     * Touch only. Passes the current requested orientation to playerOrientation, then applies the
     * toggled orientation it returns for the current landscape state.
     */
    private void rotatePlayer() { if (remoteControls() || !screen.equals("player") || pipChromeHidden()) return;
        playerOrientation.begin(getRequestedOrientation(), true);
        setRequestedOrientation(playerOrientation.toggle(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)); }
    /**
     * Applies whatever orientation release returns; null leaves the orientation unchanged.
     */
    private void restorePlayerOrientation() { Integer restore = playerOrientation.release(); if (restore != null) setRequestedOrientation(restore); }
    /**
     * The episode button also takes horizontal swipes. Down starts tracking, move shows a preview
     * line (a hint, a boundary notice or the release action), and up clicks for a tap or switches
     * to the adjacent episode. Every event is consumed, so clicks arrive only through
     * performClick.
     */
    private void bindEpisodeSwipe() { episodeSwipe = new EpisodeSwipeGesture(ViewConfiguration.get(this).getScaledTouchSlop(), dp(24));
        episodeButton.setOnTouchListener((view, event) -> { int action = event.getActionMasked(); long time = event.getEventTime();
            if (action == MotionEvent.ACTION_DOWN) { cancelEpisodeSwipe(); if (!active || !foreground || destroyed) return true;
                episodePointerDown = true; view.setPressed(true);
                episodeSwipe.begin(event.getRawX(), event.getRawY(), time, generation); wakeControls(); return true; }
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) { cancelEpisodeSwipe(); updateAutoHide(); return true; }
            if (action == MotionEvent.ACTION_MOVE) { int direction = episodeSwipe.move(event.getRawX(), event.getRawY(), time, generation);
                if (!episodeSwipe.dragged()) { episodePreview.setVisibility(View.GONE); return true; }
                view.setPressed(false);
                episodePreview.setText(direction == EpisodeSwipeGesture.NONE ? "向左上一集 · 向右下一集" : adjacentPhoneEpisode(direction) == null
                        ? (direction == EpisodeSwipeGesture.NEXT ? "已是最后一集" : "已是第一集") : (direction == EpisodeSwipeGesture.NEXT ? "松手 · 下一集" : "松手 · 上一集"));
                episodePreview.setVisibility(View.VISIBLE); return true; }
            // A release counts only if this listener saw the press.
            if (action == MotionEvent.ACTION_UP) { int direction = episodePointerDown ? episodeSwipe.finish(event.getRawX(), event.getRawY(), time, generation) : EpisodeSwipeGesture.NONE;
                cancelEpisodeSwipe();
                if (active && foreground && !destroyed) { if (direction == EpisodeSwipeGesture.TAP) view.performClick();
                    else if (direction == EpisodeSwipeGesture.NEXT || direction == EpisodeSwipeGesture.PREVIOUS) { JSONObject target = adjacentPhoneEpisode(direction); if (target != null) switchPhoneEpisode(target); } }
                updateAutoHide(); return true; }
            return true; }); }
    /**
     * Resets the gesture, the pressed state and the preview line.
     */
    private void cancelEpisodeSwipe() { episodePointerDown = false; if (episodeSwipe != null) episodeSwipe.cancel();
        if (episodeButton != null) episodeButton.setPressed(false); if (episodePreview != null) episodePreview.setVisibility(View.GONE); }
    /**
     * delta is a swipe direction constant; PhoneEpisodeSelection maps it to an index, negative
     * when there is none.
     */
    private JSONObject adjacentPhoneEpisode(int delta) { JSONArray episodes = playingEpisodes(); if (episodes == null || playingEpisode == null) return null;
        String[] ids = new String[episodes.length()];
        for (int index = 0; index < ids.length; index++) { JSONObject item = episodes.optJSONObject(index); ids[index] = item == null ? null : item.optString("id"); }
        int position = PhoneEpisodeSelection.adjacent(ids, playingEpisode.optString("id"), delta); return position < 0 ? null : episodes.optJSONObject(position); }
    /**
     * Ignores empty IDs, the episode already playing, and calls made outside the foreground
     * player. The speed selection and its lock are kept across the restart.
     */
    private void switchPhoneEpisode(JSONObject episode) {
        if (episode == null || !active || !foreground || destroyed || !screen.equals("player") || episode.optString("id").isEmpty()
                || playingEpisode != null && episode.optString("id").equals(playingEpisode.optString("id"))) return;
        cancelEpisodeSwipe(); finishSpeedTouch(); savePosition(); float selectedSpeed = speed.selected(); boolean manualSpeed = speed.locked();
        startEpisode(playingSource, episode, 0, true); speed.restoreSelection(selectedSpeed, manualSpeed); updateSpeedUI();
    }

    /**
     * Single-choice list of the playing line, where non-object entries show as unavailable.
     * Remotes start the choice directly, while touch goes through switchPhoneEpisode, which
     * ignores the current episode. The dialog field blocks a second dialog and keeps auto-hide off
     * until dismissal.
     */
    private void openEpisodeMenu() {
        if (episodesDialog != null) return;
        JSONArray episodes = playingEpisodes();
        if (episodes == null || episodes.length() == 0) return;
        int count = episodes.length();
        String[] labels = new String[count];
        int current = -1;
        for (int i = 0; i < count; i++) {
            JSONObject episode = episodes.optJSONObject(i);
            labels[i] = episode == null ? "不可用" : episode.optString("title");
            if (episode != null && playingEpisode != null && episode.optString("id").equals(playingEpisode.optString("id"))) current = i;
        }
        finishSpeedTouch();
        wakeControls();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选集").setSingleChoiceItems(labels, current, (clicked, which) -> {
            JSONObject episode = episodes.optJSONObject(which);
            clicked.dismiss();
            if (episode == null) return;
            if (remoteControls()) startEpisode(playingSource, episode, 0);
            else switchPhoneEpisode(episode);
        }).setNegativeButton("取消", null).create();
        episodesDialog = dialog;
        updateAutoHide();
        dialog.setOnDismissListener(ignored -> {
            episodesDialog = null;
            wakeControls();
        });
        dialog.show();
    }

    /**
     * Whole rates drop the decimal: 1.0 gives 1× and 1.5 gives 1.5×.
     */
    private String rateLabel(float value) {
        return (value == (int)value ? Integer.toString((int)value) : Float.toString(value)) + "×";
    }

    /**
     * The button shows the desired rate, and the badge appears only during a hold. The content
     * descriptions separate the selected rate, the rate in effect, and the rate waiting for
     * playback.
     */
    private void updateSpeedUI() {
        if (speedButton == null || speedBadge == null) return;
        boolean ready = prepared && video != null && video.isPlaying();
        String desired = rateLabel(speed.rate());
        String applied = ready ? "当前倍速 " + rateLabel(appliedRate) : "已暂停；原生倍速 " + rateLabel(appliedRate)
                + "；待播放应用 " + desired;
        String label = desired + (speed.locked() ? " · 已锁定" : speed.holding() ? " · 临时" : "");
        speedButton.setText(desired);
        ((ActionButton)speedButton).setLocked(speed.locked());
        speedButton.setContentDescription("播放倍速；已选 " + rateLabel(speed.selected()) + "；" + applied +
                (speed.locked() ? "；已锁定" : ""));
        speedBadge.setText(label);
        speedBadge.setContentDescription(label + "；" + applied + "；打开倍速菜单解除锁定");
        speedBadge.setVisibility(pipChromeHidden() || !speed.holding() ? View.GONE : View.VISIBLE);
    }

    /**
     * When PlaybackSpeed allows it, sets the desired rate with pitch 1 and reads the actual rate
     * back. A difference over 0.01, or an exception, counts as rejection: PlaybackSpeed is told
     * the rate in effect and a toast appears.
     */
    private void applySpeed() {
        if (nativePlayer != null && prepared) {
            float rejected = appliedRate;
            try {
                if (speed.shouldApply(prepared, nativePlayer.isPlaying())) {
                    rejected = nativePlayer.getPlaybackParams().getSpeed();
                    nativePlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed.rate()).setPitch(1f));
                    appliedRate = nativePlayer.getPlaybackParams().getSpeed();
                    Log.i("KanbaPlayer", "rate=" + appliedRate + " playing="
                            + nativePlayer.isPlaying() + " positionMs=" + nativePlayer.getCurrentPosition());
                    if (Math.abs(appliedRate - speed.rate()) > .01f) { speed.rejected(appliedRate); speedUnsupported(); }
                }
            } catch (IllegalStateException | IllegalArgumentException unsupported) {
                try { rejected = nativePlayer.getPlaybackParams().getSpeed(); } catch (IllegalStateException | IllegalArgumentException ignored) {}
                appliedRate = rejected;
                speed.rejected(rejected);
                speedUnsupported();
            }
        }
        updateSpeedUI();
    }

    private void speedUnsupported() {
        status("不支持此倍速"); Toast.makeText(this, "不支持此倍速", Toast.LENGTH_SHORT).show();
    }

    /**
     * Speed is applied right after start, since shouldApply receives the current playing state.
     */
    private void startNativePlayback() {
        if (video != null && prepared) { video.start(); applySpeed(); }
    }

    /**
     * Eight choices in 0.5 steps. Choosing index i selects (i + 1) × 0.5, and the neutral button
     * selects 1×. MENU is swallowed while the dialog is open, and media keys pass through to the
     * activity's dispatch.
     */
    private void openSpeedMenu() {
        if (!screen.equals("player") || speedDialog != null) return;
        finishSpeedTouch();
        wakeControls();
        String[] values = {"0.5×", "1×", "1.5×", "2×", "2.5×", "3×", "3.5×", "4×"};
        // Maps the rate back to an index with round(rate × 2) − 1, clamped: 1.5 gives 2, and 0.25
        // gives 0.
        int current = Math.max(0, Math.min(values.length - 1, Math.round(speed.selected() * 2) - 1));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("播放倍速")
                .setSingleChoiceItems(values, current, (clicked, which) -> {
                    speed.select((which + 1) * .5f);
                    applySpeed();
                    clicked.dismiss();
                }).setNeutralButton("解除锁定 / 1倍", (clicked, which) -> {
                    speed.select(1f);
                    applySpeed();
                }).setNegativeButton("取消", null).create();
        speedDialog = dialog;
        updateAutoHide();
        dialog.setOnDismissListener(ignored -> {
            speedDialog = null;
            wakeControls();
        });
        dialog.setOnKeyListener((ignored, code, event) -> code == KeyEvent.KEYCODE_MENU ||
                (mediaKey(code) && dispatchKeyEvent(event)));
        dialog.setOnShowListener(ignored -> {
            ListView list = dialog.getListView();
            list.setItemChecked(current, true);
            list.setSelection(current);
            list.requestFocus();
        });
        dialog.show();
    }

    /**
     * The global visible rect is window-relative, so it is offset by the root view's screen
     * position before testing raw coordinates.
     */
    private boolean containsScreenPoint(View candidate, float x, float y) {
        if (candidate == null || !candidate.isShown()) return false;
        Rect bounds = new Rect();
        if (!candidate.getGlobalVisibleRect(bounds)) return false;
        int[] screen = new int[2];
        candidate.getRootView().getLocationOnScreen(screen);
        bounds.offset(screen[0], screen[1]);
        return bounds.contains((int)x, (int)y);
    }

    /**
     * True if the point falls on a visible SeekBar, clickable or long-clickable view within
     * candidate, searched recursively.
     */
    private boolean interactivePoint(View candidate, float x, float y) {
        if (candidate == null || !candidate.isShown() || !containsScreenPoint(candidate, x, y)) return false;
        if (candidate instanceof SeekBar || candidate.isClickable() || candidate.isLongClickable()) return true;
        if (candidate instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)candidate;
            for (int index = 0; index < group.getChildCount(); index++)
                if (interactivePoint(group.getChildAt(index), x, y)) return true;
        }
        return false;
    }

    /**
     * Cancels a pending hold and ends the speed gesture; if a hold was active the base rate is
     * reapplied, otherwise only the labels refresh.
     */
    private void finishSpeedTouch() {
        main.removeCallbacks(beginSpeedHold);
        boolean hadHold = speed.holding();
        speed.end();
        speedTouch = false; speedTouchConsumed = false;
        if (hadHold) { applySpeed(); if (!controlsHidden) wakeControls(); }
        else updateSpeedUI();
    }

    /**
     * In PiP every touch is dropped; off the player, or with a dialog open, dispatch is the
     * default. On the player, a down on the video region outside the skip chip starts tap tracking
     * and a possible press-and-hold speed gesture. Touches that only wake hidden controls, that
     * hold speed, or that a surface tap owns are consumed instead of reaching views.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (pipChromeHidden()) return false;
        if (!screen.equals("player") || settingsDialog != null || speedDialog != null || episodesDialog != null)
            return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        float x = event.getRawX(), y = event.getRawY();
        if (action == MotionEvent.ACTION_DOWN) {
            if (!containsScreenPoint(videoStage, x, y) || containsScreenPoint(skipChip, x, y)) {
                finishSpeedTouch();
                surfaceTap.reset();
                consumeWakeTouch = false;
                return super.dispatchTouchEvent(event);
            }
            finishSpeedTouch();
            // With controls hidden, the whole sequence is consumed and its release wakes them.
            consumeWakeTouch = controlsHidden;
            boolean exploring = accessibility != null && accessibility.isTouchExplorationEnabled();
            int pointerType = event.getToolType(0);
            boolean videoTouch = containsScreenPoint(videoStage, x, y)
                    && !interactivePoint(playerChrome, x, y);
            boolean tapCandidate = videoTouch && !exploring;
            surfaceTap.down(tapCandidate, x, y, event.getEventTime(),
                    ViewConfiguration.get(this).getScaledTouchSlop());
            // Fingers and unknown tool types can start a hold, but mouse and stylus cannot.
            speedTouch = !exploring &&
                    (pointerType == MotionEvent.TOOL_TYPE_FINGER ||
                    pointerType == MotionEvent.TOOL_TYPE_UNKNOWN) && videoTouch;
            if (speedTouch) {
                int[] location = new int[2];
                playerFrame.getLocationOnScreen(location);
                speed.down(SystemClock.uptimeMillis(), x - location[0], y - location[1],
                        playerFrame.getWidth(), playerFrame.getHeight(), getResources().getDisplayMetrics().density,
                        ViewConfiguration.get(this).getScaledTouchSlop());
                main.postDelayed(beginSpeedHold, PlaybackSpeed.HOLD_MS);
            }
            // A waking touch only records the interaction; a touch on the bare video restarts the
            // timer; a touch on the chrome wakes controls.
            if (consumeWakeTouch && !exploring) autoHide.interact(SystemClock.uptimeMillis());
            else if (!consumeWakeTouch && videoTouch) {
                autoHide.interact(SystemClock.uptimeMillis());
                updateAutoHide();
            } else wakeControls();
        } else if (action == MotionEvent.ACTION_MOVE && speedTouch) {
            surfaceTap.move(x, y);
            int[] location = new int[2];
            playerFrame.getLocationOnScreen(location);
            float rate = speed.rate();
            speed.move(x - location[0], y - location[1]);
            if (!speed.candidate()) main.removeCallbacks(beginSpeedHold);
            if (speed.holding()) {
                if (speed.rate() != rate) applySpeed();
                else updateSpeedUI();
                if (!controlsHidden) wakeControls();
            }
        }
        // A second finger cancels the tap and the hold, but a sequence the player already owns
        // stays consumed.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            surfaceTap.cancelTap();
            boolean keepActiveGesture = speedTouchConsumed || consumeWakeTouch || surfaceTap.ownsSequence();
            finishSpeedTouch();
            speedTouchConsumed = keepActiveGesture;
        }
        if (action == MotionEvent.ACTION_MOVE) surfaceTap.move(x, y);
        boolean playerOwnedTouch = consumeWakeTouch || speedTouchConsumed || surfaceTap.ownsSequence();
        // On release, a waking tap shows controls, a qualifying tap on visible controls hides them
        // by hand, and anything else reschedules auto-hide.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wake = action == MotionEvent.ACTION_UP && consumeWakeTouch &&
                    surfaceTap.up(event.getEventTime(), speedTouchConsumed || speed.holding());
            boolean hide = !wake && action == MotionEvent.ACTION_UP &&
                    surfaceTap.up(event.getEventTime(), speedTouchConsumed || consumeWakeTouch || speed.holding());
            surfaceTap.reset();
            finishSpeedTouch();
            consumeWakeTouch = false;
            if (wake) wakeControls();
            else if (hide) {
                surfaceTap.hide();
                main.removeCallbacks(hideControls);
                hidePlayerControls();
            } else updateAutoHide();
            if (playerOwnedTouch) return true;
        } else if (playerOwnedTouch) return true;
        // Returns true for a speed candidate even when no view took the down, so its later moves
        // still arrive.
        return super.dispatchTouchEvent(event) || speedTouch;
    }

    /**
     * Registration failure leaves PiP disabled for this instance.
     */
    private void registerPipReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            IntentFilter filter = new IntentFilter(pipAction);
            filter.addDataScheme("kanba-pip");
            // From Android 13 the receiver is registered as not exported. Earlier, only senders
            // holding the app's own signature permission from the manifest, as the app's PiP
            // actions do, reach it, and delivery runs on the main handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(pipReceiver, filter,
                    "cool.ldd.kankanya.nativeapp.PIP_CONTROL", main);
            pipReceiverRegistered = true;
        } catch (RuntimeException ignored) {
            pipReceiverRegistered = false;
        }
    }

    private boolean systemPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    /**
     * Chrome is hidden while PiP is visible, while the system reports PiP mode, or while in the
     * background during a PiP transition.
     */
    private boolean pipChromeHidden() {
        return pip.visible() || systemPip() || (!foreground && pip.transitioning());
    }

    private void hidePipChrome() {
        if (playerChrome != null) playerChrome.setVisibility(View.GONE);
        if (speedBadge != null) speedBadge.setVisibility(View.GONE);
        applySystemBars(true);
    }

    /**
     * Both the device feature and the app-op must allow PiP; the default mode counts as allowed,
     * and any lookup exception disables it.
     */
    private boolean pipAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return false;
        try {
            AppOpsManager ops = (AppOpsManager)getSystemService(APP_OPS_SERVICE);
            if (ops == null) return false;
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Collects the player's state for PictureInPicturePlayback.canEnter, treating any open dialog
     * as blocking.
     */
    private boolean pipEligible() {
        boolean supported = pipReceiverRegistered && pipAvailable();
        boolean playing = false;
        try { playing = video != null && video.isPlaying(); } catch (IllegalStateException ignored) {}
        return PictureInPicturePlayback.canEnter(Build.VERSION.SDK_INT, supported, supported,
                active && !destroyed && !isFinishing() && screen.equals("player"),
                prepared && nativePlayer != null,
                recovery.requestedPlay() && playing, buffering, playbackError, ended,
                settingsDialog != null || speedDialog != null || episodesDialog != null);
    }

    /**
     * Does nothing below Android 8, without the receiver, or after destroy; if the update throws,
     * the signature is cleared so the next call retries.
     */
    private void updatePictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pipReceiverRegistered ||
                destroyed || !pipAvailable()) return;
        try { PipApi26.update(this, pipEligible()); }
        catch (RuntimeException ignored) { pipParamsKey = ""; }
    }

    /**
     * Leaving the app while eligible enters PiP by hand on Android 8–11; on 12 and later the
     * params sent earlier already request automatic entry.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        cancelEpisodeSwipe();
        finishSpeedTouch();
        boolean eligible = pipEligible();
        pip.leaving(eligible);
        if (!eligible) return;
        updatePictureInPicture();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { pip.leaving(PipApi26.enter(this)); }
            catch (RuntimeException ignored) { pip.leaving(false); }
        }
    }

    /**
     * Leaving PiP while not in the foreground is handled after the change settles: if the app is
     * still not in PiP, playback pauses as it would in onPause.
     */
    @Override public void onPictureInPictureModeChanged(boolean enabled, Configuration newConfig) {
        super.onPictureInPictureModeChanged(enabled, newConfig);
        pip.modeChanged(enabled);
        if (enabled) {
            cancelEpisodeSwipe();
            finishSpeedTouch();
            main.removeCallbacks(hideControls);
            hidePipChrome();
        } else if (foreground) {
            pip.resumed();
            wakeControls();
            updateSpeedUI();
        } else main.post(() -> {
            if (!destroyed && !foreground && !systemPip()) {
                pip.stopped();
                pauseOutsidePip();
            }
        });
        updatePictureInPicture();
    }

    /**
     * Reapplies the route, restarts both tick loops (removing queued copies first), and resumes a
     * suspended VideoView whose native source is still published.
     */
    @Override protected void onResume() {
        super.onResume();
        AppNetworkRoute.apply(getPreferences(MODE_PRIVATE).getBoolean("directNetwork", false));
        foreground = true;
        appUpdater.resume();
        if (requestChat != null) requestChat.resume();
        pip.resumed();
        if (systemPip()) pip.modeChanged(true);
        active = true;
        if (video != null) playerOrientation.begin(getRequestedOrientation(), !remoteControls());
        if (video != null && nativeMediaSource != null && nativeMediaSource.isPublished() && !prepared) video.resume();
        main.removeCallbacks(tick); main.post(tick);
        main.removeCallbacks(skipTick); main.post(skipTick);
        wakeControls();
    }
    /**
     * If PiP keeps playing, only the chrome is hidden and the position saved; otherwise everything
     * pauses through pauseOutsidePip.
     */
    @Override protected void onPause() {
        if (requestChat != null) requestChat.pause();
        cancelEpisodeSwipe();
        foreground = false;
        appUpdater.foreground(false);
        finishSpeedTouch();
        if (speedDialog != null) speedDialog.dismiss();
        if (pipAutoEnter && pipEligible()) pip.leaving(true);
        if (pip.keepOnPause(systemPip()) && !isFinishing()) {
            savePosition();
            main.removeCallbacks(hideControls);
            hidePipChrome();
            super.onPause();
            return;
        }
        pauseOutsidePip();
        super.onPause();
    }

    /**
     * Marks the activity inactive, stops the loops, saves position and interrupts native reads. A
     * published source also clears the play request, so returning does not start playback on its
     * own.
     */
    private void pauseOutsidePip() {
        cancelEpisodeSwipe();
        restorePlayerOrientation();
        surfaceTap.reset();
        cancelNativeRecovery(); finishSpeedTouch();
        if (speedDialog != null) speedDialog.dismiss();
        active = false;
        main.removeCallbacks(tick); main.removeCallbacks(skipTick); main.removeCallbacks(hideControls);
        savePosition();
        consumeWakeKey = false;
        consumeWakeTouch = false; wakeKey = -1;
        if (nativeMediaSource != null) {
            if (nativeMediaSource.isPublished()) recovery.requestPlay(false);
            nativeMediaSource.interruptRead();
        }
        if (video != null && prepared) { video.pause(); playButton.setText("播放"); }
        updateSpeedUI();
        wakeControls();
    }
    /**
     * A success handler may throw; request sends the exception to showError together with the
     * retry.
     */
    interface Success { void run(JSONObject result) throws Exception; }

    /**
     * A published native source survives stop with only the view suspended, so onResume can resume
     * it; otherwise media is released and the user must retry.
     */
    @Override protected void onStop() {
        pip.stopped();
        foreground = false;
        pauseOutsidePip();
        cancelNativeRecovery();
        super.onStop();
        if (video != null) {
            savePosition();
            NativeMediaSource source = nativeMediaSource;
            if (source != null && source.isPublished()) {
                // The published source stays alive; only the current read is interrupted.
                recovery.requestPlay(false);
                source.interruptRead();
                nativePlayer = null;
                video.suspend();
                prepared = false;
                buffering = false;
                status("已暂停");
            } else {
                // Nothing is published: invalidate pending callbacks and release the media.
                generation++;
                releaseNativeMedia();
                nativePlayer = null;
                video.suspend();
                prepared = false;
                buffering = false;
                status("已暂停，点击重试继续");
            }
            updateSpeedUI();
            wakeControls();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        appUpdater.activityResult(requestCode, resultCode);
    }

    /**
     * destroyed is set first, so callbacks arriving during teardown return early. Then receivers
     * and listeners are unregistered, the player is stopped, the client closed, queued main-thread
     * work cleared and the workers interrupted.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        appUpdater.close();
        closeRequestChat();
        if (pipReceiverRegistered) {
            unregisterReceiver(pipReceiver);
            pipReceiverRegistered = false;
        }
        if (accessibility != null) accessibility.removeTouchExplorationStateChangeListener(explorationChanged);
        unregisterReceiver(proxyChanged);
        generation++;
        stopVideo();
        if (settingsDialog != null) settingsDialog.dismiss();
        source.close();
        main.removeCallbacksAndMessages(null);
        images.shutdownNow();
        super.onDestroy();
    }

    /**
     * Active gestures are cancelled because the geometry changes. The player is relaid in place,
     * home and detail are rebuilt, and the chat only relays.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        cancelEpisodeSwipe();
        finishSpeedTouch();
        surfaceTap.reset();
        consumeWakeTouch = false;
        super.onConfigurationChanged(configuration);
        if (screen.equals("player")) {
            layoutPlayerOverlays();
            if (playerFrame != null) playerFrame.requestApplyInsets();
            applySystemBars(pipChromeHidden() || controlsHidden);
        }
        else if (screen.equals("request-chat")) {
            if (requestChat != null) requestChat.requestLayout();
        }
        else if (screen.equals("home")) showHome();
        else if (detail != null) { shell("详情", true); renderDetail(); }
        else if (root != null) root.setPadding(sidePadding(), dp(8), sidePadding(), dp(8));
    }

    /**
     * Offers the server address, the direct-network switch, a refresh, an update check and the
     * auto-update toggle. Both the completion button and refresh validate through applyServer;
     * refresh also rebuilds the client when nothing changed.
     */
    private void openSettings() {
        if (settingsDialog != null) return;
        // Stop any pending recovery or automatic resolution before the modal opens.
        if (recovery.pending() || automaticResolving) setPlaying(false);
        wakeControls();

        LinearLayout content = column();
        content.setPadding(dp(18), dp(10), dp(18), dp(8));
        TextView label = text("服务器地址", wide() ? 18 : 14);
        label.setTextColor(0xff9aa6b2);
        content.addView(label);
        ServerAddressInput address = new ServerAddressInput(this);
        address.setSingleLine(true);
        address.setText(serverOrigin);
        address.setHint("https://服务器域名");
        address.setTextColor(FG);
        address.setHintTextColor(0xff9aa6b2);
        address.setMinHeight(dp(48));
        address.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        address.setContentDescription("服务器地址");
        content.addView(address, new LinearLayout.LayoutParams(-1, -2));

        Switch direct = new Switch(this);
        direct.setText("仅看吧直连");
        direct.setTextColor(FG);
        direct.setMinHeight(dp(48));
        direct.setChecked(getPreferences(MODE_PRIVATE).getBoolean("directNetwork", false));
        direct.setContentDescription("仅看吧直连，不使用系统代理");
        content.addView(direct, new LinearLayout.LayoutParams(-1, -2));

        content.addView(button("刷新影视资料", () -> {
            if (applyServer(address, false, direct.isChecked())) { settingsDialog.dismiss(); refreshSource(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        TextView update = text("", wide() ? 18 : 14);
        update.setTextColor(0xff9aa6b2);
        content.addView(update, new LinearLayout.LayoutParams(-1, -2));
        Button check = button("检查更新", appUpdater::activate);
        content.addView(check, new LinearLayout.LayoutParams(-1, -2));

        Switch automaticUpdates = new Switch(this);
        automaticUpdates.setText("自动检查并下载更新");
        automaticUpdates.setTextColor(FG);
        automaticUpdates.setMinHeight(dp(48));
        automaticUpdates.setChecked(appUpdater.automatic());
        automaticUpdates.setOnCheckedChangeListener((switchView, enabled) ->
                appUpdater.setAutomatic(enabled));
        content.addView(automaticUpdates, new LinearLayout.LayoutParams(-1, -2));

        address.setNextControl(direct);
        address.setImeOptions(EditorInfo.IME_ACTION_DONE);
        address.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { address.finishEditing(); return true; }
            return false;
        });
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("设置")
                .setView(scrollPane(content))
                .setPositiveButton("完成", null)
                .create();
        settingsDialog = dialog;
        updateAutoHide();
        dialog.setOnDismissListener(dismissed -> {
            appUpdater.detach();
            settingsDialog = null; wakeControls();
        });
        // Replace the default positive action so an invalid address keeps the dialog open.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setMinHeight(dp(48));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (applyServer(address, true, direct.isChecked())) dialog.dismiss();
            });
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
            }
        });
        dialog.show();
        appUpdater.attach(update, check);
    }

    /**
     * Parses the address into an origin; an IOException marks the field and keeps the dialog open.
     * If neither the origin nor the route changed, only the origin is saved. Otherwise the new
     * client is built before any teardown, so a constructor failure changes nothing; then playback
     * stops, the old client closes and the directory clears. The chat identity is cleared only
     * when the origin changes.
     */
    private boolean applyServer(EditText field, boolean start, boolean directNetwork) {
        try {
            String next = ServerEndpoint.parse(field.getText().toString()).origin();
            boolean routeChanged = directNetwork != getPreferences(MODE_PRIVATE)
                    .getBoolean("directNetwork", false);
            AppNetworkRoute.apply(directNetwork);
            if (next.equals(serverOrigin) && !routeChanged) {
                getPreferences(MODE_PRIVATE).edit().putString("serverOrigin", next).apply();
                return true;
            }
            closeRequestChat();
            if (!next.equals(serverOrigin)) RequestChatView.clearIdentity(this);
            SourceClient replacement = new SourceClient(this, next);
            stopVideo();
            generation++;
            SourceClient old = source;
            source = replacement;
            old.close();
            serverOrigin = next;
            getPreferences(MODE_PRIVATE).edit().putString("serverOrigin", serverOrigin)
                    .putBoolean("directNetwork", directNetwork).apply();
            source.setDeviceToken(deviceToken());
            clearDirectory();
            if (start || screen.equals("activation")) showStart();
            return true;
        } catch (IOException error) {
            field.setError("请输入 HTTPS 服务器来源，不含路径、账号或密码");
            field.requestFocus();
            return false;
        }
    }

    /**
     * Forgets all cached browse state, so the next home page fetches from scratch.
     */
    private void clearDirectory() {
        categories = new JSONArray(); items = new JSONArray(); itemIDs.clear();
        page = 0; hasMore = false; category = ""; selectedID = ""; detail = null; sourceIndex = 0;
    }

    /**
     * Replaces the client for the same origin, dropping playback, pending requests and cached
     * data, then shows activation or home.
     */
    private void refreshSource() {
        closeRequestChat();
        try {
            SourceClient replacement = new SourceClient(this, serverOrigin);
            replacement.setDeviceToken(deviceToken());
            // Invalidate playback and pending requests that belong to the old client.
            stopVideo();
            generation++;
            SourceClient old = source;
            source = replacement;
            old.close();
            clearDirectory();
            showStart();
        } catch (IOException error) {
            status("服务器地址无效，请重新设置");
        }
    }

    /**
     * Wraps SourceClient.request: success runs only while the generation is unchanged and the
     * activity alive; exceptions from the handler and failures both go to showError, which applies
     * the same check.
     */
    private void request(String path, int requestGeneration, Success success, Runnable retry) {
        source.request(path, new SourceClient.Result() {
            @Override public void success(JSONObject data) {
                if (requestGeneration != generation || destroyed) return;
                try { success.run(data); }
                catch (Exception error) { showError(error, retry, requestGeneration); }
            }
            @Override public void failure(Exception error) {showError(error, retry, requestGeneration);}
        });
    }

    private void removeRetry() {
        View old = body == null ? null : body.findViewWithTag("retry");
        if (old != null && old.getParent() instanceof ViewGroup)
            ((ViewGroup) old.getParent()).removeView(old);
    }

    /**
     * Authorization errors revoke the device. On the player, errors become playError. Elsewhere a
     * status appears with a single retry button, any earlier one being found by its tag and
     * removed.
     */
    private void showError(Exception error, Runnable retry, int requestGeneration) {
        if (requestGeneration != generation || destroyed) return;
        if (error instanceof SourceClient.AuthorizationRequired) {
            revokeDevice();
            return;
        }
        String message = error.getMessage() == null ? "请求未完成" : error.getMessage();
        if (screen.equals("player")) { playError("无法获取播放地址：" + message); return; }
        status("影视资料加载失败：" + message);
        if (more != null && screen.equals("home")) more.setEnabled(true);
        removeRetry();
        Button retryButton = button("重试", () -> { removeRetry(); status(""); retry.run(); });
        retryButton.setTag("retry");
        (retryHost == null ? body : retryHost).addView(retryButton);
        retryButton.requestFocus();
    }

    /**
     * Form encoding, so spaces become + in query values.
     */
    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Redirects are not followed, so a 3xx fails the non-2xx check. Reading stops with an error as
     * soon as the next chunk would exceed limit bytes.
     */
    private byte[] posterBytes(String url, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("Accept", "image/*");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("poster unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (output.size() + count > limit) throw new IOException("poster too large");
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /**
     * Resolves path against the server origin, so relative paths and absolute URLs both work, and
     * accepts only http or https without user info. It checks memory, then disk on a worker, then
     * the network. The bitmap is set only if the generation is unchanged, so a poster for a page
     * already left is dropped.
     */
    private void loadPoster(ImageView image, String path) {
        if (path.isEmpty() || destroyed) return;
        int requestGeneration = generation;
        String url;
        try {
            URL parsed = new URL(new URL(serverOrigin + "/"), path);
            if (!("https".equals(parsed.getProtocol()) || "http".equals(parsed.getProtocol()))
                    || parsed.getUserInfo() != null) return;
            url = parsed.toString();
        } catch (Exception error) { return; }
        Bitmap cached = posterMemory.get(url);
        if (cached != null) { image.setImageBitmap(cached); return; }
        if (posterDisk == null) posterDisk = new PosterCache(new File(getCacheDir(), "posters"), 80L * 1024 * 1024);
        PosterCache disk = posterDisk;
        try {
            images.execute(() -> {
                try {
                    byte[] data = disk.read(url);
                    boolean fetched = data == null;
                    if (fetched) data = posterBytes(url, 8 * 1024 * 1024);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // Halve the decode size until the poster fits within 600x900.
                    int sample = 1;
                    while (bounds.outWidth / sample > 600 || bounds.outHeight / sample > 900) sample *= 2;
                    // A 2000 × 3000 poster ends with sample 4, decoding at 500 × 750.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // Only bytes that decode are kept on disk, so a bad response is fetched again.
                    if (bitmap != null) { if (fetched) disk.write(url, data); posterMemory.put(url, bitmap); }
                    main.post(() -> {
                        if (requestGeneration == generation && !destroyed && bitmap != null)
                            image.setImageBitmap(bitmap);
                    });
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Reads the whole file as UTF-8 JSON; a missing or malformed file throws.
     */
    private JSONObject readJSON(String name) throws Exception {
        try (InputStream input = openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * AtomicFile leaves the previous contents in place if writing fails.
     */
    private void writeJSON(String name, JSONObject value) throws Exception {
        AtomicFile file = new AtomicFile(new File(getFilesDir(), name));
        FileOutputStream stream = null;
        try { stream = file.startWrite(); stream.write(value.toString().getBytes("UTF-8")); file.finishWrite(stream); }
        catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
    }

    /**
     * Keeps the Android 8 PiP API calls in their own class.
     */
    private static final class PipApi26 {
        /**
         * aspect is a ratio over 10_000 and 0 leaves the default. The single action is play when
         * playback is not requested, and pause otherwise. Its data URI embeds the generation and
         * the action, so PendingIntents for different episodes and actions stay distinct, and
         * request codes 1 and 2 separate play from pause.
         */
        private static PictureInPictureParams params(MainActivity activity, boolean request, int aspect) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            if (aspect > 0) builder.setAspectRatio(new Rational(aspect, 10_000));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(request);
            boolean play = !activity.recovery.requestedPlay();
            PendingIntent action = PendingIntent.getBroadcast(activity, play ? 1 : 2,
                    new Intent(activity.pipAction).setPackage(activity.getPackageName())
                    .setData(Uri.parse("kanba-pip://control/" + activity.generation + "/" + (play ? "play" : "pause")))
                    .putExtra("generation", activity.generation).putExtra("play", play),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteAction remote = new RemoteAction(Icon.createWithResource(activity,
                    play ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
                    play ? "播放" : "暂停", play ? "播放" : "暂停", action);
            remote.setEnabled(activity.active && activity.prepared && activity.nativePlayer != null && !activity.playbackError && !activity.ended);
            builder.setActions(Collections.singletonList(remote));
            return builder.build();
        }
        /**
         * 0 when there is no prepared player, which leaves the aspect ratio unset.
         */
        private static int aspect(MainActivity activity) { return activity.nativePlayer == null || !activity.prepared ? 0 :
                PictureInPicturePlayback.aspect(activity.nativePlayer.getVideoWidth(), activity.nativePlayer.getVideoHeight()); }
        /**
         * The signature combines every input to params, so an unchanged signature skips the system
         * call. pipAutoEnter follows force only on Android 12 and later.
         */
        static void update(MainActivity activity, boolean force) {
            int aspect = aspect(activity);
            String signature = activity.generation + ":" + force + ":" + aspect + ":" + activity.recovery.requestedPlay() + ":" + activity.prepared + ":" + activity.playbackError + ":" + activity.ended + ":" + activity.active;
            if (signature.equals(activity.pipParamsKey)) return;
            activity.setPictureInPictureParams(params(activity, force, aspect)); activity.pipParamsKey = signature; activity.pipAutoEnter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && force;
        }
        /**
         * Builds params that request auto-entry and asks the system to enter PiP, returning
         * whether it accepted.
         */
        static boolean enter(MainActivity activity) { return activity.enterPictureInPictureMode(params(activity, true, aspect(activity))); }
    }
}
