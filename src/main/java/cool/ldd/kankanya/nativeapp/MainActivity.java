package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String DEFAULT_ORIGIN = "https://media.example";
    private static final int BG = 0xFF101419;
    private static final int CARD = 0xFF202832;
    private static final int FG = 0xFFEEF2F6;
    private static final int ACCENT = 0xFFFF9500;
    private static final int PLAYER_TITLE_GAP = 12;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * The poster cache budget is an eighth of the heap, capped at 48 MiB. A 256 MiB heap gives 32
     * MiB, and a 512 MiB heap gives 64 MiB, which is capped to 48 MiB.
     */
    private final android.util.LruCache<String, Bitmap> posterMemory =
            new android.util.LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8L, 48L * 1024 * 1024)) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Entries are weighed in bytes so that the limit above is a byte budget, not
                    // an entry count.
                    return value.getByteCount();
                }
            };
    private final PlayerAutoHide autoHide = new PlayerAutoHide();
    private final PlayerSurfaceTap surfaceTap = new PlayerSurfaceTap();
    private final PlayerOrientation playerOrientation = new PlayerOrientation();
    private boolean handoffAnimate;
    private int handoffTop;
    private int returnTop;
    private int handoffScrollY = -1;
    private int returnScrollY = -1;
    private int detailViewportTop = -1;
    private EpisodeSwipeGesture episodeSwipe;
    private boolean episodePointerDown;
    private boolean pendingEpisodeReveal;
    private float phoneVideoAspect = 9f / 16f;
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
    private int generation;
    private boolean dragging;
    private boolean prepared;
    private boolean ended;
    private boolean buffering;
    private boolean active;
    private boolean foreground;
    private boolean automaticResolving;
    private boolean playbackError;
    private boolean destroyed;
    private AlertDialog episodesDialog;
    private int detailReveal;
    private int detailBlurStep = -1;
    private ScrollView detailScroll;
    private Runnable pendingNativeRetry;
    private int sourceIndex;
    private int tickCount;
    private int resumePosition;
    private PosterCache posterDisk;
    private ImageView detailBackdrop, playerBackdrop;
    private AppUpdater appUpdater;
    private boolean pipReceiverRegistered;
    private boolean pipAutoEnter;
    private RequestChatView requestChat;
    private int requestChatInputMode;
    private int phoneVideoTop;
    private int phoneVideoHeight;
    private int insetLeft, insetTop, insetRight, insetBottom;
    private ScrollView phoneEpisodePane;
    private AlertDialog settingsDialog;
    private ScopedHlsManifests scopedHls;

    private String serverOrigin = DEFAULT_ORIGIN;
    private String screen = "home";
    private String category = "";
    private String selectedID = "";
    private JSONArray categories = new JSONArray();
    private JSONArray items = new JSONArray();
    private JSONObject last = new JSONObject();
    private String playingSource = "";
    private final java.util.Set<String> itemIDs = new java.util.HashSet<>();
    private NativeMediaSource nativeMediaSource;
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final NextEpisodePlayback nextEpisode = new NextEpisodePlayback();
    private final PlaybackSkips skips = new PlaybackSkips(SystemClock::uptimeMillis, new PlaybackSkips.Host() {
        @Override public void seekForSkip(int position) {
            if (!prepared || video == null) return;
            // The target is clamped to [0, duration]. If the duration is negative, the result is
            // 0.
            int bounded = Math.max(0, Math.min(video.getDuration(), position));
            // The player position, resume position, recovery state and saved position are updated
            // together so they agree after a skip.
            video.seekTo(bounded); resumePosition = bounded;
            recovery.seekTo(bounded);
            savePositionAt(bounded);
        }
        @Override public void finishEpisode() {
            // The second argument is true only for a prepared, error-free episode that has not
            // already ended.
            completeEpisode(generation, prepared && !playbackError && !ended);
            if (ended && video != null && video.isPlaying()) video.pause();
        }
        @Override public void reopen(String episodeID, int position) {
            JSONArray episodes = playingEpisodes(); if (episodes == null) return;
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.optJSONObject(i);
                if (episode != null && episodeID.equals(episode.optString("id"))) {
                    finishSpeedTouch(); savePosition();
                    // The speed choice and lock are read before the reopen and restored after it.
                    // The user's rate then survives whatever startEpisode does.
                    float chosen = speed.selected(); boolean manual = speed.locked();
                    startEpisode(playingSource, episode, position, true);
                    speed.restoreSelection(chosen, manual); updateSpeedUI(); return;
                }
            }
        }
        @Override public void persist(String episode, java.util.List<SkipSegments.Segment> segments) {
            storeMarks(episode, segments);
        }
        @Override public void changed() { renderSkips(); }
    });
    private final Runnable skipTick = new Runnable() { public void run() {
        if (destroyed || !active) return;
        if (screen.equals("player") && video != null && prepared && !ended && !playbackError
                && !dragging && recovery.requestedPlay() && skips.active()) {
            // Player queries can throw when the player has left a valid state between the checks
            // and the call. That sample is skipped.
            try { skips.sample(video.getCurrentPosition(), video.getDuration(), appliedRate, 250); }
            catch (IllegalStateException ignored) {}
        }
        // This reschedules every 250 ms, the same interval passed to sample. It stops only once
        // destroyed or inactive.
        main.postDelayed(this, 250);
    }};
    private final PictureInPicturePlayback pip = new PictureInPicturePlayback();
    /**
     * The random suffix gives each activity instance its own action. Only PiP intents built for
     * this instance match.
     */
    private final String pipAction = "cool.ldd.kankanya.nativeapp.PIP." + UUID.randomUUID();
    private String pipParamsKey = "";
    private final android.content.BroadcastReceiver pipReceiver = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context context, Intent intent) {
            if (intent == null || !pipAction.equals(intent.getAction())) return;
            // Stale or off-screen actions are rejected by generation and state. Accepted ones
            // still need a prepared player with no error that has not ended.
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
    private final Runnable beginSpeedHold = () -> {
        // The hold starts only if the finger is still down and speed.activate accepts the current
        // time.
        if (!active || !screen.equals("player") || !speedTouch || !speed.activate(SystemClock.uptimeMillis())) return;
        speedTouchConsumed = true;
        // A synthetic cancel makes views that already took this press drop it once the hold
        // starts. It is sent through super so that it skips this activity's own touch dispatch.
        MotionEvent cancel = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.dispatchTouchEvent(cancel); cancel.recycle();
        // The controls are refreshed only if they are visible, so a hold does not wake hidden
        // controls.
        applySpeed(); if (!controlsHidden) wakeControls();
    };
    private final android.content.BroadcastReceiver proxyChanged = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context context, Intent intent) {
            // The saved network route is re-applied on the main looper after a proxy change,
            // unless the activity is destroyed.
            main.post(() -> { if (!destroyed) AppNetworkRoute.apply(getPreferences(MODE_PRIVATE)
                    .getBoolean("directNetwork", false)); });
        }
    };
    private android.view.accessibility.AccessibilityManager accessibility;
    private final android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
            explorationChanged = enabled -> {
        if (destroyed) return;
        // When touch exploration turns on, any speed hold ends and the controls are shown. When it
        // turns off, auto-hide is re-evaluated.
        if (enabled) { finishSpeedTouch(); wakeControls(); } else updateAutoHide();
    };
    private final Runnable hideControls = () -> {
        long now = SystemClock.uptimeMillis(); autoHide.update(now, canAutoHide());
        if (autoHide.shouldHide(now)) hidePlayerControls(); else updateAutoHide();
    };
    private final Runnable tick = new Runnable() { public void run() {
        if (destroyed || !active) return;
        if (video != null && prepared) {
            try {
                int p = video.getCurrentPosition(), d = video.getDuration();
                clock.setText(time(p) + " / " + time(d));
                // resumePosition takes the recovery's position rather than the raw player
                // position.
                recovery.observePosition(p); resumePosition = recovery.positionMs();
                // The seek bar runs from 0 to 1000. The product is taken in long because p * 1000
                // overflows int after about 35 minutes. For example, p=90000 and d=1800000 give
                // 50.
                if (!dragging && d > 0) seek.setProgress((int) ((long) p * 1000 / d));
                // Every fifth one-second tick, about five seconds, the position is saved and media
                // stats are logged.
                if (++tickCount % 5 == 0) {
                    savePosition(); RangeMediaReader.Stats stats = nativeMediaSource == null ? null
                            : nativeMediaSource.snapshotStats();
                    if (stats != null) Log.i("KanbaMedia", "stats requests=" + stats.requests
                            + " retryAttempts=" + stats.retryAttempts
                            + " retrySuccesses=" + stats.retrySuccesses);
                }
                if (speed.holding() && nativePlayer != null) {
                    Log.i("KanbaPlayer", "rate=" + nativePlayer.getPlaybackParams().getSpeed()
                            + " playing=" + nativePlayer.isPlaying() + " positionMs=" + p);
                }
            } catch (IllegalStateException ignored) {}
        }
        // This always reschedules, even without a prepared video, so auto-hide keeps being
        // checked.
        updateAutoHide(); main.postDelayed(this, 1000);
    }};

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); appUpdater = new AppUpdater(this, getPreferences(MODE_PRIVATE),
                () -> screen.equals("home")); registerPipReceiver();
        AppNetworkRoute.apply(getPreferences(MODE_PRIVATE).getBoolean("directNetwork", false));
        registerReceiver(proxyChanged, new android.content.IntentFilter(
                "android.intent.action.PROXY_CHANGE"));
        accessibility = (android.view.accessibility.AccessibilityManager)
                getSystemService(ACCESSIBILITY_SERVICE);
        if (accessibility != null) accessibility.addTouchExplorationStateChangeListener(explorationChanged);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        String saved = getPreferences(MODE_PRIVATE).getString("serverOrigin", DEFAULT_ORIGIN);
        // An unparsable saved origin falls back to the default. The default is written back so the
        // next launch does not hit the same error.
        try { serverOrigin = ServerEndpoint.parse(saved).origin(); source = new SourceClient(this, serverOrigin); }
        catch (IOException migrationError) {
            serverOrigin = DEFAULT_ORIGIN; source = new SourceClient(this);
            getPreferences(MODE_PRIVATE).edit().putString("serverOrigin", serverOrigin).apply();
        }
        source.setDeviceToken(deviceToken());
        // A missing or unreadable last-watch.json leaves last as an empty object.
        try { last = readJSON("last-watch.json"); } catch (Exception ignored) {}
        showStart();
    }

    private String deviceToken() {
        // Tokens are keyed per origin. Switching servers therefore falls back to activation until
        // that server has its own token.
        return getPreferences(MODE_PRIVATE).getString("deviceToken:" + serverOrigin, null);
    }

    private void showStart() {
        if (deviceToken() == null) showActivation(null); else showHome();
    }

    private void revokeDevice() {
        closeRequestChat(); RequestChatView.clearIdentity(this);
        getPreferences(MODE_PRIVATE).edit().remove("deviceToken:" + serverOrigin).apply();
        source.setDeviceToken(null);
        // Video is stopped only on the player screen, before the directory is cleared.
        if (screen.equals("player")) stopVideo(); clearDirectory();
        showActivation("授权已失效，请重新输入授权码");
    }

    private void showActivation(String message) {
        // Bumping generation makes callbacks from earlier screens or requests see a mismatch and
        // return.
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
        // The empty action is a placeholder. The real click handler is set once doActivate exists.
        Button submit = button("激活", () -> {}); submit.setTag("activation-submit");
        Runnable doActivate = () -> {
            String raw = code.getText().toString();
            // Separators are ignored, so at least 12 letters or digits are required before any
            // request is sent.
            if (raw.replaceAll("[^0-9A-Za-z]", "").length() < 12) { status.setText("请输入完整的 12 位授权码"); return; }
            submit.setEnabled(false); code.setEnabled(false); status.setTextColor(0xFF9AA6B2);
            status.setText("正在验证…"); int gen = generation;
            // The client and origin are captured so that a late success is dropped if the server
            // was changed meanwhile. The token is never stored under another origin.
            SourceClient client = source; String origin = serverOrigin;
            source.activate(raw, Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE,
                    new SourceClient.Result() {
                        public void success(JSONObject result) {
                            String token = result.optString("token");
                            // Success also requires the same client and origin. Failure, below,
                            // only needs the same generation.
                            if (gen != generation || destroyed || client != source || !origin.equals(serverOrigin)) return;
                            RequestChatView.clearIdentity(MainActivity.this);
                            getPreferences(MODE_PRIVATE).edit().putString("deviceToken:" + origin, token).apply();
                            source.setDeviceToken(token); showHome();
                        }
                        public void failure(Exception error) {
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
        code.addTextChangedListener(new android.text.TextWatcher() {
            boolean editing;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable editable) {
                // Replacing the text below fires afterTextChanged again. This flag stops that
                // nested call from re-formatting.
                if (editing) return;
                // Input is upper-cased, stripped to letters and digits, capped at 12 and grouped
                // by four. For example, "ab12cd34ef56x" becomes "AB12-CD34-EF56".
                String raw = editable.toString().toUpperCase(java.util.Locale.ROOT).replaceAll("[^0-9A-Z]", "");
                if (raw.length() > 12) raw = raw.substring(0, 12);
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < raw.length(); i++) {
                    if (i > 0 && i % 4 == 0) formatted.append('-');
                    formatted.append(raw.charAt(i));
                }
                String next = formatted.toString();
                // Replacing only when the text differs avoids an endless edit cycle and needless
                // cursor jumps.
                if (!next.equals(editable.toString())) {
                    editing = true; editable.replace(0, editable.length(), next); editing = false;
                }
                // The status text is a single space when empty. A real message is cleared on edit,
                // but not while a request is pending and submit is disabled.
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
     * Adding 0.5 rounds to the nearest pixel. At density 2.75, 8 dp is 22.0 + 0.5, which truncates
     * to 22.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private int widthDp() { return getResources().getConfiguration().screenWidthDp; }

    private boolean wide() {
        Configuration config = getResources().getConfiguration();
        // Any landscape orientation counts as wide, even on a narrow phone.
        return config.screenWidthDp >= 600 || config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int sidePadding() { return dp(widthDp() >= 840 ? 24 : 10); }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(FG);
        view.setTextSize(size); view.setPadding(dp(8), dp(6), dp(8), dp(6)); return view;
    }

    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(8));
        // A stroke of 0 means no border. Any other value is the border color, drawn 3 dp wide.
        if (stroke != 0) drawable.setStroke(dp(3), stroke); return drawable;
    }

}
