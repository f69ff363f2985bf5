package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private VideoView video;
    private FrameLayout videoStage;
    private FrameLayout playerFrame;
    private MediaPlayer nativePlayer;
    private NativeMediaSource nativeMediaSource;
    private TextView status;
    private FrameLayout playerChrome;
    private Button playButton;
    private Button speedButton;
    private Button speedBadge;
    private AlertDialog settingsDialog;
    private AlertDialog speedDialog;
    private AlertDialog episodesDialog;
    private JSONObject playingEpisode;
    private AppUpdater appUpdater;
    private RequestChatView requestChat;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayerAutoHide autoHide = new PlayerAutoHide();
    private final PlayerSurfaceTap surfaceTap = new PlayerSurfaceTap();
    private final PlayerOrientation playerOrientation = new PlayerOrientation();
    private boolean prepared, active, controlsHidden, buffering;
    private boolean foreground, ended, playbackError, pipAutoEnter, consumeWakeKey;
    /**
     * If the auto-hide deadline has not passed, this reschedules instead of hiding.
     */
    private final Runnable hideControls = () -> {
        long now = SystemClock.uptimeMillis();
        autoHide.update(now, canAutoHide());
        if (!autoHide.shouldHide(now)) {
            updateAutoHide();
            return;
        }
        hidePlayerControls();
    };
    private LinearLayout skipChip;
    private int wakeKey = -1;
    private String screen = "home", playingSource = "";
    private final PlaybackSpeed speed = new PlaybackSpeed();
    private final NativePlaybackRecovery recovery = new NativePlaybackRecovery();
    private final PictureInPicturePlayback pip = new PictureInPicturePlayback();
    /**
     * The random suffix makes the PiP broadcast action unique to this activity instance.
     */
    private final String pipAction = "cool.ldd.kankanya.nativeapp.PIP." + UUID.randomUUID();
    private String pipParamsKey = "";
    private boolean pipReceiverRegistered;
    private float appliedRate = 1f;
    private boolean speedTouch, speedTouchConsumed, destroyed, consumeWakeTouch;
    private AccessibilityManager accessibility;

    private void openEpisodeMenu() {
        // Only one episode dialog can be open at a time.
        if (episodesDialog != null) return;
        JSONArray episodes = playingEpisodes();
        if (episodes == null || episodes.length() == 0) return;
        int count = episodes.length();
        String[] labels = new String[count];
        int current = -1;
        for (int i = 0; i < count; i++) {
            JSONObject episode = episodes.optJSONObject(i);
            labels[i] = episode == null ? "不可用" : episode.optString("title");
            // If the playing episode is not in the list, current stays −1 and no item is checked.
            if (episode != null && playingEpisode != null && episode.optString("id").equals(playingEpisode.optString("id"))) current = i;
        }
        finishSpeedTouch();
        wakeControls();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选集").setSingleChoiceItems(labels, current, (clicked, which) -> {
            JSONObject episode = episodes.optJSONObject(which);
            clicked.dismiss();
            if (episode == null) return;
            // Remote-control mode restarts the source at position 0; otherwise the phone switches
            // episode in place.
            if (remoteSpeedControls()) startEpisode(playingSource, episode, 0);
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

    private String rateLabel(float value) {
        // Whole rates drop the decimal. For example, 2.0 gives "2×" and 1.5 gives "1.5×".
        return (value == (int)value ? Integer.toString((int)value) : Float.toString(value)) + "×";
    }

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
        // The badge shows only during a hold and never while PiP hides the chrome.
        speedBadge.setVisibility(pipChromeHidden() || !speed.holding() ? View.GONE : View.VISIBLE);
    }

    private void applySpeed() {
        if (nativePlayer != null && prepared) {
            // Starts from the last applied rate, so a failure before the player is read falls back
            // to it.
            float rejected = appliedRate;
            try {
                if (speed.shouldApply(prepared, nativePlayer.isPlaying())) {
                    rejected = nativePlayer.getPlaybackParams().getSpeed();
                    // Pitch is held at 1, so changing speed does not change pitch.
                    nativePlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed.rate()).setPitch(1f));
                    // The speed is read back from the player rather than trusting the requested
                    // value, because the player may not take the rate as given.
                    appliedRate = nativePlayer.getPlaybackParams().getSpeed();
                    Log.i("KanbaPlayer", "rate=" + appliedRate + " playing="
                            + nativePlayer.isPlaying() + " positionMs=" + nativePlayer.getCurrentPosition());
                    // A read-back more than 0.01 away from the requested rate counts as rejected,
                    // and the selection is moved to what actually applied.
                    if (Math.abs(appliedRate - speed.rate()) > .01f) { speed.rejected(appliedRate); speedUnsupported(); }
                }
            } catch (IllegalStateException | IllegalArgumentException unsupported) {
                // If even the read-back throws, the previous applied rate stays.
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

    private void startNativePlayback() {
        // applySpeed runs after start because whether to apply depends on the player already
        // playing.
        if (video != null && prepared) { video.start(); applySpeed(); }
    }

    private void openSpeedMenu() {
        // The speed menu opens only on the player screen and only once at a time.
        if (!screen.equals("player") || speedDialog != null) return;
        finishSpeedTouch();
        wakeControls();
        String[] values = {"0.5×", "1×", "1.5×", "2×", "2.5×", "3×", "3.5×", "4×"};
        // Maps the selected rate to a menu index as rate × 2 − 1, clamped to 0..7. For example,
        // 1.5 gives 3 − 1 = 2, which is "1.5×", and 0.25 gives 0 after the clamp.
        int current = Math.max(0, Math.min(values.length - 1, Math.round(speed.selected() * 2) - 1));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("播放倍速")
                .setSingleChoiceItems(values, current, (clicked, which) -> {
                    // This is the inverse of the index mapping: index 0 gives 0.5 and index 7
                    // gives 4.0, in steps of 0.5.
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
        // MENU is swallowed while the dialog is open. Media keys are forwarded to the activity's
        // own dispatch.
        dialog.setOnKeyListener((ignored, code, event) -> code == KeyEvent.KEYCODE_MENU ||
                (mediaKey(code) && dispatchKeyEvent(event)));
        // Checking and focusing the current item on show puts D-pad focus on the active rate.
        dialog.setOnShowListener(ignored -> {
            ListView list = dialog.getListView();
            list.setItemChecked(current, true);
            list.setSelection(current);
            list.requestFocus();
        });
        dialog.show();
    }

    private boolean containsScreenPoint(View candidate, float x, float y) {
        if (candidate == null || !candidate.isShown()) return false;
        Rect bounds = new Rect();
        if (!candidate.getGlobalVisibleRect(bounds)) return false;
        // getGlobalVisibleRect is relative to the root view. Adding the root's screen offset makes
        // the bounds comparable with getRawX/getRawY.
        int[] screen = new int[2];
        candidate.getRootView().getLocationOnScreen(screen);
        bounds.offset(screen[0], screen[1]);
        return bounds.contains((int)x, (int)y);
    }

    private boolean interactivePoint(View candidate, float x, float y) {
        if (candidate == null || !candidate.isShown() || !containsScreenPoint(candidate, x, y)) return false;
        // A point is interactive if it hits a seek bar, any clickable or long-clickable view, or
        // such a view nested at any depth.
        if (candidate instanceof SeekBar || candidate.isClickable() || candidate.isLongClickable()) return true;
        if (candidate instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)candidate;
            for (int index = 0; index < group.getChildCount(); index++)
                if (interactivePoint(group.getChildAt(index), x, y)) return true;
        }
        return false;
    }

    private void finishSpeedTouch() {
        main.removeCallbacks(beginSpeedHold);
        boolean hadHold = speed.holding();
        speed.end();
        speedTouch = false; speedTouchConsumed = false;
        // When no hold was active, only the labels refresh and the player rate is not reapplied.
        if (hadHold) { applySpeed(); if (!controlsHidden) wakeControls(); }
        else updateSpeedUI();
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // While PiP hides the player chrome, no touch reaches the activity's views.
        if (pipChromeHidden()) return false;
        if (!screen.equals("player") || settingsDialog != null || speedDialog != null || episodesDialog != null)
            return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        float x = event.getRawX(), y = event.getRawY();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches outside the video, or on the skip chip, drop all player gesture state and go
            // to normal dispatch.
            if (!containsScreenPoint(videoStage, x, y) || containsScreenPoint(skipChip, x, y)) {
                finishSpeedTouch();
                surfaceTap.reset();
                consumeWakeTouch = false;
                return super.dispatchTouchEvent(event);
            }
            finishSpeedTouch();
            // A touch that starts while controls are hidden is used only to wake them and is kept
            // from the views underneath.
            consumeWakeTouch = controlsHidden;
            boolean exploring = accessibility != null && accessibility.isTouchExplorationEnabled();
            int pointerType = event.getToolType(0);
            boolean videoTouch = containsScreenPoint(videoStage, x, y)
                    && !interactivePoint(playerChrome, x, y);
            boolean tapCandidate = videoTouch && !exploring;
            surfaceTap.down(tapCandidate, x, y, event.getEventTime(),
                    ViewConfiguration.get(this).getScaledTouchSlop());
            // A speed hold is only for a finger or an unknown tool, and never while touch
            // exploration is on.
            speedTouch = !exploring &&
                    (pointerType == MotionEvent.TOOL_TYPE_FINGER ||
                    pointerType == MotionEvent.TOOL_TYPE_UNKNOWN) && videoTouch;
            if (speedTouch) {
                int[] location = new int[2];
                playerFrame.getLocationOnScreen(location);
                speed.down(SystemClock.uptimeMillis(), x - location[0], y - location[1],
                        playerFrame.getWidth(), playerFrame.getHeight(), getResources().getDisplayMetrics().density,
                        ViewConfiguration.get(this).getScaledTouchSlop());
                // The hold starts after 400 ms unless the move handler cancels it once the touch
                // is no longer a candidate.
                main.postDelayed(beginSpeedHold, 400);
            }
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
                // Speed is reapplied only when the hold rate actually changed.
                if (speed.rate() != rate) applySpeed();
                else updateSpeedUI();
                if (!controlsHidden) wakeControls();
            }
        }
        // A second pointer cancels the tap and the hold. If the player already owned the gesture,
        // it keeps consuming the rest of it.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            surfaceTap.cancelTap();
            boolean keepActiveGesture = speedTouchConsumed || consumeWakeTouch || surfaceTap.ownsSequence();
            finishSpeedTouch();
            speedTouchConsumed = keepActiveGesture;
        }
        if (action == MotionEvent.ACTION_MOVE) surfaceTap.move(x, y);
        // Computed before UP or CANCEL clears the flags, so the final event of an owned gesture is
        // still consumed.
        boolean playerOwnedTouch = consumeWakeTouch || speedTouchConsumed || surfaceTap.ownsSequence();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A tap that started with controls hidden wakes them. A tap on visible controls hides
            // them at once. Taps that were consumed by a speed hold do neither.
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
        // Returning true for a speed touch keeps later MOVE events coming even if no child view
        // takes the DOWN.
        return super.dispatchTouchEvent(event) || speedTouch;
    }

    private void registerPipReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            IntentFilter filter = new IntentFilter(pipAction);
            filter.addDataScheme("kanba-pip");
            // From Android 13 the receiver is registered as not exported. Earlier, only senders
            // holding the given permission reach it, and delivery runs on the main handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(pipReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(pipReceiver, filter,
                    "android.permission.MANAGE_MEDIA_PROJECTION", main);
            pipReceiverRegistered = true;
        } catch (RuntimeException ignored) {
            pipReceiverRegistered = false;
        }
    }

    private boolean systemPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    private boolean pipChromeHidden() {
        return pip.visible() || systemPip() || (!foreground && pip.transitioning());
    }

    private void hidePipChrome() {
        if (playerChrome != null) playerChrome.setVisibility(View.GONE);
        if (speedBadge != null) speedBadge.setVisibility(View.GONE);
        applySystemBars(true);
    }

    private boolean pipAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return false;
        try {
            AppOpsManager ops = (AppOpsManager)getSystemService(APP_OPS_SERVICE);
            if (ops == null) return false;
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(), getPackageName());
            // MODE_DEFAULT counts as allowed, the same as MODE_ALLOWED.
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean pipEligible() {
        boolean supported = pipReceiverRegistered && pipAvailable();
        boolean playing = false;
        // isPlaying can throw in a bad player state; that is treated as not playing.
        try { playing = video != null && video.isPlaying(); } catch (IllegalStateException ignored) {}
        return PictureInPicturePlayback.canEnter(Build.VERSION.SDK_INT, supported, supported,
                active && !destroyed && !isFinishing() && screen.equals("player"),
                prepared && nativePlayer != null,
                recovery.requestedPlay() && playing, buffering, playbackError, ended,
                settingsDialog != null || speedDialog != null || episodesDialog != null);
    }

    private void updatePictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pipReceiverRegistered ||
                destroyed || !pipAvailable()) return;
        try { PipApi26.update(this, pipEligible()); }
        catch (RuntimeException ignored) { pipParamsKey = ""; }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        cancelEpisodeSwipe();
        finishSpeedTouch();
        boolean eligible = pipEligible();
        pip.leaving(eligible);
        if (!eligible) return;
        updatePictureInPicture();
        // From Android 12 on, only the params update above runs here. Below it, PiP is entered
        // explicitly and pip records whether the entry succeeded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try { pip.leaving(PipApi26.enter(this)); }
            catch (RuntimeException ignored) { pip.leaving(false); }
        }
    }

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

    @Override protected void onResume() {
        super.onResume();
        AppNetworkRoute.apply(getPreferences(0).getBoolean("directNetwork", false));
        foreground = true;
        appUpdater.resume();
        if (requestChat != null) requestChat.resume();
        pip.resumed();
        // Resuming while already in system PiP marks PiP mode on again.
        if (systemPip()) pip.modeChanged(true);
        active = true;
        if (video != null) playerOrientation.begin(getRequestedOrientation(), !remoteSpeedControls());
        // The view is resumed only for a published source that is not yet prepared.
        if (video != null && nativeMediaSource != null && nativeMediaSource.isPublished() && !prepared) video.resume();
        // Removing before posting keeps repeated resumes from queueing a tick twice.
        main.removeCallbacks(tick); main.post(tick);
        main.removeCallbacks(skipTick); main.post(skipTick);
        wakeControls();
    }
    @Override protected void onPause() {
        if (requestChat != null) requestChat.pause();
        cancelEpisodeSwipe();
        foreground = false;
        appUpdater.foreground(false);
        finishSpeedTouch();
        if (speedDialog != null) speedDialog.dismiss();
        if (pipAutoEnter && pipEligible()) pip.leaving(true);
        // While PiP keeps playing, only the position is saved and the chrome hidden; the normal
        // pause path is skipped.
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
            // Clearing the play request stops recovery from restarting playback. interruptRead is
            // then called on the source.
            if (nativeMediaSource.isPublished()) recovery.requestPlay(false);
            nativeMediaSource.interruptRead();
        }
        if (video != null && prepared) { video.pause(); playButton.setText("播放"); }
        updateSpeedUI();
        wakeControls();
    }
}
