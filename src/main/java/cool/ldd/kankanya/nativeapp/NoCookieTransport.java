/*
 * Implements the connection factory with an OkHttp client that sends no cookies, follows no
 * redirects, does not retry failed connections and answers no server auth challenges. Each open
 * returns a Connection, an HttpURLConnection adapter that builds and runs one OkHttp call on first
 * use and caches its response. First use can be connect, the response code, the input stream or a
 * header. The transport keeps its live connections in a set so close can cancel them all. Call
 * cancellation, response closing and client shutdown run on one shared daemon thread. Only GET and
 * a narrow set of small JSON POSTs are allowed.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class NoCookieTransport implements SourceClient.ConnectionFactory {
    /**
     * Shared by every transport. Its single thread runs cleanup tasks in the order they are
     * submitted.
     */
    private static final ExecutorService CLEANUP = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "metadata-close");
        thread.setDaemon(true); return thread;
    });

    private final OkHttpClient client;
    private final Object lifecycle = new Object();
    private final Set<Connection> connections = new HashSet<>();
    private boolean closed;

    NoCookieTransport(Context context) { this(context, new OkHttpClient.Builder()); }

    NoCookieTransport(Context context, OkHttpClient.Builder builder) {
        OkHttp.INSTANCE.initialize(context.getApplicationContext());
        // Origin auth challenges get no answer, while proxy challenges go to the java.net
        // authenticator.
        client = builder.cookieJar(CookieJar.NO_COOKIES)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.JAVA_NET_AUTHENTICATOR)
                .build();
    }

    @Override public HttpURLConnection open(URL url) throws IOException {
        synchronized (lifecycle) {
            if (closed) throw new IOException("Transport closed");
            // Registration happens under the lock, so a concurrent close either cancels the new
            // connection or causes open to fail.
            Connection connection = new Connection(url, client, this);
            connections.add(connection); return connection;
        }
    }

    /**
     * Called from disconnect. Connections cancelled by close are cleared in bulk instead.
     */
    private void unregister(Connection connection) {
        synchronized (lifecycle) { connections.remove(connection); }
    }

    @Override public void close() {
        synchronized (lifecycle) {
            if (closed) return; closed = true;
            for (Connection connection : connections) connection.cancel();
            connections.clear();
        }
        // Client-wide cancelling, eviction and executor shutdown happen on the cleanup thread,
        // outside the lock.
        CLEANUP.execute(() -> {
            try { client.dispatcher().cancelAll(); } catch (RuntimeException ignored) { }
            try { client.connectionPool().evictAll(); } catch (RuntimeException ignored) { }
            client.dispatcher().executorService().shutdown();
        });
    }

    private static final class Connection extends HttpURLConnection {
        private final OkHttpClient client;
        private final NoCookieTransport owner;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private Call call;
        private Response response;
        private boolean cancelled;

        Connection(URL url, OkHttpClient client, NoCookieTransport owner) {
            super(url);
            this.client = client;
            this.owner = owner;
        }

        /**
         * Builds and runs the call once; later calls return the cached response. call is set under
         * the lock before executing, so a concurrent second call throws "Already connecting"
         * instead of sending twice, and cancel can reach the call.
         */
        private Response execute() throws IOException {
            Call newCall;
            synchronized (this) {
                if (cancelled) throw new IOException("Cancelled");
                if (response != null) return response;
                if (call != null) throw new IOException("Already connecting");
                Request.Builder builder = new Request.Builder().url(url);
                if ("GET".equals(method)) builder.get();
                else if ("POST".equals(method) && allowedPost()) {
                    builder.post(RequestBody.create(body.toByteArray(), MediaType.get("application/json")));
                } else throw new ProtocolException("Only GET, or a small JSON POST");
                // Each request property value becomes its own header.
                for (Map.Entry<String, List<String>> entry : getRequestProperties().entrySet()) {
                    for (String value : entry.getValue()) builder.addHeader(entry.getKey(), value);
                }
                // Per-connection timeouts come from the HttpURLConnection setters. Redirects stay
                // off for this call too.
                OkHttpClient.Builder configured = client.newBuilder()
                        .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(false).followSslRedirects(false);
                // With no default selector the call connects directly; otherwise the selector
                // chooses a proxy per request.
                ProxySelector proxyPolicy = ProxySelector.getDefault();
                if (proxyPolicy == null) configured.proxy(Proxy.NO_PROXY);
                else configured.proxy(null)
                        .proxySelector(proxyPolicy);
                // Placed first, this interceptor fails the call if cancel ran between building and
                // executing.
                configured.interceptors().add(0, chain -> {
                    synchronized (this) { if (cancelled) throw new IOException("Cancelled"); }
                    return chain.proceed(chain.request());
                });
                newCall = call = configured.build().newCall(builder.build());
                connected = true;
            }
            Response result = newCall.execute();
            boolean release;
            // If cancel ran while the call was executing, the response is not cached; it is closed
            // on the cleanup thread.
            synchronized (this) {
                release = cancelled;
                if (!release) response = result;
            }
            if (release) {
                CLEANUP.execute(result::close);
                throw new IOException("Cancelled");
            }
            return result;
        }

        /**
         * Requires https with no user info, query or fragment. The activation path needs a body of
         * 1 to 1024 bytes and no Authorization header. Other paths need a non-empty Bearer token,
         * a body of 1 to 16384 bytes, and a path that is exactly the conversations path or a
         * conversation's messages path.
         */
        private boolean allowedPost() {
            String path = url.getPath();
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                    || url.getQuery() != null || url.getRef() != null) return false;
            if ("/kankan/api/activate".equals(path)) {
                return body.size() > 0 && body.size() <= 1024
                        && getRequestProperty("Authorization") == null;
            }
            if (!path.startsWith("/kankan/api/requests/")) return false;
            String authorization = getRequestProperty("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || authorization.length() <= 7 || body.size() == 0
                    || body.size() > 16384) return false;
            if (!(path.equals("/kankan/api/requests/conversations")
                    || path.matches("/kankan/api/requests/conversations/[A-Za-z0-9_%~.-]+/messages")))
                return false;
            try {
                // The decoded path must contain no "..", percent sign, backslash or control
                // character.
                String requestedPath = url.toURI().getPath();
                if (requestedPath.contains("..") || requestedPath.indexOf('%') >= 0
                        || requestedPath.indexOf('\\') >= 0) return false;
                for (int index = 0; index < requestedPath.length(); index++) {
                    if (Character.isISOControl(requestedPath.charAt(index))) return false;
                }
                // "/kankan/api/requests/conversations/x/messages" splits into 7 parts, counting
                // the leading empty one. An id that decodes to contain '/' yields more parts and
                // is refused.
                return path.equals("/kankan/api/requests/conversations")
                        || requestedPath.split("/", -1).length == 7;
            } catch (Exception exception) {
                return false;
            }
        }

        /**
         * Body writes are refused once the call exists. Each write is checked against the space
         * left under the path's limit: with 1000 bytes already written to the activation path, a
         * 30-byte write exceeds the 24 remaining and throws.
         */
        @Override public OutputStream getOutputStream() throws IOException {
            synchronized (this) { if (call != null || cancelled) throw new ProtocolException("Body after connect"); }
            return new OutputStream() {
                @Override public void write(int value) throws IOException {
                    write(new byte[] {(byte) value}, 0, 1);
                }
                @Override public void write(byte[] buffer, int offset, int count) throws IOException {
                    synchronized (Connection.this) {
                        if (call != null || cancelled) throw new ProtocolException("Body after connect");
                        int limit = "/kankan/api/activate".equals(url.getPath()) ? 1024 : 16384;
                        if (count > limit - body.size()) throw new ProtocolException("JSON body too large");
                        body.write(buffer, offset, count);
                    }
                }
            };
        }

        @Override public void connect() throws IOException { execute(); }

        @Override public int getResponseCode() throws IOException {
            return execute().code();
        }

        @Override public InputStream getInputStream() throws IOException {
            return execute().body().byteStream();
        }

        /**
         * This method cannot throw, so request failures return null.
         */
        @Override public String getHeaderField(String name) {
            try { return execute().header(name); } catch (IOException ignored) { return null; }
        }

        @Override public boolean usingProxy() { return false; }

        @Override public void disconnect() {
            cancel(); owner.unregister(this);
        }

        /**
         * Marks the connection cancelled and drops the cached response under the lock, so later
         * uses throw "Cancelled". Cancelling the call and closing the response happen on the
         * cleanup thread.
         */
        private void cancel() {
            Call currentCall; Response currentResponse;
            synchronized (this) {
                if (cancelled) return;
                cancelled = true; currentCall = call;
                currentResponse = response; response = null;
            }
            CLEANUP.execute(() -> {
                if (currentCall != null) try { currentCall.cancel(); } catch (RuntimeException ignored) { }
                if (currentResponse != null) try { currentResponse.close(); } catch (RuntimeException ignored) { }
            });
        }
    }
}
