/*
 * Validates HLS playlists against a narrow allowlist and produces the bytes ScopedHlsManifests
 * serves. master accepts exactly one variant and returns its resolved URI; media accepts only a
 * finite list of EXTINF and segment pairs and rewrites each segment to an absolute, checked URI.
 * endpoint is the shared gate for the source, the variant and every segment, and lines applies the
 * size and header rules both parsers start from.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

// Accepts only a restricted HLS syntax and re-emits the validated lines.
final class ScopedHlsPlaylist {
    /**
     * 512 KiB, the cap on both input and rewritten output playlists.
     */
    static final int MAX_BYTES = 512 * 1024;
    static final String MANIFEST_HOST = "v4.ppqrrs.com";
    static final String MEDIA_HOST = "v4.adfg8.vip";

    /**
     * Applies the same rules prepare uses for a source; any parse or endpoint failure yields
     * false.
     */
    static boolean matches(String source) {
        try {
            endpoint(new URI(source), MANIFEST_HOST, ".m3u8");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts only https on the given host, case-insensitive, with no port or port 443, no user
     * info, no fragment, a raw path ending in the suffix and at most 4096 characters; a query is
     * allowed. Returns the URI unchanged.
     */
    static URI endpoint(URI uri, String host, String suffix) throws IOException {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !host.equalsIgnoreCase(uri.getHost())
                || uri.getPort() != -1 && uri.getPort() != 443 || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null || uri.getRawPath() == null
                || !uri.getRawPath().endsWith(suffix) || uri.toString().length() > 4096) {
            throw new IOException("Unexpected HLS endpoint");
        }
        return uri;
    }

    /**
     * A reference that is not a valid URI, such as one with an unencoded space, fails as an
     * IOException like any other rejected line.
     */
    private static URI resolve(URI base, String reference) throws IOException {
        try {
            // Relative references resolve against the playlist's own URI, so seg1.ts in a playlist
            // at /a/b.m3u8 becomes /a/seg1.ts on the same host.
            return base.resolve(new URI(reference));
        } catch (URISyntaxException error) {
            throw new IOException("Unexpected HLS URI", error);
        }
    }

    private static String[] lines(byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) throw new IOException("HLS size limit");
        // A limit of -1 keeps trailing empty strings, so a final newline yields an empty last line
        // that both parsers skip; LF and CRLF endings are both accepted.
        String[] lines = new String(bytes, StandardCharsets.UTF_8)
                .split("\\r?\\n", -1);
        // The first line must be exactly #EXTM3U, so a leading byte-order mark or trailing space
        // fails.
        if (lines.length > 12000 || !lines[0].equals("#EXTM3U")) {
            throw new IOException("Unexpected HLS header");
        }
        return lines;
    }

    static Master master(URI uri, byte[] bytes) throws IOException {
        String[] lines = lines(bytes);
        // The master must be the header, one STREAM-INF line with BANDWIDTH and optional
        // PROGRAM-ID and RESOLUTION in that order, and a non-tag URI line; only blank lines may
        // follow.
        if (lines.length < 3 || !lines[1].matches(
                "#EXT-X-STREAM-INF:(?:PROGRAM-ID=[0-9]+,)?BANDWIDTH=[0-9]+"
                        + "(?:,RESOLUTION=[1-9][0-9]*x[1-9][0-9]*)?")
                || lines[2].startsWith("#")) {
            throw new IOException("Unexpected HLS master");
        }
        for (int n = 3; n < lines.length; n++) {
            if (!lines[n].isEmpty()) throw new IOException("Additional HLS variant");
        }
        return new Master(lines[1], endpoint(resolve(uri, lines[2]), MANIFEST_HOST, ".m3u8"));
    }

    /**
     * Rebuilds the media playlist line by line from allowlisted tags, with every segment rewritten
     * to an absolute URI on MEDIA_HOST ending in .ts.
     */
    static byte[] media(URI uri, byte[] bytes) throws IOException {
        StringBuilder output = new StringBuilder("#EXTM3U\n");
        boolean ended = false;
        int segments = 0;
        boolean pendingInfo = false;
        String[] lines = lines(bytes);
        // The header line was checked by lines() and is already in the output.
        for (int n = 1; n < lines.length; n++) {
            String line = lines[n];
            if (line.isEmpty()) continue;
            if (ended) throw new IOException("Data after HLS end");
            if (line.startsWith("#EXTINF:")) {
                // pendingInfo blocks two EXTINF lines in a row, and the title must be empty:
                // #EXTINF:10.0, passes but #EXTINF:10.0,title fails.
                if (pendingInfo || !line.matches("#EXTINF:[0-9]+(?:\\.[0-9]+)?,")) {
                    throw new IOException("Unexpected HLS duration");
                }
                pendingInfo = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                if (pendingInfo) throw new IOException("Missing HLS segment");
                ended = true;
            } else if (line.startsWith("#")) {
                if (!line.matches("#EXT-X-(?:VERSION|TARGETDURATION|MEDIA-SEQUENCE|DISCONTINUITY-SEQUENCE):[0-9]+")
                        && !line.equals("#EXT-X-PLAYLIST-TYPE:VOD")
                        && !line.equals("#EXT-X-DISCONTINUITY")
                        && !line.equals("#EXT-X-INDEPENDENT-SEGMENTS")) {
                    throw new IOException("Unsupported HLS tag");
                }
            } else {
                // A segment must follow an EXTINF, and at most 6000 segments are accepted.
                if (!pendingInfo || ++segments > 6000) throw new IOException("Unexpected HLS segment");
                line = endpoint(resolve(uri, line), MEDIA_HOST, ".ts").toASCIIString();
                pendingInfo = false;
            }
            output.append(line).append('\n');
            // Rewritten URIs can be longer than the originals, so the output is capped separately.
            if (output.length() > MAX_BYTES) throw new IOException("HLS output limit");
        }
        // Rejects a playlist with no ENDLIST or no segment, including one that stops after an
        // EXTINF.
        if (!ended || segments == 0) throw new IOException("Expected finite HLS playlist");
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    private ScopedHlsPlaylist() {
    }

    /**
     * Holds the validated STREAM-INF line and the checked variant URI.
     */
    static final class Master {
        final String attributes;
        final URI variant;
        Master(String attributes, URI variant) {
            this.attributes = attributes;
            this.variant = variant;
        }
        /**
         * Builds a three-line master with the original attributes and the given path, which
         * ScopedHlsManifests sets to its local prefixed media path.
         */
        byte[] render(String mediaPath) {
            return ("#EXTM3U\n" + attributes + "\n" + mediaPath + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
    }
}
