package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

/** HTTPS origin selected by the app for its complete kankanya web/API host. */
public final class ServerEndpoint {
    /**
     * Built through the private constructor, so this value does not pass through parse.
     */
    public static final ServerEndpoint STANDARD = new ServerEndpoint("https://media-host.example");

    private final String origin;

    private ServerEndpoint(String origin) {
        this.origin = origin;
    }

    /** Accepts a host-only or HTTPS origin; the kankanya application context is fixed. */
    public static ServerEndpoint parse(String input) throws IOException {
        try {
            // Null is thrown into the same catch as every other failure, so callers only ever see
            // the IOException below.
            if (input == null) throw new IllegalArgumentException();
            String value = input.trim();
            if (value.isEmpty() || value.indexOf('\\') >= 0) {
                throw new IllegalArgumentException();
            }
            // After trimming, any inner whitespace or control character is rejected before URI
            // parsing.
            for (int index = 0; index < value.length(); index++) {
                if (Character.isWhitespace(value.charAt(index))
                        || Character.isISOControl(value.charAt(index))) {
                    throw new IllegalArgumentException();
                }
            }
            if (!value.contains("://")) value = "https://" + value;
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())) {
                throw new IllegalArgumentException();
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            if (uri.getRawAuthority().endsWith(":") || port == 0 || port > 65535 || port < -1) {
                throw new IllegalArgumentException();
            }
            return new ServerEndpoint("https://" + host
                    + (port == -1 || port == 443 ? "" : ":" + port));
        } catch (Exception e) {
            throw new IOException("请输入有效的 HTTPS 服务器地址");
        }
    }

    public String origin() {
        return origin;
    }

    /** Builds a metadata endpoint on the selected origin or rejects it before network I/O. */
    URL metadataURL(String apiPath) throws IOException {
        try {
            // The path must pass RequestProtocol.path or match the fixed list of categories,
            // titles, resolve and activate, with an optional query.
            if (apiPath == null || apiPath.length() > 8192 || (!RequestProtocol.path(apiPath)
                    && !apiPath.matches("/(categories|titles(?:/[A-Za-z0-9_%.-]+)?|resolve|activate)(?:\\?[^\\r\\n#]*)?"))) {
                throw new IllegalArgumentException();
            }
            // getPath decodes percent escapes, so the checks below see decoded text:
            // "/titles/a%2Fb" becomes "/titles/a/b" and fails the single-segment title rule.
            String path = new URI(apiPath).getPath();
            // Other "/requests/" paths must split into exactly five parts, as "/requests/a/b/c"
            // does.
            if (!safePath(path) || (path.startsWith("/titles/") && path.substring(8).indexOf('/') >= 0)
                    || (apiPath.startsWith("/requests/") && !path.equals("/requests/conversations")
                        && path.split("/", -1).length != 5)) {
                throw new IllegalArgumentException();
            }
            // This scans the raw text, query included, rejecting spaces, control characters and
            // non-ASCII.
            for (int index = 0; index < apiPath.length(); index++) {
                char character = apiPath.charAt(index);
                if (character <= ' ' || character >= 0x7F) throw new IllegalArgumentException();
            }
            // Re-checks after concatenation that host, port and the /kankan/api/ prefix are
            // unchanged.
            URL url = new URI(origin + "/kankan/api" + apiPath).toURL();
            if (!owns(url) || !url.getPath().startsWith("/kankan/api/")) {
                throw new IllegalArgumentException();
            }
            return url;
        } catch (Exception e) {
            throw new IOException("服务器请求无效");
        }
    }

    /** Validates that an episode URL belongs to the selected origin under /kankan/. */
    boolean ownsEpisodeURL(String value) {
        // Failures return false instead of throwing; requiring the path to equal its normalized
        // form rejects "." segments such as "/kankan/./x".
        try {
            URI uri = new URI(value);
            URL url = uri.toURL();
            String path = uri.getPath();
            return owns(url) && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && path.startsWith("/kankan/") && path.equals(uri.normalize().getPath())
                    && safePath(path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Callers pass decoded paths, so a '%' here means the raw text held an encoded percent sign.
     */
    private static boolean safePath(String path) {
        if (path.contains("..") || path.indexOf('%') >= 0 || path.indexOf('\\') >= 0) return false;
        for (int index = 0; index < path.length(); index++) {
            if (Character.isISOControl(path.charAt(index))) return false;
        }
        return true;
    }

    private boolean owns(URL url) throws Exception {
        URI selected = new URI(origin);
        return "https".equals(url.getProtocol())
                && selected.getHost().equalsIgnoreCase(url.getHost())
                && effectivePort(selected.getPort()) == effectivePort(url.getPort())
                && url.getUserInfo() == null;
    }

    private static int effectivePort(int value) {
        return value == -1 ? 443 : value;
    }
}
