/*
 * Catalog tests on an activated app cover paging, retry after a failed load, the on-disk poster
 * cache, detail pages with sources and episodes, and what a refused device token clears. Native
 * graphics mode makes decoded posters real bitmaps whose pixels can be read. Network failure comes
 * from swapping the JVM-wide proxy selector, which every test restores afterwards.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {
    /** A system proxy that nothing answers at: every request through it fails. */
    static final ProxySelector DEAD_PROXY = new ProxySelector() {
        @Override public List<Proxy> select(URI uri) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }
        @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
    };
    /**
     * Captured when each test instance is created, before any test changes it, and put back by
     * restoreProxy.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @After public void restoreProxy() { ProxySelector.setDefault(system); }

    private static int count(MainActivity activity, String text) {
        // Counts exact matches among the on-screen texts, so a title that paging adds twice shows
        // as 2.
        return (int) Screen.texts(Screen.root(activity)).stream().filter(text::equals).count();
    }

    @Test public void browsesCategoriesPagesAndRetriesAfterAnError() throws Exception {
        MainActivity activity = App.activated().get();
        Screen.waitFor(() -> Screen.shows(activity, "加载更多"));
        assertFalse(Screen.shows(activity, "落叶归途"));
        Screen.click(activity, "加载更多");
        // The second page is appended: first-page titles stay exactly once, and the button
        // disappears when no page is left.
        Screen.waitFor(() -> Screen.shows(activity, "落叶归途"));
        assertEquals(1, count(activity, "长河落日"));
        assertEquals(1, count(activity, "月台重逢"));
        assertFalse(Screen.shows(activity, "加载更多"));

        // With every request routed to the dead proxy, switching to 剧集 fails and shows the error
        // prefix.
        ProxySelector.setDefault(DEAD_PROXY);
        Screen.click(activity, "剧集");
        Screen.waitFor(() -> Screen.shows(activity, "影视资料加载失败："));
        // The working selector comes back before 重试 is clicked, so the retry loads the 剧集 list,
        // which replaces the film titles.
        ProxySelector.setDefault(system);
        Screen.click(activity, "重试");
        Screen.waitFor(() -> Screen.shows(activity, "城南少年"));
        assertFalse(Screen.shows(activity, "长河落日"));
    }

    @Test public void postersAreKeptOnDiskAndReadBackOnTheNextStart() throws Exception {
        MainActivity activity = App.activated().get();
        Screen.waitFor(() -> poster(activity, "长河落日") != null);
        String url = StubServer.ORIGIN + "/kankan/posters/green.png";
        // The disk entry lives under cacheDir/posters, with a name that PosterCache.key derives
        // from the poster URL.
        File cached = new File(new File(activity.getCacheDir(), "posters"), PosterCache.key(url));
        assertTrue(cached.isFile());
        // A disk entry that differs from the server's poster shows that the next start reads the
        // disk and does not fetch it again.
        Files.copy(new File("stubs/posters/red.png").toPath(), cached.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MainActivity again = App.start().get();
        Screen.waitFor(() -> poster(again, "长河落日") != null);
        // The new activity shows the red file's pixel read from disk. The first activity keeps the
        // green bitmap it decoded before the file was replaced.
        assertEquals(0xFFC82828, poster(again, "长河落日").getPixel(1, 1));
        assertEquals(0xFF28A046, poster(activity, "长河落日").getPixel(1, 1));
    }

    /**
     * Returns null until the view holds a bitmap drawable, so the waits above poll until decoding
     * finishes.
     */
    private static Bitmap poster(MainActivity activity, String title) {
        ImageView image = Screen.described(activity, title + " 海报");
        return image == null || !(image.getDrawable() instanceof BitmapDrawable) ? null
                : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test public void detailShowsSourcesEpisodesAndNoSources() throws Exception {
        MainActivity activity = App.activated().get();
        Screen.click(activity, "剧集");
        Screen.waitFor(() -> Screen.shows(activity, "城南少年"));
        Screen.described(activity, "城南少年 第一季").performClick();
        Screen.waitFor(() -> Screen.shows(activity, "六个少年在城南度过的一个夏天。"));
        // The bullet marks the chosen source; 线路二 has only three episodes, so switching to it
        // drops 第4集.
        assertTrue(Screen.shows(activity, "• 线路一"));
        assertTrue(Screen.shows(activity, "第6集"));
        Screen.click(activity, "线路二");
        assertTrue(Screen.shows(activity, "• 线路二"));
        assertTrue(Screen.shows(activity, "第3集"));
        assertFalse(Screen.shows(activity, "第4集"));

        activity.onBackPressed();
        Screen.waitFor(() -> Screen.described(activity, "未上线的剧 即将上线") != null);
        Screen.described(activity, "未上线的剧 即将上线").performClick();
        // A title marked 即将上线 has no sources, and its detail page says so.
        Screen.waitFor(() -> Screen.shows(activity, "暂无片源"));
    }

    @Test public void refusedTokenDropsItAndChatStateAndShowsActivation() throws Exception {
        MainActivity activity = App.activated().get();
        // Chat state is seeded so the test can show that the refusal wipes it too.
        activity.getSharedPreferences("request-chat", Context.MODE_PRIVATE).edit()
                .putString("state", "{}").commit();
        // Replacing the stored token with one the server refuses makes the next start fall back to
        // activation.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("deviceToken:" + StubServer.ORIGIN, "revoked-token").commit();
        MainActivity again = App.start().get();
        Screen.waitFor(() -> Screen.shows(again, "授权已失效，请重新输入授权码"));
        assertNull(again.getPreferences(Context.MODE_PRIVATE).getString("deviceToken:" + StubServer.ORIGIN, null));
        assertTrue(again.getSharedPreferences("request-chat", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
