package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;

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
        String code = StubServer.nextCode();
        App.enterCode(activity, code);
        Screen.waitFor(() -> Screen.shows(activity, "长河落日"));
        assertTrue(Screen.shows(activity, "剧集"));
        Screen.waitFor(() -> {
            ImageView poster = Screen.described(activity, "长河落日 海报");
            return poster != null && poster.getDrawable() != null;
        });
    }
}
