/*
 * Robolectric UI tests for the settings dialog: the server address field and the direct-network
 * switch. They drive MainActivity through the App and Screen helpers. They detect requests by
 * counting lines in server-access.jsonl in the app's files directory, and read results from the
 * activity's preferences. ProxySelector is JVM-wide, so every test ends by turning the app's route
 * off and restoring the selector captured when the test instance was created.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Captured when the test instance is created, before any test installs another selector, so
     * restoreProxy can put the original back.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @After public void restoreProxy() {
        // The app's route is switched off before the captured selector is set, so the final
        // default is the original one.
        AppNetworkRoute.apply(false);
        ProxySelector.setDefault(system);
    }

    /**
     * Counts the log lines that mention categories. A read failure is wrapped in an unchecked
     * AssertionError so callers, including the waitFor lambda, need no throws clause.
     */
    private static long categoryRequests(MainActivity activity) {
        try {
            return Files.readAllLines(new File(activity.getFilesDir(), "server-access.jsonl").toPath()).stream()
                .filter(line -> line.contains("categories")).count();
        } catch (java.io.IOException error) {
            throw new AssertionError(error);
        }
    }

    @Test public void addressIsValidatedAndANewOriginNeedsItsOwnActivation() throws Exception {
        MainActivity activity = App.activated().get();
        View dialog = Screen.dialog(activity, "看吧");
        // The baseline makes the wait below require exactly one new categories request caused by
        // this refresh.
        long before = categoryRequests(activity);
        Screen.click(dialog, "刷新影视资料");
        Screen.waitFor(() -> categoryRequests(activity) == before + 1 && Screen.shows(activity, "长河落日"));

        dialog = Screen.dialog(activity, "看吧");
        EditText address = Screen.describedIn(dialog, "服务器地址");
        assertEquals(StubServer.ORIGIN, address.getText().toString());
        // An http address must be refused. The field shows an error and the dialog stays open, so
        // nothing is saved.
        address.setText("http://media.example");
        Screen.click(dialog, "完成");
        assertEquals("请输入 HTTPS 服务器来源，不含路径、账号或密码", address.getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A host and port without a scheme is accepted and saved as https. This origin has no
        // device token yet, so the app asks for an activation code.
        address.setText("media.example:8443");
        Screen.click(dialog, "完成");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Screen.waitFor(() -> Screen.shows(activity, "请输入授权码"));
        assertEquals("https://media.example:8443", activity.getPreferences(0).getString("serverOrigin", ""));

        // The dialog is now expected under a different title and must show the newly saved origin.
        View again = Screen.dialog(activity, "服务器设置");
        assertEquals("https://media.example:8443", Screen.<EditText>describedIn(again, "服务器地址").getText().toString());
        Screen.click(again, "完成");
        App.enterCode(activity, StubServer.nextCode());
        Screen.waitFor(() -> Screen.shows(activity, "长河落日"));
        // The token key includes the origin, so each server keeps its own activation and the first
        // origin's token does not carry over.
        assertTrue(activity.getPreferences(0).contains("deviceToken:https://media.example:8443"));
    }

    @Test public void directRouteBypassesTheSystemProxyAndIsReapplied() throws Exception {
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        // The refresh below is expected to succeed with this selector installed. That success
        // shows the switch takes effect at once.
        ProxySelector.setDefault(CatalogTest.DEAD_PROXY);
        View dialog = Screen.dialog(activity, "看吧");
        Switch direct = Screen.describedIn(dialog, "仅看吧直连，不使用系统代理");
        direct.setChecked(true);
        Screen.click(dialog, "刷新影视资料");
        Screen.waitFor(() -> Screen.shows(activity, "长河落日"));
        assertTrue(activity.getPreferences(0).getBoolean("directNetwork", false));
        URI server = URI.create(StubServer.ORIGIN);
        // With the route on, the installed default selector answers NO_PROXY for the server's URI.
        assertSame(Proxy.NO_PROXY, ProxySelector.getDefault().select(server).get(0));

        // The system proxy changes: the saved route is applied again on the broadcast and on resume.
        ProxySelector.setDefault(CatalogTest.DEAD_PROXY);
        // waitFor polls because the reaction to the broadcast is not checked synchronously. It
        // passes once the direct selector is back in place.
        activity.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
        Screen.waitFor(() -> ProxySelector.getDefault().select(server).get(0) == Proxy.NO_PROXY);
        ProxySelector.setDefault(CatalogTest.DEAD_PROXY);
        // Resuming alone must reapply the route, and this is asserted at once without waiting.
        controller.pause().resume();
        assertSame(Proxy.NO_PROXY, ProxySelector.getDefault().select(server).get(0));

        dialog = Screen.dialog(activity, "看吧");
        Screen.<Switch>describedIn(dialog, "仅看吧直连，不使用系统代理").setChecked(false);
        Screen.click(dialog, "完成");
        // Switching off must restore the selector that was the default before the route replaced
        // it, and must leave no https.proxyHost property behind.
        assertSame(CatalogTest.DEAD_PROXY, ProxySelector.getDefault());
        assertFalse(activity.getPreferences(0).getBoolean("directNetwork", true));
        assertNull(System.getProperty("https.proxyHost"));
    }
}
