/*
 * Drives the activation screen end to end against StubServer. The first start shows the code
 * field, a fresh code reaches the catalog and stores a device token for each server origin, and
 * malformed, unknown and reused codes each show their own refusal.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test public void startShowsActivationWithCodeField() throws Exception {
        MainActivity activity = App.start().get();
        assertTrue(Screen.shows(activity, "请输入授权码"));
        assertNotNull(Screen.tagged(activity, "activation-code"));
        assertTrue(Screen.shows(activity, "服务器设置"));
    }

    @Test public void codeFromStubDataReachesHomeWithCatalogAndPosters() throws Exception {
        MainActivity activity = App.start().get();
        App.enterCode(activity, StubServer.nextCode());
        Screen.waitFor(() -> Screen.shows(activity, "长河落日"));
        assertTrue(Screen.shows(activity, "剧集"));
        Screen.waitFor(() -> {
            ImageView poster = Screen.described(activity, "长河落日 海报");
            return poster != null && poster.getDrawable() != null;
        });
        // The token is kept in the activity's private preferences under a key that includes the
        // server origin.
        assertTrue(activity.getPreferences(0).contains("deviceToken:" + StubServer.ORIGIN));
    }

    @Test public void codeIsFormattedAndRefusalsAreShown() throws Exception {
        MainActivity activity = App.start().get();
        EditText field = Screen.tagged(activity, "activation-code");
        field.setText("ab12cd34ef56x");
        // Input is uppercased, grouped in fours and cut to 12 characters, so the trailing "x" is
        // dropped.
        assertEquals("AB12-CD34-EF56", field.getText().toString());

        App.enterCode(activity, "AB12-CD34-EF5");
        assertTrue(Screen.shows(activity, "请输入完整的 12 位授权码"));
        // An 11-character code is refused before any request is sent, so no access log file exists
        // yet.
        assertFalse(new File(activity.getFilesDir(), "server-access.jsonl").exists());

        App.enterCode(activity, "ZZZZ-ZZZZ-ZZZZ");
        Screen.waitFor(() -> Screen.shows(activity, "授权码无效，请核对后重新输入"));
        // A well-formed unknown code does reach the server, and the log records the 404 it
        // returns.
        assertTrue(Files.readString(new File(activity.getFilesDir(), "server-access.jsonl").toPath())
                .contains("\"status\":404"));

        String used = StubServer.nextCode();
        // A separate activated start spends the code, so entering it again here hits the
        // already-used refusal and leaves the activation screen in place.
        App.activated(used);
        App.enterCode(activity, used);
        Screen.waitFor(() -> Screen.shows(activity, "这个授权码已经使用过了，请联系发码人获取新的授权码"));
        assertTrue(Screen.shows(activity, "请输入授权码"));
    }
}
