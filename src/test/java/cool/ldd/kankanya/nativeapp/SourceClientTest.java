/*
 * Robolectric tests of how SourceClient treats server answers. Canned HttpURLConnection objects
 * are injected through the constructor's connection factory, so no network is used. fetch builds a
 * client for media.example with a device token, runs activate or request, and waits for the Result
 * callback. It then closes the client and returns either the JSON object or the exception. The
 * tests cover redirects and transport checks, mapping of error codes to messages, and shape checks
 * per endpoint.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceClientTest {
    /** One canned server answer: status, content type, body and the length it declares. */
    static final class Answer extends HttpURLConnection {
        /**
         * A declared length of -2 means the body's real length is reported. Any other value is
         * returned as is, so a body shorter than its declared length can be simulated.
         */
        final int code; final String type; final byte[] body; final int declared;

        Answer(int code, String type, String body, int declared) {
            // No URL is given: the client gets this connection from the factory lambda, which
            // ignores the URL it is passed.
            super(null);
            this.code = code; this.type = type; this.declared = declared;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * The short form answers with JSON and a Content-Length that matches the body.
         */
        Answer(int code, String body) { this(code, "application/json; charset=utf-8", body, -2); }

        @Override public int getResponseCode() { return code; }
        @Override public String getContentType() { return type; }
        @Override public int getContentLength() { return declared == -2 ? body.length : declared; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
        /**
         * The error stream exists only for status 400 and above, as with HttpURLConnection, so
         * successful answers are read from getInputStream.
         */
        @Override public InputStream getErrorStream() { return code >= 400 ? new ByteArrayInputStream(body) : null; }
        /**
         * Whatever the client writes, such as a request body, is discarded.
         */
        @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
    }

    private static Object fetch(String path, HttpURLConnection answer) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SourceClient client = new SourceClient(activity, ServerEndpoint.parse("media.example"), url -> answer);
        client.setDeviceToken("token");
        // The anonymous callback cannot assign a local variable, so it writes into this array.
        // waitFor polls until either branch has stored a value.
        Object[] outcome = new Object[1];
        SourceClient.Result result = new SourceClient.Result() {
            public void success(JSONObject value) { outcome[0] = value; }
            public void failure(Exception error) { outcome[0] = error; }
        };
        // /activate goes through activate with a fixed code and device name, and every other path
        // is a plain request.
        if (path.equals("/activate")) client.activate("AAAA-BBBB-CCCC", "device", result);
        else client.request(path, result);
        Screen.waitFor(() -> outcome[0] != null);
        client.close();
        return outcome[0];
    }

    private static String failure(String path, HttpURLConnection answer) throws Exception {
        Object outcome = fetch(path, answer);
        assertTrue(String.valueOf(outcome), outcome instanceof Exception);
        return ((Exception) outcome).getMessage();
    }

    @Test public void acceptsOnlyACompleteJsonAnswer() throws Exception {
        assertTrue(fetch("/categories", new Answer(200, "{\"categories\":[{\"id\":\"a\",\"name\":\"A\"}]}")) instanceof JSONObject);
        // A 302 is refused rather than followed, and a body is accepted only when labelled as
        // JSON.
        assertEquals("服务器重定向被拒绝 (HTTP 302)", failure("/categories", new Answer(302, "{}")));
        assertEquals("服务器未返回 JSON", failure("/categories", new Answer(200, "text/html", "{}", -2)));
        // A 2-byte body declared as 10 bytes is reported as incomplete, not as invalid JSON.
        assertEquals("服务器响应不完整", failure("/categories", new Answer(200, "application/json", "{}", 10)));
        // Trailing text after a complete object is invalid, and so is a top-level array where an
        // object is required.
        assertEquals("服务器 JSON 无效", failure("/categories", new Answer(200, "{\"categories\":[]} x")));
        assertEquals("服务器 JSON 无效", failure("/categories", new Answer(200, "[]")));
    }

    @Test public void errorStatusesBecomeTheirMessages() throws Exception {
        // The error code inside a JSON error body selects a specific message, whatever the status.
        assertEquals("授权码无效，请核对后重新输入",
                failure("/activate", new Answer(404, "{\"error\":{\"code\":\"invalid_code\"}}")));
        assertEquals("这个授权码已经使用过了，请联系发码人获取新的授权码",
                failure("/activate", new Answer(409, "{\"error\":{\"code\":\"code_used\"}}")));
        assertEquals("影视资料不可用或已过期，需要更新服务器片单",
                failure("/categories", new Answer(503, "{\"error\":{\"code\":\"catalog_unavailable\"}}")));
        // A 503 without a known code gets a generic message that includes the status.
        assertEquals("服务器暂时不可用，请稍后重试 (HTTP 503)", failure("/categories", new Answer(503, "{}")));
        // A non-JSON error body is not read for a code, so only the status appears.
        assertEquals("服务器 HTTP 404", failure("/categories", new Answer(404, "text/html", "{\"error\":{\"code\":\"invalid_code\"}}", -2)));
        // 403 yields the AuthorizationRequired exception type rather than a message, so callers
        // can start activation again.
        assertTrue(fetch("/categories", new Answer(403, "{}")) instanceof SourceClient.AuthorizationRequired);
    }

    @Test public void shapesAreCheckedPerEndpoint() throws Exception {
        // Each answer is valid JSON with one field wrong: a blank name, a fractional page, hasMore
        // as a string, an episode page on another origin, an ftp URL, an unsupported type, or a
        // numeric token.
        String invalid = "服务器数据格式无效";
        assertEquals(invalid, failure("/categories", new Answer(200, "{\"categories\":[{\"id\":\"a\",\"name\":\" \"}]}")));
        assertEquals(invalid, failure("/titles?category=a&page=1", new Answer(200, "{\"items\":[],\"page\":1.5,\"hasMore\":false}")));
        assertEquals(invalid, failure("/titles?category=a&page=1", new Answer(200, "{\"items\":[],\"page\":1,\"hasMore\":\"true\"}")));
        assertEquals(invalid, failure("/titles/a", new Answer(200, "{\"title\":\"A\",\"sources\":[{\"id\":\"s\",\"name\":\"S\","
                + "\"episodes\":[{\"id\":\"e\",\"title\":\"E\",\"pageURL\":\"https://other.example/kankan/e\"}]}]}")));
        assertEquals(invalid, failure("/resolve?episodeID=e", new Answer(200, "{\"url\":\"ftp://media.example/a\",\"type\":\"mp4\"}")));
        assertEquals(invalid, failure("/resolve?episodeID=e", new Answer(200, "{\"url\":\"https://media.example/a\",\"type\":\"dash\"}")));
        assertEquals(invalid, failure("/activate", new Answer(200, "{\"token\":5}")));
    }
}
