package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.LruCache;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    interface Success { void run(JSONObject result) throws Exception; }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * The poster cache budget is counted in bitmap bytes and capped at the smaller of one eighth
     * of the heap and 48 MiB. A 256 MiB heap gives 32 MiB, and a 512 MiB heap is held to 48 MiB.
     * The cap keeps the int cast in range.
     */
    private final LruCache<String, Bitmap> posterMemory = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 48L * 1024 * 1024)) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final PlayerSurfaceTap surfaceTap = new PlayerSurfaceTap();
    private AccessibilityManager accessibility;
    private AppUpdater appUpdater;
    private LinearLayout root, body, retryHost;
    private TextView status;
    private Button more;
    private AlertDialog settingsDialog;
    private FrameLayout playerFrame;
    private VideoView video;
    private MediaPlayer nativePlayer;
    private NativeMediaSource nativeMediaSource;
    private boolean active, destroyed, foreground, prepared, ended, buffering, controlsHidden, consumeWakeTouch, pipReceiverRegistered, automaticResolving, pipAutoEnter, playbackError;
    private int generation;
    private String serverOrigin = "https://media.example";
    private String screen = "home", category = "", selectedID = "";
    private int page, sourceIndex;
    private boolean hasMore;
    private JSONArray categories = new JSONArray(), items = new JSONArray();
    private final Set<String> itemIDs = new HashSet<>();
    private JSONObject detail;
    private SourceClient source;
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final PictureInPicturePlayback pip = new PictureInPicturePlayback();
    /**
     * The random suffix makes the broadcast action unique to this activity instance, so PiP
     * control intents built for another instance do not match it.
     */
    private final String pipAction = "cool.ldd.kankanya.nativeapp.PIP." + UUID.randomUUID();
    private String pipParamsKey = "";
    private RequestChatView requestChat;
    private PosterCache posterDisk;
    private final AccessibilityManager.TouchExplorationStateChangeListener explorationChanged =
            enabled -> {
                if (destroyed) return;
                if (enabled) { finishSpeedTouch(); wakeControls(); } else updateAutoHide();
            };

    @Override protected void onStop() {
        // PiP state is updated first, and foreground is cleared before pausing, so pauseOutsidePip
        // sees the stopped state.
        pip.stopped();
        foreground = false;
        pauseOutsidePip();
        cancelNativeRecovery();
        super.onStop();
        if (video != null) {
            savePosition();
            NativeMediaSource source = nativeMediaSource;
            // A published source survives the stop. Only its current read is interrupted, and
            // playback is marked as not requested so it does not resume on its own.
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

    @Override protected void onDestroy() {
        // destroyed is set first, so listeners and callbacks that run during teardown return
        // early.
        destroyed = true;
        appUpdater.close();
        closeRequestChat();
        if (pipReceiverRegistered) {
            unregisterReceiver(pipReceiver);
            pipReceiverRegistered = false;
        }
        AccessibilityManager old = accessibility;
        if (old != null) old.removeTouchExplorationStateChangeListener(explorationChanged);
        unregisterReceiver(proxyChanged);
        // The generation is bumped before stopVideo, so late responses and posters are discarded.
        generation++;
        stopVideo();
        AlertDialog settings = settingsDialog;
        if (settings != null) settings.dismiss();
        source.close();
        // Pending main-thread callbacks are cleared before the image threads are interrupted.
        main.removeCallbacksAndMessages(null);
        images.shutdownNow();
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        // In-progress gestures are reset because touch coordinates from the old configuration no
        // longer apply.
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
            RequestChatView view = requestChat;
            if (view != null) view.requestLayout();
        }
        else if (screen.equals("home")) showHome();
        else if (detail != null) { shell("详情", true); renderDetail(); }
        else { LinearLayout routed = root; if (routed != null) routed.setPadding(sidePadding(), dp(8), sidePadding(), dp(8)); }
    }

    private void openSettings() {
        // Only one settings dialog can be open at a time. The dismiss listener clears the field so
        // the dialog can open again.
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
        address.setTextColor(0xffeef2f6);
        address.setHintTextColor(0xff9aa6b2);
        address.setMinHeight(dp(48));
        address.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        address.setContentDescription("服务器地址");
        content.addView(address, new LinearLayout.LayoutParams(-1, -2));

        Switch direct = new Switch(this);
        direct.setText("仅看吧直连");
        direct.setTextColor(0xffeef2f6);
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
        // appUpdater is attached to these views only after the dialog is shown, and detached when
        // it is dismissed.
        Button check = button("检查更新", appUpdater::activate);
        content.addView(check, new LinearLayout.LayoutParams(-1, -2));

        Switch automaticUpdates = new Switch(this);
        automaticUpdates.setText("自动检查并下载更新");
        automaticUpdates.setTextColor(0xffeef2f6);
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

    private boolean applyServer(EditText field, boolean start, boolean directNetwork) {
        try {
            String next = ServerEndpoint.parse(field.getText().toString()).origin();
            // routeChanged compares the new choice with the stored preference, so it must be read
            // before the preference is rewritten below.
            boolean routeChanged = directNetwork != getPreferences(MODE_PRIVATE)
                    .getBoolean("directNetwork", false);
            AppNetworkRoute.apply(directNetwork);
            // If the origin and the route are unchanged, the address is only persisted, and the
            // current session and directory are kept.
            if (next.equals(serverOrigin) && !routeChanged) {
                getPreferences(MODE_PRIVATE).edit().putString("serverOrigin", next).apply();
                return true;
            }
            closeRequestChat();
            // The chat identity is tied to the origin, so only a new origin clears it, not a route
            // change.
            if (!next.equals(serverOrigin)) RequestChatView.clearIdentity(this);
            // The replacement client is built before anything is torn down. If parsing or
            // construction throws, the current client, playback and directory stay as they were.
            SourceClient replacement = new SourceClient(this, next);
            stopVideo();
            // Bumping the generation makes callbacks from the old client fail the generation
            // check.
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

    private void clearDirectory() {
        categories = new JSONArray(); items = new JSONArray(); itemIDs.clear();
        page = 0; hasMore = false; category = ""; selectedID = ""; detail = null; sourceIndex = 0;
    }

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

    private void request(String path, int due, Success success, Runnable retry) {
        source.request(path, new SourceClient.Result() {
            @Override public void success(JSONObject data) {
                // Responses are dropped once the generation has moved on or the activity is
                // destroyed. This stops a reply from an old server or screen from being rendered.
                if (due != generation || destroyed) return;
                try { success.run(data); }
                catch (Exception error) { showError(error, retry, due); }
            }
            @Override public void failure(Exception error) {showError(error, retry, due);}
        });
    }

    private void removeRetry() {
        View old = body == null ? null : body.findViewWithTag("retry");
        if (old != null && old.getParent() instanceof ViewGroup)
            ((ViewGroup) old.getParent()).removeView(old);
    }

    private void showError(Exception error, Runnable retry, int due) {
        // Errors from stale requests are ignored for the same reason stale successes are.
        if (due != generation || destroyed) return;
        // An authorization failure revokes the device and shows no retry button.
        if (error instanceof SourceClient.AuthorizationRequired) {
            revokeDevice();
            return;
        }
        String message = error.getMessage() == null ? "请求未完成" : error.getMessage();
        if (screen.equals("player")) { playError("无法获取播放地址：" + message); return; }
        status("影视资料加载失败：" + message);
        if (more != null && screen.equals("home")) more.setEnabled(true);
        // At most one retry button exists at a time. It goes into retryHost when one is set, and
        // into body otherwise.
        removeRetry();
        Button retryButton = button("重试", () -> { removeRetry(); status(""); retry.run(); });
        retryButton.setTag("retry");
        (retryHost == null ? body : retryHost).addView(retryButton);
        retryButton.requestFocus();
    }

    private static String encode(String value) {
        // UTF-8 is always available on Java, so this wrapper turns a checked exception that cannot
        // occur into an unchecked one.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    private byte[] posterBytes(String url, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response fails the 2xx check and no poster is
        // loaded.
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
                    // The size check runs before each write, so the buffer never grows past limit
                    // bytes.
                    if (output.size() + count > limit) throw new IOException("poster too large");
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    private void loadPoster(ImageView image, String path) {
        // The generation is captured here, so a poster that finishes after a screen change is
        // cached but not shown.
        if (path.isEmpty() || destroyed) return;
        int requestGeneration = generation;
        String url;
        try {
            // The path is resolved against the server origin. Absolute http or https URLs are
            // accepted as well. Other schemes and URLs with user info are skipped silently.
            URL parsed = new URL(new URL(serverOrigin + "/"), path);
            if (!("https".equals(parsed.getProtocol()) || "http".equals(parsed.getProtocol()))
                    || parsed.getUserInfo() != null) return;
            url = parsed.toString();
        } catch (Exception error) { return; }
        Bitmap cached = posterMemory.get(url);
        if (cached != null) { image.setImageBitmap(cached); return; }
        // The disk cache is created on first use and holds up to 80 MiB. Each downloaded poster is
        // limited to 8 MiB.
        if (posterDisk == null) posterDisk = new PosterCache(new File(getCacheDir(), "posters"), 80L * 1024 * 1024);
        PosterCache disk = posterDisk;
        try {
            images.execute(() -> {
                try {
                    byte[] data = disk.read(url);
                    if (data == null) { data = posterBytes(url, 8 * 1024 * 1024); disk.write(url, data); }
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // Halve the decode size until the poster fits within 600x900.
                    int sample = 1;
                    while (bounds.outWidth / sample > 600 || bounds.outHeight / sample > 900) sample *= 2;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmap != null) posterMemory.put(url, bitmap);
                    main.post(() -> {
                        if (requestGeneration == generation && !destroyed && bitmap != null)
                            image.setImageBitmap(bitmap);
                    });
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    private JSONObject readJSON(String name) throws Exception {
        try (InputStream input = openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            // The whole file is read before parsing. A missing file throws from openFileInput.
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    private void writeJSON(String name, JSONObject value) throws Exception {
        // AtomicFile writes to a side file. A failed write leaves the previous contents in place,
        // and failWrite discards the partial data before the error is rethrown.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), name));
        FileOutputStream stream = null;
        try { stream = file.startWrite(); stream.write(value.toString().getBytes("UTF-8")); file.finishWrite(stream); }
        catch (Exception error) { if (stream != null) file.failWrite(stream); throw error; }
    }

    private static final class PipApi26 {
        /**
         * PiP params types exist only on API 26 and above, so they are kept inside this nested
         * class.
         */
        private static PictureInPictureParams params(MainActivity activity, boolean request, int aspect) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // aspect is a ratio scaled by 10 000, so 17778 means about 1.78:1. A value of 0 leaves
            // the ratio unset.
            if (aspect > 0) builder.setAspectRatio(new Rational(aspect, 10_000));
            if (Build.VERSION.SDK_INT >= 31) builder.setAutoEnterEnabled(request);
            // The action offers the opposite of the requested state. A paused request shows Play,
            // and a playing request shows Pause.
            boolean play = !activity.recovery.requestedPlay();
            // Play and pause use different request codes, and the data URI includes the
            // generation, so each combination gets its own PendingIntent. FLAG_UPDATE_CURRENT
            // refreshes the extras. The generation extra lets the receiver compare the action with
            // the current playback.
            PendingIntent action = PendingIntent.getBroadcast(activity, play ? 1 : 2,
                    new Intent(activity.pipAction).setPackage(activity.getPackageName())
                    .setData(Uri.parse("kanba-pip://control/" + activity.generation + "/" + (play ? "play" : "pause")))
                    .putExtra("generation", activity.generation).putExtra("play", play),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteAction remote = new RemoteAction(Icon.createWithResource(activity,
                    play ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
                    play ? "播放" : "暂停", play ? "播放" : "暂停", action);
            // The control is enabled only for an active, prepared player with no error that has
            // not ended.
            remote.setEnabled(activity.active && activity.prepared && activity.nativePlayer != null && !activity.playbackError && !activity.ended);
            builder.setActions(Collections.singletonList(remote));
            return builder.build();
        }
        /**
         * Until a player is prepared, the aspect is 0, because the video size is not known yet.
         */
        private static int aspect(MainActivity activity) { return activity.nativePlayer == null || !activity.prepared ? 0 :
                PictureInPicturePlayback.aspect(activity.nativePlayer.getVideoWidth(), activity.nativePlayer.getVideoHeight()); }
        static void update(MainActivity activity, boolean force) {
            int aspect = aspect(activity);
            // The signature covers every input that shapes the params. When nothing has changed,
            // the system call is skipped.
            String signature = activity.generation + ":" + force + ":" + aspect + ":" + activity.recovery.requestedPlay() + ":" + activity.prepared + ":" + activity.playbackError + ":" + activity.ended + ":" + activity.active;
            if (signature.equals(activity.pipParamsKey)) return;
            // pipAutoEnter is true only on API 31 and above, and only when auto-enter was
            // requested, because auto-enter does not exist on older releases.
            activity.setPictureInPictureParams(params(activity, force, aspect)); activity.pipParamsKey = signature; activity.pipAutoEnter = Build.VERSION.SDK_INT >= 31 && force;
        }
        /**
         * Entering PiP explicitly always builds params with auto-enter requested.
         */
        static boolean enter(MainActivity activity) { return activity.enterPictureInPictureMode(params(activity, true, aspect(activity))); }
    }
}
