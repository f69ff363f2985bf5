/*
 * Runs metadata requests against one server endpoint on a single background thread and hands each
 * result or failure back on the main thread, skipping callbacks once close has run. activate,
 * request and postRequest check their input, then queue fetch. fetch opens a connection through
 * the injected factory and guards it with an Exchange that a daemon timer cancels at the deadline.
 * It accepts only a 2xx JSON object within the size cap that passes shape checks. close takes the
 * current Exchange under the client's lock to abort a transfer in progress.
 */
package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Metadata client: 2 MiB response cap, cancellable, transport-neutral. */
public final class SourceClient {
    public static final String ROOT = "https://media-api.example/kankan/api/";
    /**
     * Cap of 2,097,152 bytes, applied both to the declared Content-Length and to the bytes
     * actually read, for success and error bodies alike.
     */
    private static final int MAX_BODY = 2 * 1024 * 1024;

    /**
     * At most one of these is called per request, always through the main-thread handler.
     */
    public interface Result {
        void success(JSONObject value);
        void failure(Exception error);
    }

    /**
     * Supplies connections; close is called from SourceClient.close and does nothing by default.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
        default void close() {}
    }

    /** Stable non-activated failure, never derived from server/Android text. */
    public static final class AuthorizationRequired extends SafeFailure {
        /**
         * Raised when a membership path has no device token and when the server answers 401 or
         * 403; as a SafeFailure its fixed message passes through fetch unchanged.
         */
        AuthorizationRequired() { super("授权已失效，请重新输入授权码"); }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of 16 runs fetches strictly one at a time, so connection holds at
     * most one exchange; once 16 tasks wait behind the running one, the next execute throws
     * RejectedExecutionException, which each public method reports as a failure.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(16));
    private final ServerEndpoint endpoint;
    private final ConnectionFactory connections;
    private final long deadlineMillis;
    /**
     * Read by the worker, the timer-free main-thread callbacks and close, hence volatile.
     */
    private volatile boolean closed;
    /**
     * Guarded by this; it is the Exchange of the fetch in progress, which close takes in order to
     * cancel the transfer.
     */
    private Exchange connection;
    /**
     * fetch copies this once into a local, so a change made during a request does not split it
     * between checks and headers.
     */
    private volatile String deviceToken;

    SourceClient(Activity activity, ServerEndpoint endpoint, ConnectionFactory factory) {
        this(activity, endpoint, factory, 30_000);
    }

    SourceClient(Activity activity, ServerEndpoint endpoint, ConnectionFactory factory,
                 long deadlineMillis) {
        // A zero or negative deadline would make every Exchange expire at once.
        if (deadlineMillis <= 0L) throw new IllegalArgumentException();
        // Only the application context is kept; log uses it to open the access log file.
        this.context = activity.getApplicationContext();
        this.endpoint = endpoint;
        this.connections = factory;
        this.deadlineMillis = deadlineMillis;
    }

    public SourceClient(Activity activity) {
        this(activity, ServerEndpoint.STANDARD,
                new NoCookieTransport(activity.getApplicationContext()));
    }

    public SourceClient(Activity activity, String serverAddress) throws IOException {
        this(activity, ServerEndpoint.parse(serverAddress),
                new NoCookieTransport(activity.getApplicationContext()));
    }

    /**
     * Always builds against the standard endpoint, whatever endpoint an instance uses.
     */
    static URL metadataURL(String path) throws Exception {
        return ServerEndpoint.STANDARD.metadataURL(path);
    }

    /** Stores the device token; null or empty clears it. */
    public void setDeviceToken(String value) {
        // For example, "" and null both leave the client without a token, so membership requests
        // then fail with AuthorizationRequired.
        deviceToken = value == null || value.isEmpty() ? null : value;
    }

