/*
 * Checks that ServerEndpoint.parse accepts only a bare HTTPS origin and normalizes it. It also
 * checks that the parsed endpoint keeps metadata URLs and episode URLs on its own origin under
 * /kankan. Each test first asserts the accepted inputs with their expected normalized forms. It
 * then loops over rejected inputs, expecting an IOException from parse and metadataURL and false
 * from ownsEpisodeURL.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ServerEndpointTest {
    @Test public void parseAcceptsHttpsOriginsOnly() throws Exception {
        // Surrounding spaces are trimmed and the host is lower-cased. Default port 443 and a
        // trailing slash are dropped. A missing scheme becomes https, while a non-default port
        // such as 8443 is kept.
        assertEquals("https://media.example", ServerEndpoint.parse(" Media.Example ").origin());
        assertEquals("https://media.example", ServerEndpoint.parse("https://media.example:443/").origin());
        assertEquals("https://media.example:8443", ServerEndpoint.parse("media.example:8443").origin());
        // The rejected inputs are null, empty, other schemes, a user part, any path, query or
        // fragment, an empty port, ports 0 and 65536 (outside 1–65535), a space and a backslash.
        for (String input : new String[] {null, "", "http://media.example", "ftp://media.example",
                "https://user@media.example", "https://media.example/kankan", "https://media.example?x=1",
                "https://media.example#x", "media.example:", "media.example:0", "media.example:65536",
                "media .example", "media.example\\x"}) {
            try {
                ServerEndpoint.parse(input);
                fail("accepted " + input);
            } catch (IOException expected) {
                // Every rejection must carry the same user-facing message, so an IOException with
                // any other text also fails the test.
                assertEquals("请输入有效的 HTTPS 服务器地址", expected.getMessage());
            }
        }
    }

    @Test public void metadataURLStaysUnderTheApiOfTheSelectedOrigin() throws Exception {
        ServerEndpoint server = ServerEndpoint.parse("media.example:8443");
        // The relative path is placed under /kankan/api on the chosen origin, with port 8443 and
        // the query kept exactly.
        assertEquals("https://media.example:8443/kankan/api/titles?category=movie&page=2",
                server.metadataURL("/titles?category=movie&page=2").toString());
        // These two calls have no assertion, so the test passes only if they are accepted without
        // throwing.
        server.metadataURL("/titles/m01");
        server.metadataURL("/resolve?episodeID=m01-1");
        // Rejected paths: null, unknown roots, extra segments, a dot segment, an encoded slash, a
        // raw space or non-ASCII character in the query, and a double slash that would read as
        // another host.
        for (String path : new String[] {null, "/other", "/titles/a/b", "/titles/..", "/titles/a%2Fb",
                "/categories?x=a b", "/categories?x=\u00e9", "//evil.example/categories"}) {
            try {
                server.metadataURL(path);
                fail("accepted " + path);
            } catch (IOException expected) {}
        }
    }

    @Test public void episodeURLsMustLieUnderKankanOnTheSameOrigin() throws Exception {
        ServerEndpoint server = ServerEndpoint.parse("media.example");
        assertTrue(server.ownsEpisodeURL("https://media.example/kankan/play/1"));
        assertTrue(server.ownsEpisodeURL("https://media.example:443/kankan/play/1"));
        // Each of these must return false rather than throw: plain http, another host or port, a
        // path outside /kankan, a dot segment leaving it, a user part, a fragment, a percent
        // escape and an unparsable string.
        for (String url : new String[] {"http://media.example/kankan/play/1", "https://other.example/kankan/play/1",
                "https://media.example:8443/kankan/play/1", "https://media.example/play/1",
                "https://media.example/kankan/../play/1", "https://u@media.example/kankan/play/1",
                "https://media.example/kankan/play/1#x", "https://media.example/kankan/a%25b", "not a url"}) {
            assertFalse(url, server.ownsEpisodeURL(url));
        }
    }
}
