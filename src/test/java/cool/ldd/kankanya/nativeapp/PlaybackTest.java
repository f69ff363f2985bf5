/*
 * Checks how an episode chip becomes a video source. The default line gives a content URI under
 * the app's own media authority; the second line gives a direct m3u8 URL; and a failed resolution
 * shows an error that the retry button recovers from. ProxySelector is process-wide, so the
 * original is captured in a field and restored in @After even if an assertion fails part way
 * through.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ProxySelector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Captured when the test instance is created, before the test swaps in the dead proxy.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @After public void restoreProxy() { ProxySelector.setDefault(system); }

    @Test public void episodeChipResolvesAndSetsTheSource() throws Exception {
        MainActivity activity = App.activated().get();
        Player.play(activity, "剧集", "城南少年 第一季", "第1集");
        // The URI is the assertion message, so a failure reports what was actually set.
        assertTrue(Player.shadow(activity).getVideoURIString(),
                Player.shadow(activity).getVideoURIString().startsWith("content://cool.ldd.kankanya.nativeapp.media/"));
        Player.prepared(activity, 600_000);
        assertTrue(Screen.shows(activity, "暂停"));

        // Back leaves the player for the title page, where the line and episode chips are chosen.
        activity.onBackPressed();
        Screen.click(activity, "线路二");
        Screen.click(activity, "第1集");
        Screen.waitFor(() -> "https://media.example/kankan/media/index.m3u8".equals(Player.shadow(activity).getVideoURIString()));

        activity.onBackPressed();
        // Every connection now fails, so resolving episode 2 must end in the error text rather
        // than a source.
        ProxySelector.setDefault(CatalogTest.DEAD_PROXY);
        Screen.click(activity, "第2集");
        Screen.waitFor(() -> Screen.shows(activity, "无法获取播放地址："));
        // Restored before pressing retry, so the second attempt can reach the server and set the
        // same m3u8 source.
        ProxySelector.setDefault(system);
        Screen.click(activity, "重试");
        Screen.waitFor(() -> "https://media.example/kankan/media/index.m3u8".equals(Player.shadow(activity).getVideoURIString()));
    }
}
