/*
 * Switches the JVM-wide proxy between a selector that always returns a direct connection and
 * whatever selector and proxy properties were in place before. apply captures the current state
 * before switching to direct. When direct is turned off, it puts back the captured selector and
 * the four http/https proxy properties. All state is static and apply is synchronized, so one
 * captured snapshot is shared by every caller in the process.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Switches the process-wide proxy settings between direct connections and the captured system settings. */
final class AppNetworkRoute {
    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    /**
     * Returns NO_PROXY for every URI. The null check follows the ProxySelector contract, and
     * connection failures are ignored because there is no proxy to mark bad.
     */
    private static final ProxySelector DIRECT = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            if (uri == null) throw new IllegalArgumentException("uri required");
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress socketAddress, IOException error) {
        }
    };
    /**
     * Stores null for properties that were unset, so restoring clears them instead of setting
     * them.
     */
    private static final Map<String, String> systemProperties = new LinkedHashMap<>();
    private static ProxySelector systemSelector;
    private static boolean captured;
    private static boolean directApplied;

    private AppNetworkRoute() {
    }

    static synchronized void apply(boolean direct) {
        ProxySelector current = ProxySelector.getDefault();
        // Captures on the first call. It also recaptures whenever a switch is involved and the
        // installed selector is not DIRECT, so a selector installed elsewhere becomes the one
        // restored later.
        if (!captured || (direct || directApplied) && current != DIRECT) capture(current);
        if (direct) {
            for (String key : KEYS) System.clearProperty(key);
            ProxySelector.setDefault(DIRECT);
            directApplied = true;
            return;
        }
        // Turning direct off when it was never applied changes nothing.
        if (!directApplied) return;
        for (String key : KEYS) {
            String value = systemProperties.get(key);
            if (value == null) System.clearProperty(key); else System.setProperty(key, value);
        }
        ProxySelector.setDefault(systemSelector);
        directApplied = false;
    }

    private static void capture(ProxySelector selector) {
        systemSelector = selector;
        systemProperties.clear();
        for (String key : KEYS) systemProperties.put(key, System.getProperty(key));
        captured = true;
    }
}