    /**
     * Posts {code, device} as UTF-8 JSON to /activate; fetch refuses the body if it encodes to
     * more than 1024 bytes.
     */
    public void activate(String code, String device, Result result) {
        if (closed) return;
        final byte[] body;
        try {
            JSONObject request = new JSONObject();
            request.put("code", code);
            request.put("device", device);
            body = request.toString().getBytes("UTF-8");
        } catch (Exception error) {
            main.post(() -> result.failure(new IOException("授权请求无效")));
            return;
        }
        try {
            io.execute(() -> {
                try {
                    JSONObject value = fetch("/activate", body);
                    // closed is checked again on the main thread because close may run between the
                    // post and its execution.
                    main.post(() -> { if (!closed) result.success(value); });
                } catch (Exception error) {
                    main.post(() -> { if (!closed) result.failure(error); });
                }
            });
        } catch (RejectedExecutionException saturated) {
            main.post(() -> { if (!closed) result.failure(new IOException("请求过多，请稍后重试")); });
        }
    }

    /**
     * Sends a GET; the device token is attached when one is set.
     */
    public void request(String path, Result result) {
        if (closed) return;
        try {
            io.execute(() -> {
                try {
                    JSONObject value = fetch(path, null);
                    main.post(() -> { if (!closed) result.success(value); });
                } catch (Exception error) {
                    main.post(() -> { if (!closed) result.failure(error); });
                }
            });
        } catch (RejectedExecutionException saturated) {
            main.post(() -> { if (!closed) result.failure(new IOException("请求过多，请稍后重试")); });
        }
    }

    public void postRequest(String path, JSONObject payload, Result result) {
        if (closed) return;
        final byte[] body;
        try {
            body = payload.toString().getBytes("UTF-8");
            // Called here before queuing so that anything it throws becomes the input failure
            // below rather than a connection failure.
            RequestProtocol.post(path, body);
        } catch (Exception invalid) {
            main.post(() -> { if (!closed) result.failure(new IOException("求片请求无效，请检查输入")); });
            return;
        }
        try {
            io.execute(() -> {
                try {
                    JSONObject value = fetch(path, body);
                    main.post(() -> { if (!closed) result.success(value); });
                } catch (Exception error) {
                    main.post(() -> { if (!closed) result.failure(error); });
                }
            });
        } catch (RejectedExecutionException saturated) {
            main.post(() -> { if (!closed) result.failure(new IOException("请求过多，请稍后重试")); });
        }
    }

