package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PACKAGE = "cool.ldd.kankanya.nativeapp";
    private static final Signature OURS = new Signature("0a0b0c0d");
    private static final Signature OTHER = new Signature("01020304");
    private static final Path APK = Path.of("stubs/updates/kanba-1.1.0-2-1.apk");
    private volatile boolean installing = true;

    @After public void stop() { installing = false; }

    private static ShadowPackageManager device() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** The installed app, at versionCode 1 and signed with OURS. */
    private static void installed(int versionCode) {
        PackageInfo self = device().getInternalMutablePackageInfo(PACKAGE);
        self.signatures = new Signature[] {OURS};
        self.versionCode = versionCode;
    }

    /**
     * The package installer's reading of any archive staged in the cache: this package at 1.1.0,
     * code 2, signed as given. It is told as soon as the download's file appears.
     */
    private void archivesRead(File cache, Signature signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionCode = 2;
        archive.versionName = "1.1.0";
        archive.signatures = new Signature[] {signature};
        Thread reader = new Thread(() -> {
            while (installing) {
                File[] files = cache.listFiles((dir, name) -> name.startsWith("kanba-update-"));
                if (files != null) for (File file : files) device().setPackageArchiveInfo(file.getPath(), archive);
                Thread.onSpinWait();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Test public void checkDownloadVerifyStageAndInstallThroughTheProvider() throws Exception {
        installed(1);
        MainActivity activity = App.activated().get();
        View dialog = Screen.dialog(activity, "看吧");
        Screen.click(dialog, "检查更新");
        Screen.waitFor(() -> Screen.shows(dialog, "发现新版本 1.1.0"));

        archivesRead(activity.getCacheDir(), OTHER);
        Screen.click(dialog, "下载并安装");
        Screen.waitFor(() -> Screen.shows(dialog, "下载或校验失败，请重试"));
        installing = false;
        assertFalse(AppUpdateProvider.apk(activity).exists());
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".apk")).length);

        installing = true;
        archivesRead(activity.getCacheDir(), OURS);
        Screen.click(dialog, "下载并安装");
        Screen.waitFor(() -> Screen.shows(dialog, "请允许看吧安装应用，返回后继续"));
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(AppUpdateProvider.apk(activity).toPath()));
        ShadowActivity shadow = shadowOf(activity);
        Intent permission = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        device().setCanRequestPackageInstalls(true);
        shadow.receiveResult(permission, Activity.RESULT_OK, null);
        Screen.waitFor(() -> true);

        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri staged = Uri.parse("content://cool.ldd.kankanya.nativeapp.update/kanba-update.apk");
        assertEquals(staged, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(staged, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "other"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("kanba-update.apk", cursor.getString(0));
            assertEquals(Files.size(APK), cursor.getLong(1));
            assertTrue(cursor.isNull(2));
        }
        assertNull(resolver.query(Uri.parse("content://cool.ldd.kankanya.nativeapp.update/other.apk"), null, null, null, null));
        try (InputStream in = resolver.openInputStream(staged)) {
            assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
        }
        try {
            resolver.openOutputStream(staged);
            fail("opened for writing");
        } catch (FileNotFoundException expected) {}
        try {
            resolver.insert(staged, new ContentValues());
            fail("inserted");
        } catch (UnsupportedOperationException expected) {}

        shadow.receiveResult(install, Activity.RESULT_OK, null);
        Screen.waitFor(() -> Screen.shows(dialog, "安装完成"));
    }

    @Test public void upToDateAndAutomaticDownloadAtStart() throws Exception {
        installed(2);
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        View dialog = Screen.dialog(activity, "看吧");
        Screen.click(dialog, "检查更新");
        Screen.waitFor(() -> Screen.shows(dialog, "已是最新版本 1.0.0"));

        installed(1);
        Screen.withText(dialog, "自动检查并下载更新").performClick();
        controller.pause().stop().destroy();
        archivesRead(activity.getCacheDir(), OURS);
        MainActivity again = App.start().get();
        Screen.waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(again).getNextStartedActivityForResult().intent.getAction());
        assertTrue(AppUpdateProvider.apk(again).isFile());
    }

    @Test public void releaseManifestRules() throws Exception {
        Constructor<?> release = Class.forName(AppUpdater.class.getName() + "$Release").getDeclaredConstructor(JSONObject.class);
        release.setAccessible(true);
        String sha = "ab".repeat(32);
        JSONObject good = new JSONObject().put("versionCode", 2).put("versionName", "1.1.0")
                .put("filename", "kanba-1.1.0-2-1.apk").put("sha256", sha);
        release.newInstance(good);
        for (Object[] change : new Object[][] {{"versionCode", 0}, {"versionCode", 2147483648L},
                {"versionName", "1.1"}, {"filename", "kanba-1.2.0-2-1.apk"}, {"filename", "../kanba-1.1.0-2-1.apk"},
                {"filename", "kanba-1.1.0-2-1.apk.exe"}, {"sha256", sha.toUpperCase()}, {"sha256", sha.substring(2)}}) {
            try {
                release.newInstance(new JSONObject(good.toString()).put((String) change[0], change[1]));
                fail("accepted " + change[0] + "=" + change[1]);
            } catch (java.lang.reflect.InvocationTargetException expected) {}
        }
    }
}
