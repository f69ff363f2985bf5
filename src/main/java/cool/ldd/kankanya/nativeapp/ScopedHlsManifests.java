package cool.ldd.kankanya.nativeapp;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Fetches and validates an HLS playlist pair, then serves it on loopback only.
final class ScopedHlsManifests implements AutoCloseable {
    /**
     * Byte cap for each upstream body, taken from the parser so a fetched body is never larger
     * than ScopedHlsPlaylist.lines accepts.
     */
    private static final int LIMIT = ScopedHlsPlaylist.MAX_BYTES;
    /**
     * Bound on line's loop: at most 2047 content bytes plus CRLF are accepted per request or
     * header line.
     */
    private static final int MAX_LINE = 2048;
    /**
     * The header loop reads up to this many lines, so at most 23 headers fit before the blank
     * line; a 24th non-empty line rejects the request.
     */
    private static final int MAX_HEADERS = 24;
    /**
     * Total time in milliseconds a client has to send the request line and every header; it is one
     * deadline per connection, not per read.
     */
    private static final long HEADER_MS = 1500L;
    /**
     * A single daemon thread runs every close cleanup, so cancelling calls and closing sockets
     * never blocks the caller and never keeps the process alive.
     */
    private static final Executor CLEANUP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hls-close");
        t.setDaemon(true);
        return t;
    });

    /**
     * Per-instance path segment; serve answers 404 to any request line that lacks it, so knowing
     * the port alone is not enough to fetch a playlist.
     */
    private final String prefix = "/" + token() + "/";
    /**
     * Set once in prepare under the lock; close reads it to stop the accept loop.
     */
    private ServerSocket listener;
    /**
     * Connection serve is currently reading, kept so close can close it and unblock a pending
     * read.
     */
    private Socket local;
    /**
     * Upstream call in flight during fetch, cancelled by close.
     */
    private Call pending;
    /**
     * Once true, prepare and fetch refuse new work and serve drops the next accepted connection
     * and returns.
     */
    private boolean closed;

    /**
     * 24 random bytes encode to 32 unpadded URL-safe Base64 characters with no '/' or '+', so the
     * token drops into a path unchanged.
     */
    private static String token() {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Blocking network work, so it must run off the main thread. Returns the loopback URI for the
     * player; throws if the policy, the source, either fetch or either playlist is rejected, or if
     * close ran first.
     */
    Uri prepare(Context context, String source) throws Exception {
        NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
        if (!policy.isCleartextTrafficPermitted("127.0.0.1")
                || policy.isCleartextTrafficPermitted()
                || policy.isCleartextTrafficPermitted("127.0.0.2")
                || policy.isCleartextTrafficPermitted(ScopedHlsPlaylist.MANIFEST_HOST)) throw new IOException("Unexpected cleartext policy");
        Log.i("KanbaHls", "policy loopback=allowed otherLoopback=denied remote=denied");
        // The source must pass endpoint as an HTTPS .m3u8 URI on MANIFEST_HOST before a client is
        // even built.
        URI master = ScopedHlsPlaylist.endpoint(new URI(source), ScopedHlsPlaylist.MANIFEST_HOST, ".m3u8");
        X509ExtendedTrustManager trust = trust(context);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trust}, null);
        // Cookies, redirects, retries and pooled connections are all off, so each fetch is exactly
        // one request to an already checked URI, and a 3xx reply fails fetch's status check.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(ssl.getSocketFactory(), trust)
                .cookieJar(CookieJar.NO_COOKIES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .callTimeout(18, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 1L, TimeUnit.SECONDS))
                .build();
        // The variant URI comes from the parsed master, where endpoint already restricted it to
        // MANIFEST_HOST, so the second fetch has the same constraints as the first.
        ScopedHlsPlaylist.Master parsed = ScopedHlsPlaylist.master(master, fetch(client, master, "master"));
        byte[] media = ScopedHlsPlaylist.media(parsed.variant, fetch(client, parsed.variant, "variant"));
        // The served master points at the local prefixed media path, not at the upstream variant.
        byte[] masterBytes = parsed.render(prefix + "media.m3u8");
        synchronized (this) {
            // Checked under the lock close uses, so a close that happened during either fetch
            // prevents the listener from ever being opened.
            if (closed) throw new IOException("Closed HLS session");
            listener = new ServerSocket(0, 4, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            String authority = "127.0.0.1:" + listener.getLocalPort();
            // Local copy so the thread keeps this socket rather than reading the field later.
            ServerSocket server = listener;
            Thread thread = new Thread(() -> serve(server, authority, masterBytes, media), "hls-loopback");
            thread.setDaemon(true);
            thread.start();
            return Uri.parse("http://" + authority + prefix + "master.m3u8");
        }
    }

    /**
     * Runs one GET and buffers the body in memory, registering the call in pending first so close
     * can cancel it mid-transfer.
     */
    private byte[] fetch(OkHttpClient client, URI uri, String role) throws IOException {
        // An explicit identity encoding asks for an uncompressed body, so the size checks apply to
        // the playlist bytes themselves.
        Call current = client.newCall(new Request.Builder().url(uri.toASCIIString())
                .header("Accept-Encoding", "identity").build());
        synchronized (this) {
            if (closed) throw new IOException("Closed HLS session");
            pending = current;
        }
        try (Response response = current.execute()) {
            ResponseBody body = response.body();
            Log.i("KanbaHls", "upstream role=" + role + " status=" + response.code());
            // contentLength is -1 when the length is unknown, which passes this check; the read
            // loop below enforces the cap in that case.
            if (response.code() != 200 || body == null || body.contentLength() > LIMIT) {
                throw new IOException("Unexpected HLS upstream response");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = body.byteStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1;) {
                // Checked before writing, so the buffer never exceeds LIMIT: with 520000 bytes
                // held, an 8192-byte chunk gives 528192 > 524288 and throws.
                if (out.size() + n > LIMIT) throw new IOException("HLS size limit");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            synchronized (this) {
                // Clears the slot only if it still holds this call.
                if (pending == current) pending = null;
            }
        }
    }

    /**
     * Accept loop that handles one connection at a time and one request per connection, closing it
     * after the reply. A malformed, oversized or slow request is dropped with no reply; a
     * well-formed one gets 200 with a playlist or 404.
     */
    private void serve(ServerSocket server, String authority, byte[] master, byte[] media) {
        serving:
        while (!server.isClosed()) {
            Socket client = null;
            try {
                client = server.accept();
                synchronized (this) {
                    // The finally block still closes this connection before returning.
                    if (closed) return;
                    // Published so close can close this socket and unblock a read.
                    local = client;
                }
                // One deadline covers the request line and all headers together.
                long deadline = SystemClock.elapsedRealtime() + HEADER_MS;
                InputStream in = new BufferedInputStream(client.getInputStream());
                String requestLine = line(in, client, deadline);
                String host = null;
                boolean forwarded = false;
                // Drain bounded headers even when the route is rejected.
                for (int n = 0; n != MAX_HEADERS; n++) {
                    String header = line(in, client, deadline);
                    if (header.isEmpty()) {
                        String route = null;
                        byte[] response = null;
                        // Host must equal the listener's own authority exactly and no proxy header
                        // may appear; Host: localhost:41234, for example, gets 404.
                        if (authority.equals(host) && !forwarded) {
                            // Matched byte for byte, so an absolute-form target, a query string or
                            // HTTP/1.0 all fall through to 404.
                            if (requestLine.equals("GET " + prefix + "master.m3u8 HTTP/1.1")) {
                                route = "master";
                                response = master;
                            }
                            if (requestLine.equals("GET " + prefix + "media.m3u8 HTTP/1.1")) {
                                route = "variant";
                                response = media;
                            }
                        }
                        OutputStream out = client.getOutputStream();
                        if (response == null) {
                            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        } else {
                            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\n"
                                    + "Cache-Control: no-store\r\nContent-Length: " + response.length
                                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            out.write(response);
                            out.flush();
                            Log.i("KanbaHls", "loopback served=" + route
                                    + " peerLoopback=" + client.getInetAddress().isLoopbackAddress()
                                    + " originForm=true forwarded=false");
                        }
                        // Moves to the next accept; the finally block closes this connection
                        // first.
                        continue serving;
                    }
                    int index = header.indexOf(':');
                    // index < 1 rejects both a missing colon (-1) and an empty header name (0).
                    if (index < 1) throw new IOException("Invalid header");
                    String name = header.substring(0, index);
                    if (name.equalsIgnoreCase("Host")) {
                        // A second Host header aborts the connection rather than choosing one of
                        // them.
                        if (host != null) throw new IOException("Duplicate Host");
                        host = header.substring(index + 1).trim();
                    }
                    // Any Via, Forwarded or Proxy-* header marks the request as forwarded, which
                    // forces 404 even for a valid path.
                    if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("Forwarded")
                            || name.regionMatches(true, 0, "Proxy-", 0, 6)) {
                        forwarded = true;
                    }
                }
                // Reached only after MAX_HEADERS non-empty lines without the blank line that ends
                // the headers.
                throw new IOException("Header count");
            } catch (IOException ignored) {
            } finally {
                if (client != null) try {
                    client.close();
                } catch (IOException ignored) {
                }
                synchronized (this) {
                    local = null;
                }
            }
            try {
                // close shuts the listener, which makes accept throw; that exception is swallowed
                // above and this check ends the loop.
                if (server.isClosed()) return;
            } catch (Throwable t) {
                synchronized (this) {
                    local = null;
                }
                throw t;
            }
        }
    }

    /**
     * Reads one CRLF-terminated line of printable ASCII or tabs. A bare LF, a CR not followed by
     * LF, a control or non-ASCII byte, end of stream or a 2048th byte without CRLF all throw.
     */
    private static String line(InputStream in, Socket socket, long deadline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < MAX_LINE; n++) {
            int value = readBefore(in, socket, deadline);
            if (value < 0) break;
            if (value == '\r') {
                if (readBefore(in, socket, deadline) == '\n') {
                    return new String(out.toByteArray(), StandardCharsets.US_ASCII);
                }
                break;
            }
            if (value != '\t' && (value < 32 || value > 126)) break;
            out.write(value);
        }
        throw new IOException("Invalid request line");
    }

    /**
     * Sets the socket timeout to what is left of the shared deadline before each byte, so a client
     * trickling one byte at a time still hits the total limit.
     */
    private static int readBefore(InputStream in, Socket socket, long deadline) throws IOException {
        long remaining = deadline - SystemClock.elapsedRealtime();
        // Must throw here, since a timeout of 0 passed to setSoTimeout would mean waiting forever.
        if (remaining <= 0L) throw new SocketTimeoutException("Header deadline");
        socket.setSoTimeout((int) remaining);
        return in.read();
    }

    /**
     * Idempotent. Marks the session closed under the lock, then hands cancelling the pending call
     * and closing both sockets to the CLEANUP thread and returns without waiting, so prepare or
     * serve may still be finishing.
     */
    @Override public void close() {
        final Call current;
        final ServerSocket server;
        final Socket local;
        synchronized (this) {
            if (closed) return;
            closed = true;
            // Snapshot under the lock so the cleanup task works on the objects that were live at
            // close time.
            current = pending;
            server = listener;
            local = this.local;
        }
        // Cleanup runs off the caller's thread.
        CLEANUP.execute(() -> {
            if (current != null) {
                current.cancel();
            }
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }
            if (local != null) {
                try {
                    local.close();
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * Wraps the platform default trust manager with one extra certificate read from a raw
     * resource. The resource must be under 2048 bytes and hash to the pinned SHA-256 value, or a
     * CertificateException is thrown.
     */
    private static X509ExtendedTrustManager trust(Context context) throws Exception {
        // The bundled cross certificate is used only if its SHA-256 digest matches.
        byte[] encoded;
        try (InputStream in = context.getResources().openRawResource(
                context.getResources().getIdentifier("certum_cross", "raw", context.getPackageName()))) {
            byte[] buffer = new byte[2048];
            int size = 0;
            // Reads until end of stream or a full buffer; a full buffer means the file is 2048
            // bytes or more and is rejected rather than truncated.
            for (int n; size < buffer.length && (n = in.read(buffer, size, buffer.length - size)) != -1; size += n) {
            }
            if (size == buffer.length) throw new CertificateException("Unexpected cross certificate length");
            encoded = Arrays.copyOf(buffer, size);
        }
        StringBuilder pin = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(encoded)) {
            // Each digest byte becomes two lowercase hex digits, high nibble first, matching the
            // form of the pinned string.
            pin.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        if (!"fb13890c7ab14ff7b94b2714503e31123bfdd340fc4d979743166e0469b47a88".contentEquals(pin)) {
            throw new CertificateException("Unexpected cross certificate");
        }
        X509Certificate extra = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            // The first extended manager the factory returns becomes the delegate.
            if (manager instanceof X509ExtendedTrustManager) return new Bridge((X509ExtendedTrustManager) manager, extra);
        }
        throw new CertificateException("Platform extended trust manager unavailable");
    }

    /**
     * Delegates every check to the platform manager, except that a rejected server chain checked
     * with a socket or engine is retried once with the extra certificate appended.
     */
    private static final class Bridge extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager platform;
        private final X509Certificate extra;
        Bridge(X509ExtendedTrustManager platform, X509Certificate extra) {
            this.platform = platform;
            this.extra = extra;
        }
        private X509Certificate[] append(X509Certificate[] chain) {
            // Copies the chain one slot longer and puts the extra certificate last, so [leaf,
            // intermediate] becomes [leaf, intermediate, extra].
            X509Certificate[] result = Arrays.copyOf(chain, chain.length + 1);
            result[chain.length] = extra;
            return result;
        }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException {
            try {
                platform.checkServerTrusted(chain, type, socket);
            } catch (CertificateException e) {
                // The extra certificate must be inside its own validity dates before the retry; if
                // it is not, or the retry fails too, that exception propagates.
                extra.checkValidity();
                platform.checkServerTrusted(append(chain), type, socket);
            }
        }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException {
            try {
                platform.checkServerTrusted(chain, type, engine);
            } catch (CertificateException e) {
                extra.checkValidity();
                platform.checkServerTrusted(append(chain), type, engine);
            }
        }
        /**
         * The two-argument form has no fallback and uses the platform result alone.
         */
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
            platform.checkServerTrusted(chain, type);
        }
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
            platform.checkClientTrusted(chain, type);
        }
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException {
            platform.checkClientTrusted(chain, type, socket);
        }
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException {
            platform.checkClientTrusted(chain, type, engine);
        }
        @Override public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