    private JSONObject fetch(String path, byte[] body) throws Exception {
        URL url = endpoint.metadataURL(path);
        // Paths RequestProtocol.path accepts are membership requests: they need a token, have
        // bodies rechecked, must return an exact status and are checked by
        // RequestProtocol.response instead of validate.
        boolean membership = RequestProtocol.path(path);
        String token = deviceToken;
        if (membership) {
            if (token == null) throw new AuthorizationRequired();
            if (body == null && path.endsWith("/messages")) throw new IOException("服务器请求无效");
            if (body != null) RequestProtocol.post(path, body);
        } else if (body != null && (!path.equals("/activate") || body.length > 1024)) {
            throw new IOException("授权请求无效");
        }
        // Expiry is measured from here, so check fails at the deadline even if the timer has not
        // fired yet.
        Exchange exchange = new Exchange(deadlineMillis);
        Timer deadline = null;
        int code = 0;
        try {
            // Registering under the lock pairs with close: either close sees this exchange and
            // cancels it, or this block sees closed and aborts.
            synchronized (this) {
                if (closed) throw new IOException();
                connection = exchange;
            }
            // A daemon Timer per request fires Disconnect at the deadline, which disconnects the
            // attached transport and so unblocks a stalled connect or read; finally cancels it.
            deadline = new Timer("metadata-deadline", true);
            deadline.schedule(new Disconnect(exchange), deadlineMillis);
            exchange.check();
            HttpURLConnection transport = connections.open(url);
            // Throws, after disconnecting the new transport, if the exchange was cancelled while
            // the connection was being opened.
            exchange.attach(transport);
            exchange.check();
            // Redirects stay off so any 3xx is rejected below instead of being followed.
            transport.setInstanceFollowRedirects(false);
            transport.setConnectTimeout(12_000);
            transport.setReadTimeout(15_000);
            transport.setRequestMethod(body == null ? "GET" : "POST");
            transport.setUseCaches(false);
            transport.setRequestProperty("Accept", "application/json");
            // Compressed replies are refused below, so counted bytes can be compared with
            // Content-Length.
            transport.setRequestProperty("Accept-Encoding", "identity");
            // The token goes on every GET and every membership POST, but not on the /activate
            // POST.
            if ((body == null || membership) && token != null) {
                transport.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                transport.setDoOutput(true);
                transport.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = transport.getOutputStream()) { out.write(body); }
            }
            exchange.check();
            code = transport.getResponseCode();
            exchange.check();
            if (code >= 300 && code < 400) {
                throw failure("服务器重定向被拒绝 (HTTP " + code + ")");
            }
            if (code < 200 || code >= 300) throw httpFailure(transport, code, exchange);
            // Membership expects exactly 200 for a GET, 201 for a POST to /requests/conversations
            // and 202 for any other POST; a 200 reply to a POST fails although it is 2xx.
            if (membership && code != (body == null ? 200
                    : path.equals("/requests/conversations") ? 201 : 202)) {
                throw failure("服务器求片响应状态无效");
            }
            String type = transport.getContentType();
            // Parameters are dropped, so "Application/JSON; charset=utf-8" becomes
            // "application/json".
            String mediaType = type == null ? null : type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!"application/json".equals(mediaType)) {
                throw failure("服务器未返回 JSON");
            }
            String encoding = transport.getHeaderField("Content-Encoding");
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw failure("服务器响应编码无效");
            }
            // getContentLength gives -1 when the length is unknown, so only a known oversized
            // length is rejected before reading.
            int declared = transport.getContentLength();
            if (declared > MAX_BODY) throw failure("服务器响应过大");
            JSONObject parsed;
            try (InputStream raw = transport.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                int total = 0;
                while (true) {
                    exchange.check();
                    read = raw.read(chunk);
                    exchange.check();
                    if (read == -1) break;
                    // Written as a subtraction so total never overflows; with total at 2,093,056,
                    // an 8192-byte read exceeds the 4096 bytes left and fails.
                    if (read > MAX_BODY - total) throw failure("服务器响应过大");
                    total += read;
                    buffer.write(chunk, 0, read);
                }
                // A known length that does not match the bytes received means the body was cut
                // short.
                if (declared >= 0 && total != declared) throw failure("服务器响应不完整");
                JSONTokener parser = new JSONTokener(new String(buffer.toByteArray(), "UTF-8"));
                Object decoded = parser.nextValue();
                // Top-level arrays and trailing content such as "{}{}" are both rejected.
                if (!(decoded instanceof JSONObject) || parser.nextClean() != 0) {
                    throw new JSONException("object required");
                }
                parsed = (JSONObject) decoded;
            } catch (JSONException invalid) {
                throw failure("服务器 JSON 无效");
            }
            try {
                // For membership paths the object returned by RequestProtocol.response replaces
                // the parsed one.
                if (membership) parsed = RequestProtocol.response(path, parsed, body != null);
                else validate(endpoint, path, parsed);
            } catch (Exception invalid) {
                throw failure("服务器数据格式无效");
            }
            exchange.check();
            return parsed;
        } catch (SafeFailure failure) {
            // Must be caught before Exception, since SafeFailure is one; its message is passed on
            // as is.
            throw failure;
        } catch (Exception error) {
            // Only safe messages reach the user; anything else becomes a generic connection failure.
            throw new IOException(body != null && !membership
                    ? "无法连接授权服务器，请检查网络后重试"
                    : "服务器连接失败，请重试");
        } finally {
            // code stays 0 when no status was read, and log records that 0.
            if (deadline != null) deadline.cancel();
            exchange.cancel();
            // Cleared only if still ours, since close may already have taken and nulled it.
            synchronized (this) { if (connection == exchange) connection = null; }
            log(url, code);
        }
    }

    /** Maps an HTTP error status to a safe failure, reading a bounded error body for some codes. */
    private static SafeFailure httpFailure(HttpURLConnection transport, int code,
                                           Exchange exchange) {
        // Only 404, 409 and 503 have their error body read; 401 and 403 need no body.
        if (code == 401 || code == 403) return new AuthorizationRequired();
        String reason = code == 404 || code == 409 || code == 503
                ? errorCode(transport, exchange) : null;
        if (code == 404 && "invalid_code".equals(reason)) {
            return failure("授权码无效，请核对后重新输入");
        }
        if (code == 409 && "code_used".equals(reason)) {
            return failure("这个授权码已经使用过了，请联系发码人获取新的授权码");
        }
        if (code == 503) {
            if ("catalog_unavailable".equals(reason)) {
                return failure("影视资料不可用或已过期，需要更新服务器片单");
            }
            // A 503 with any other or unreadable reason gets this generic message.
            return failure("服务器暂时不可用，请稍后重试 (HTTP 503)");
        }
        // For example, a 500 reply becomes a failure whose message contains the status 500.
        return failure("服务器 HTTP " + code);
    }

    /**
     * Applies the same type, encoding, size, completeness and single-object rules as a success
     * body, but returns null instead of failing, so any problem falls back to the status's generic
     * message. Only {"error":{"code":"<string>"}} yields a value.
     */
    private static String errorCode(HttpURLConnection transport, Exchange exchange) {
        try {
            String typeHeader = transport.getContentType();
            String encoding = transport.getHeaderField("Content-Encoding");
            int declared = transport.getContentLength();
            String type = typeHeader == null ? null
                    : typeHeader.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!"application/json".equals(type) ||
                    encoding != null && !"identity".equalsIgnoreCase(encoding) ||
                    declared > MAX_BODY) return null;
            exchange.check();
            InputStream raw = transport.getErrorStream();
            // Falls back to the input stream when there is no error stream; if that throws, the
            // catch returns null.
            if (raw == null) raw = transport.getInputStream();
            try (InputStream stream = raw; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (stream == null) return null;
                byte[] chunk = new byte[8192];
                int read;
                int total = 0;
                while (true) {
                    exchange.check();
                    read = stream.read(chunk);
                    exchange.check();
                    if (read == -1) break;
                    if (read > MAX_BODY - total) return null;
                    total += read;
                    buffer.write(chunk, 0, read);
                }
                if (declared >= 0 && total != declared) return null;
                JSONTokener parser = new JSONTokener(new String(buffer.toByteArray(), "UTF-8"));
                Object value = parser.nextValue();
                if (!(value instanceof JSONObject) || parser.nextClean() != 0) return null;
                Object error = ((JSONObject) value).opt("error");
                Object code = error instanceof JSONObject
                        ? ((JSONObject) error).opt("code") : null;
                return code instanceof String ? (String) code : null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SafeFailure failure(String message) { return new SafeFailure(message); }

    /**
     * Per-request cancellation token shared by the worker, the deadline timer and close; its lock
     * guards cancelled and transport.
     */
    private static final class Exchange {
        private final long expires;
        private HttpURLConnection transport;
        private boolean cancelled;

        Exchange(long deadlineMillis) {
            // Compared by subtraction in check, which stays correct even if nanoTime wraps.
            expires = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMillis);
        }

        void attach(HttpURLConnection value) throws IOException {
            boolean wasCancelled;
            synchronized (this) {
                wasCancelled = cancelled;
                if (!wasCancelled) transport = value;
            }
            // The disconnect runs outside the lock, after the cancelled state has been read.
            if (wasCancelled) {
                value.disconnect();
                throw new IOException();
            }
        }

        /**
         * An interrupt also counts, which is how shutdownNow in close stops a running fetch
         * between reads.
         */
        synchronized void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()
                    || System.nanoTime() - expires >= 0L) {
                throw new IOException();
            }
        }

        /**
         * May run more than once and from any thread; later calls find transport already null.
         * Disconnect runs outside the lock so check and attach are not held up by it.
         */
        void cancel() {
            HttpURLConnection current;
            synchronized (this) {
                cancelled = true;
                current = transport;
                transport = null;
            }
            if (current != null) {
                try { current.disconnect(); } catch (RuntimeException ignored) {}
            }
        }
    }

    private static final class Disconnect extends TimerTask {
        private final Exchange exchange;

        Disconnect(Exchange exchange) { this.exchange = exchange; }

        /**
         * Runs on the timer thread at the deadline.
         */
        @Override public void run() { exchange.cancel(); }
    }

    /**
     * Marks messages that fetch passes through unchanged; every other exception inside fetch's try
     * becomes a generic message.
     */
    static class SafeFailure extends IOException {
        SafeFailure(String message) { super(message); }
    }

    /** Accepts only known JSON shapes; media URLs must be http(s) without user info. */
    static void validate(String path, JSONObject value) throws Exception {
        // Checks against the standard endpoint.
        validate(ServerEndpoint.STANDARD, path, value);
    }

    /**
     * A response with an error key is rejected first, then the path picks the schema; a path
     * matching none fails. Every failure, including missing keys, becomes one IOException, which
     * fetch rewraps as a SafeFailure.
     */
    static void validate(ServerEndpoint server, String path, JSONObject value) throws Exception {
        if (value.has("error")) throw new IOException("服务器返回错误");
        try {
            if (path.equals("/categories")) {
                JSONArray categories = value.getJSONArray("categories");
                for (int index = 0; index < categories.length(); index++) {
                    JSONObject category = categories.getJSONObject(index);
                    required(category, "id");
                    required(category, "name");
                }
            } else if (path.startsWith("/titles?")) {
                JSONArray titles = value.getJSONArray("items");
                Object page = value.get("page");
                // page must be an integral number of at least 1: 2.5 fails because getInt gives 2,
                // 0 fails, and the string "1" fails the type test; hasMore must be a real Boolean.
                if (!(page instanceof Number)
                        || ((Number) page).doubleValue() != value.getInt("page")
                        || value.getInt("page") < 1
                        || !(value.get("hasMore") instanceof Boolean)) {
                    throw new JSONException("pagination");
                }
                for (int index = 0; index < titles.length(); index++) {
                    JSONObject title = titles.getJSONObject(index);
                    required(title, "id");
                    required(title, "title");
                }
            } else if (path.startsWith("/titles/")) {
                required(value, "title");
                JSONArray sources = value.getJSONArray("sources");
                for (int sourceIndex = 0; sourceIndex < sources.length(); sourceIndex++) {
                    JSONObject source = sources.getJSONObject(sourceIndex);
                    required(source, "id");
                    required(source, "name");
                    JSONArray episodes = source.getJSONArray("episodes");
                    for (int episodeIndex = 0; episodeIndex < episodes.length(); episodeIndex++) {
                        JSONObject episode = episodes.getJSONObject(episodeIndex);
                        required(episode, "id");
                        required(episode, "title");
                        // Each episode page address must belong to the endpoint that served the
                        // reply.
                        if (!server.ownsEpisodeURL(required(episode, "pageURL"))) {
                            throw new JSONException("episode address");
                        }
                    }
                }
            } else if (path.equals("/activate")) {
                required(value, "token");
            } else if (path.startsWith("/resolve?")) {
                // A URL without a host or with user info before the host is rejected, as is any
                // scheme other than http or https.
                URL media = new URL(required(value, "url"));
                String scheme = media.getProtocol();
                if (!("https".equals(scheme) || "http".equals(scheme))
                        || media.getHost().isEmpty() || media.getUserInfo() != null) {
                    throw new JSONException("media address");
                }
                String type = required(value, "type");
                if (!"mp4".equals(type) && !"hls".equals(type)) {
                    throw new JSONException("media type");
                }
            } else {
                throw new JSONException("endpoint");
            }
        } catch (Exception invalid) {
            throw new IOException("服务器数据格式无效");
        }
    }

    /**
     * get throws when the key is absent; a non-string such as 5 or a blank string such as "  "
     * also fails.
     */
    private static String required(JSONObject value, String name) throws JSONException {
        Object item = value.get(name);
        if (!(item instanceof String) || ((String) item).trim().isEmpty()) {
            throw new JSONException(name);
        }
        return (String) item;
    }

    /**
     * Appends one JSON line with host, path and status per fetch; getPath leaves out the query
     * string. Any failure is swallowed so logging never changes a request's outcome.
     */
    private void log(URL url, int code) {
        try {
            JSONObject row = new JSONObject();
            row.put("host", url.getHost());
            row.put("path", url.getPath());
            row.put("status", code);
            try (FileOutputStream output =
                         context.openFileOutput("server-access.jsonl", Context.MODE_APPEND)) {
                output.write((row.toString() + "\n").getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Cannot be undone: the executor cannot restart, and later public calls return without any
     * callback. Setting closed and taking the exchange under the lock stops a fetch that has not
     * registered yet. shutdownNow drops queued tasks and interrupts the worker, and removing
     * callbacks discards results already posted.
     */
    public void close() {
        Exchange current;
        synchronized (this) {
            closed = true;
            current = connection;
            connection = null;
        }
        if (current != null) current.cancel();
        connections.close();
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
