/*
 * Checks a fixed update channel for a JSON manifest, then downloads the announced APK, verifies
 * it, stages it and hands it to the system installer, reporting progress in an optional status
 * label and button. check leads to download, and download leads to install: network and file work
 * runs one job at a time on a single worker thread through run. Each job returns a Runnable that
 * is applied on the UI thread unless close has been called. The busy, downloaded and available
 * fields decide which step the button or setAutomatic takes next. Results from the permission and
 * installer screens come back through activityResult, and resume finishes an install that was
 * deferred while in the background.
 */
package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Lets install proceed while no status view is attached, as long as this reports the home
     * screen as visible.
     */
    interface HomeState { boolean visible(); }

    /**
     * Cap on the APK size: 64 × 1024 × 1024 = 67,108,864 bytes, enforced chunk by chunk in
     * transfer.
     */
    private static final long MAX_APK_BYTES = 64L * 1024L * 1024L;
    /**
     * Request codes that activityResult uses to tell the permission screen from the installer.
     */
    private static final int INSTALL_PERMISSION = 301;
    private static final int INSTALL_APK = 302;
    private static final String AUTO = "automaticAppUpdates";
    /**
     * Base URL that both the manifest name and the APK filename are appended to in transfer.
     */
    private static final String CHANNEL = "https://updates.example/files/kanba/";

    private final Activity owner;
    private final SharedPreferences prefs;
    private final HomeState atHome;
    private final PackageInfo installed;
    /**
     * A single thread runs check and download one after another; close interrupts it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The manifest release when it is newer than the installed version, otherwise null.
     */
    private Release available;
    private TextView status;
    private Button action;
    /**
     * Kept so render can redraw the last status after the views are reattached.
     */
    private String message;
    private boolean busy;
    private boolean downloaded;
    private boolean foreground;
    private boolean checkedAtStartup;
    /**
     * Set when the install permission is granted while the activity is not in the foreground;
     * resume consumes it.
     */
    private boolean continueInstall;
    /**
     * Stops outcomes that were already posted to the UI thread from running after close.
     */
    private boolean closed;

    AppUpdater(Activity owner, SharedPreferences prefs, HomeState atHome) {
        this.owner = owner;
        this.prefs = prefs;
        this.atHome = atHome;
        try {
            // GET_SIGNATURES fills installed.signatures, which download compares with the
            // signatures of the downloaded archive.
            this.installed = owner.getPackageManager().getPackageInfo(owner.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        this.message = "当前版本 " + installed.versionName;
    }

    boolean automatic() { return prefs.getBoolean(AUTO, false); }

    /**
     * Enabling resumes the pending step (install if staged, download if a release is known,
     * otherwise check); disabling only stores the flag.
     */
    void setAutomatic(boolean value) {
        prefs.edit().putBoolean(AUTO, value).apply();
        if (value && !busy) {
            if (downloaded) install();
            else if (available != null) download(true);
            else check();
        }
    }

    /**
     * Redraws the kept state, then starts an automatic check only if nothing is running and no APK
     * is staged.
     */
    void attach(TextView status, Button action) {
        this.status = status;
        this.action = action;
        // A polite live region makes accessibility services announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        render();
        if (automatic() && !busy && !downloaded) check();
    }

    void detach() {
        status = null;
        action = null;
    }

    void foreground(boolean value) { foreground = value; }

    /**
     * shutdownNow interrupts the worker, which transfer notices between chunks; closed discards
     * any outcome that was already posted.
     */
    void close() {
        closed = true;
        detach();
        worker.shutdownNow();
    }

    /**
     * Same step order as setAutomatic, but a user-started download passes false, so install
     * follows it whatever the automatic setting.
     */
    void activate() {
        if (busy) return;
        if (downloaded) install();
        else if (available != null) download(false);
        else check();
    }

    /**
     * No-op while detached; attach sets status and action together, so checking one of them is
     * enough.
     */
    private void render() {
        if (status == null) return;
        status.setText(message);
        action.setEnabled(!busy);
        action.setText(downloaded ? "安装更新" : available != null ? "下载并安装" : "检查更新");
    }

    private void state(String value, boolean working) {
        this.message = value;
        this.busy = working;
        render();
    }

    /**
     * Clearing available first means a failed check leaves the button offering another check.
     */
    private void check() {
        available = null;
        state("正在检查更新…", true);
        run(() -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The manifest is limited to 4096 bytes with a 20-second call timeout.
            transfer("latest.json", body, 4096, 20);
            final Release release = new Release(new JSONObject(body.toString("UTF-8")));
            return () -> {
                // Only a strictly higher versionCode counts; an equal or lower one leaves
                // available null.
                available = release.code > installed.versionCode ? release : null;
                if (available == null) state("已是最新版本 " + installed.versionName, false);
                else if (automatic()) download(true);
                else state("发现新版本 " + release.version, false);
            };
        }, "检查更新失败，请重试");
    }

    private void download(boolean startupAutomatic) {
        // Takes a snapshot so later changes to available cannot affect this download.
        final Release release = available;
        state("正在下载 " + release.version + "…", true);
        run(() -> {
            // After a successful rename, the delete in finally targets a path that no longer
            // exists, so it only removes failed downloads.
            File temp = File.createTempFile("kanba-update-", ".apk", owner.getCacheDir());
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The digest is computed while streaming; try-with-resources closes the file
                // before the hash is compared.
                try (OutputStream out = new DigestOutputStream(new FileOutputStream(temp), digest)) {
                    transfer(release.filename, out, MAX_APK_BYTES, 180);
                }
                // The manifest hash is guaranteed lowercase by Release's pattern, which matches
                // hex's lowercase output.
                if (!MessageDigest.isEqual(release.sha256.getBytes(StandardCharsets.US_ASCII),
                        hex(digest.digest()).getBytes(StandardCharsets.US_ASCII))) {
                    throw new IOException("APK checksum mismatch");
                }
                // The staged APK must be this app, at the announced version, signed like the installed one.
                PackageInfo archive = owner.getPackageManager().getPackageArchiveInfo(
                        temp.getPath(), PackageManager.GET_SIGNATURES);
                if (archive == null || !owner.getPackageName().equals(archive.packageName)
                        || archive.versionCode != release.code
                        || !release.version.equals(archive.versionName)
                        || installed.signatures == null
                        || !Arrays.equals(installed.signatures, archive.signatures)) {
                    throw new IOException("APK identity mismatch");
                }
                // Moves the verified file to the provider's fixed path; if the rename fails, the
                // job ends with the error message.
                if (!temp.renameTo(AppUpdateProvider.apk(owner))) throw new IOException("Cannot stage APK");
            } finally {
                temp.delete();
            }
            return () -> {
                downloaded = true;
                state("已下载 " + release.version + "，请确认安装", false);
                // An automatic download installs only if the setting is still on when it finishes;
                // a user-started one always continues.
                if (!startupAutomatic || automatic()) install();
            };
        }, "下载或校验失败，请重试");
    }

    private void install() {
        // Parsed as !foreground || (status == null && !atHome.visible()); returning quietly keeps
        // downloaded true, so a later activate can retry.
        if (!foreground || status == null && !atHome.visible()) return;
        // If the staged file has been removed, clearing downloaded makes the button offer a fresh
        // download of the still-known release.
        if (!AppUpdateProvider.apk(owner).isFile()) {
            downloaded = false;
            state("下载文件已清理，请重新下载", false);
            return;
        }
        try {
            // On Android 8+ the app needs the unknown-sources permission; busy stays true until
            // activityResult reports back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !owner.getPackageManager().canRequestPackageInstalls()) {
                state("请允许看吧安装应用，返回后继续", true);
                owner.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + owner.getPackageName())), INSTALL_PERMISSION);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(AppUpdateProvider.uri(owner), AppUpdateProvider.MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the installer to return a result code, which activityResult turns into a final
            // status.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            state("请在系统界面确认安装", true);
            owner.startActivityForResult(intent, INSTALL_APK);
        } catch (RuntimeException error) {
            // For example, no activity can handle the intent; busy is cleared so the user can
            // retry.
            state("无法打开系统安装界面，请检查设备的安装设置", false);
        }
    }

    void activityResult(int request, int result) {
        if (request == INSTALL_PERMISSION) {
            state("已下载更新，可继续安装", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && owner.getPackageManager().canRequestPackageInstalls()) {
                // While in the background, the install is deferred to resume through
                // continueInstall.
                if (foreground) install();
                else continueInstall = true;
            } else state("尚未允许看吧安装应用", false);
        } else if (request == INSTALL_APK) {
            // Any code other than RESULT_OK, including a cancel, leaves downloaded set, so the
            // button offers the install again.
            state(result == Activity.RESULT_OK ? "安装完成" : "安装未完成，可重试", false);
        }
    }

    void resume() {
        foreground(true);
        // The automatic check on resume happens once per instance, and not while another
        // operation is in flight.
        if (!checkedAtStartup) {
            checkedAtStartup = true;
            // Skipped while busy, because check would clear available in the middle of an
            // operation.
            if (automatic() && !busy) check();
        }
        if (continueInstall) {
            continueInstall = false;
            install();
        }
    }

    /**
     * Each call builds its own client with the given call timeout; the transport is closed on
     * every exit path.
     */
    private void transfer(String filename, OutputStream output, long limit, int timeoutSeconds)
            throws IOException {
        NoCookieTransport transport = new NoCookieTransport(owner, new OkHttpClient.Builder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS));
        try {
            HttpURLConnection connection = transport.open(new URL(CHANNEL + filename));
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 fails the operation.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update HTTP error");
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before writing, so output never exceeds it; the
                    // interrupt comes from close.
                    if (Thread.currentThread().isInterrupted() || total > limit) {
                        throw new IOException("Update interrupted or oversized");
                    }
                    output.write(buffer, 0, read);
                }
                // An empty body is rejected instead of being parsed or staged.
                if (total == 0) throw new IOException("Empty update response");
            }
        } finally {
            transport.close();
        }
    }

    private void run(Operation operation, String error) {
        worker.execute(() -> {
            Runnable result;
            try {
                result = operation.execute();
            } catch (Exception exception) {
                // Any exception, including a manifest parse error or a verification mismatch,
                // becomes the caller's fixed message with busy cleared.
                result = () -> state(error, false);
            }
            final Runnable outcome = result;
            owner.runOnUiThread(() -> { if (!closed) outcome.run(); });
        });
    }

    /**
     * Lowercase hex with two characters per byte: 0xAB gives 171, 171 >>> 4 = 10 → 'a', and 171 &
     * 15 = 11 → 'b'.
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 15];
        }
        return new String(out);
    }

    private static final class Release {
        final int code;
        final String version;
        final String filename;
        final String sha256;

        Release(JSONObject json) throws Exception {
            long value = json.getLong("versionCode");
            version = json.getString("versionName");
            filename = json.getString("filename");
            sha256 = json.getString("sha256");
            // For example, versionName 1.2.3 with filename kanba-1.2.3-45-6.apk passes; the range
            // check makes the int cast below lossless.
            if (value <= 0 || value > Integer.MAX_VALUE
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !filename.startsWith("kanba-" + version + "-")
                    || !filename.matches("kanba-[0-9]+\\.[0-9]+\\.[0-9]+-[0-9]+-[0-9]+\\.apk")
                    || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid update manifest");
            }
            code = (int) value;
        }
    }

    private interface Operation { Runnable execute() throws Exception; }
}
