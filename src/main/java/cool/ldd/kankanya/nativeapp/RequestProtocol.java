/*
 * Checks request-chat traffic on both sides of the network call. path decides which endpoint
 * strings are allowed at all, post checks an outgoing body against its path, and response checks a
 * parsed reply against the path and method it answers. Conversation ids always pass validID and
 * message text always passes validateText, so outgoing messages and the server's echoes of them
 * obey the same limits. Outgoing problems raise IOException with a message fit to show the user;
 * reply problems raise JSONException or IOException.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Request-chat API paths, bodies and replies, checked before and after network I/O. */
final class RequestProtocol {
    private static final String CONVERSATIONS = "/requests/conversations";
    private static final String ID = "[A-Za-z0-9_~.-]+";
    private static final int MAX_TEXT = 2000;
    private static final int MAX_BODY = 16384;

    private RequestProtocol() {}

    /** True for the list/create path, a conversation's messages, and its events after a cursor. */
    static boolean path(String apiPath) {
        if (apiPath == null) return false;
        if (apiPath.equals(CONVERSATIONS)) return true;
        // The -1 limit keeps trailing empty strings, so "/requests/conversations/abc/messages/"
        // gives 6 parts and is refused instead of matching as 5.
        String[] parts = apiPath.split("/", -1);
        // "/requests/conversations/<id>/<tail>" splits into 5 parts.
        if (parts.length != 5 || !apiPath.startsWith(CONVERSATIONS + "/") || !validID(parts[3])) {
            return false;
        }
        // The cursor is "0" or up to 18 digits with no leading zero, so "after=007" is refused and
        // any accepted value fits the long that response parses; nothing may follow the cursor.
        return parts[4].equals("messages") || parts[4].matches("events\\?after=(0|[1-9][0-9]{0,17})");
    }

    /**
     * A conversation id is one path segment of unreserved characters; "." and ".." are refused
     * since a URL library would resolve them as dot segments.
     */
    static String conversationPath(String id) throws IOException {
        if (!validID(id)) throw new IOException("会话编号无效");
        return CONVERSATIONS + "/" + id;
    }

    private static boolean validID(String id) {
        // Any ".." inside is refused too, so "a..b" fails while "a.b" passes.
        return id != null && id.matches(ID) && !id.contains("..") && !id.equals(".");
    }

    static void validateText(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) throw new IOException("请输入想看的影片或补充信息");
        // Counted in code points, so 2000 emoji (4000 chars) pass while 2001 characters of any
        // kind fail.
        if (text.codePointCount(0, text.length()) > MAX_TEXT) {
            throw new IOException("消息最多 " + MAX_TEXT + " 字");
        }
    }

    /** A message is exactly {clientMessageId, text}: a lowercase UUID and a valid text. */
    static void message(JSONObject value) throws IOException {
        try {
            String id = value.getString("clientMessageId");
            // Both keys are read before the size test, so size 2 means no extra keys. The UUID
            // round trip keeps only the canonical lowercase 36-character form: "1-2-3-4-5" parses
            // but prints as "00000001-0002-0003-0004-000000000005", and uppercase input prints in
            // lowercase, so both are refused.
            if (value.length() != 2 || !UUID.fromString(id).toString().equals(id)) {
                throw new IOException("消息无效");
            }
            validateText(value.getString("text"));
        } catch (JSONException | IllegalArgumentException invalid) {
            throw new IOException("消息无效");
        }
    }

    /** Checks a POST: {} to create a conversation, or a message to a conversation's messages. */
    static void post(String path, byte[] body) throws IOException {
        if (body == null || body.length == 0 || body.length > MAX_BODY) throw new IOException("求片请求无效");
        JSONObject value;
        try {
            JSONTokener parser = new JSONTokener(new String(body, StandardCharsets.UTF_8));
            Object decoded = parser.nextValue();
            // nextClean returns 0 only at end of input after skipping whitespace, so trailing
            // content such as "{}{}" is refused, as is any top-level value that is not an object.
            if (!(decoded instanceof JSONObject) || parser.nextClean() != 0) throw new IOException("求片请求无效");
            value = (JSONObject) decoded;
        } catch (JSONException invalid) {
            throw new IOException("求片请求无效");
        }
        if (path.equals(CONVERSATIONS)) {
            if (value.length() != 0) throw new IOException("求片请求无效");
        } else if (path.endsWith("/messages") && path(path)) {
            message(value);
        } else {
            throw new IOException("求片请求无效");
        }
    }

    /**
     * Events carry consecutive integer seq values from after + 1, a role, a text and an optional
     * status; nextSeq is the seq of the last event, or after when there is none.
     */
    static JSONObject events(JSONObject payload, long after) throws Exception {
        JSONArray events = payload.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // seq must continue the cursor without gaps: with after = 5, events at indexes 0 and 1
            // must carry seq 6 and 7, or the whole reply is rejected.
            if (integer(event, "seq") != after + 1 + index) throw new JSONException("seq");
            String role = event.getString("role");
            if (role.trim().isEmpty() || !(event.get("text") instanceof String)
                    || event.has("status") && !(event.get("status") instanceof String)) {
                throw new JSONException("event");
            }
        }
        // Continuing the example, nextSeq must be 7; an empty events array needs nextSeq equal to
        // after.
        if (integer(payload, "nextSeq") != after + events.length()) throw new JSONException("nextSeq");
        return payload;
    }

    /** Checks a reply by path and method: list, created conversation, accepted message, events. */
    static JSONObject response(String path, JSONObject value, boolean post) throws Exception {
        if (path.equals(CONVERSATIONS) && !post) {
            JSONArray conversations = value.getJSONArray("conversations");
            for (int index = 0; index < conversations.length(); index++) {
                conversationPath(conversations.getJSONObject(index).getString("id"));
            }
        } else if (path.equals(CONVERSATIONS)) {
            conversationPath(value.getJSONObject("conversation").getString("id"));
        } else if (path.endsWith("/messages") && post) {
            // The server's echo of a sent message must itself be a valid message. A GET to a
            // messages path matches no branch and is refused.
            message(value.getJSONObject("message"));
        } else if (path.contains("/events?after=") && !post && path(path)) {
            events(value, Long.parseLong(path.substring(path.indexOf('=') + 1)));
        } else {
            throw new JSONException("endpoint");
        }
        return value;
    }

    private static long integer(JSONObject value, String name) throws JSONException {
        Object item = value.get(name);
        // Only whole numbers pass: 3 and 3.0 pass, 3.5 fails because its double differs from its
        // long, and a numeric string fails the instanceof test.
        if (!(item instanceof Number) || ((Number) item).doubleValue() != ((Number) item).longValue()) {
            throw new JSONException(name);
        }
        return ((Number) item).longValue();
    }
}
