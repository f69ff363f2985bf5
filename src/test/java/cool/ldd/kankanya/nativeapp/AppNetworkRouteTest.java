/*
 * Checks that AppNetworkRoute.apply(true) bypasses every proxy. It also checks that apply(false)
 * puts back exactly the selector and https.proxyHost value that were in place when the direct
 * route was first applied.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.junit.Test;

public class AppNetworkRouteTest {
    @Test public void directClearsProxiesAndOffRestoresTheCapturedSettings() {
        ProxySelector original = ProxySelector.getDefault();
        try {
            // Starting from off makes the next direct call capture the selector and property that
            // are set just below.
            AppNetworkRoute.apply(false);
            ProxySelector system = CatalogTest.DEAD_PROXY;
            ProxySelector.setDefault(system);
            System.setProperty("https.proxyHost", "proxy.example");
            AppNetworkRoute.apply(true);
            assertNull(System.getProperty("https.proxyHost"));
            assertSame(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("https://media.example")).get(0));
            // Applying direct again does not capture the direct selector as the system one.
            AppNetworkRoute.apply(true);
            AppNetworkRoute.apply(false);
            assertSame(system, ProxySelector.getDefault());
            assertEquals("proxy.example", System.getProperty("https.proxyHost"));
            // Off when nothing was overridden leaves whatever is set alone.
            ProxySelector.setDefault(original);
            AppNetworkRoute.apply(false);
            assertSame(original, ProxySelector.getDefault());
        } finally {
            System.clearProperty("https.proxyHost");
            ProxySelector.setDefault(original);
        }
    }
}
