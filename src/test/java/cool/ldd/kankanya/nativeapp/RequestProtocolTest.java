/*
 * Tests the checks the client applies to the request-chat API: which paths and conversation ids
 * are allowed, text length, the exact request bodies allowed for each path, and the response
 * shapes expected for each path and method, including cursor order for event pages. The refused
 * helper passes when a check throws any exception.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestProtocolTest {
    /**
     * A lowercase UUID; the same value in uppercase is refused as a client message id.
     */
    private static final String ID = "0b7a0b1e-1111-4222-8333-444455556666";

    interface Check { void run() throws Exception; }

    /**
     * Any Exception counts as a refusal; returning normally fails the test.
     */
    private static void refused(Check check) {
        try { check.run(); } catch (Exception expected) { return; }
        fail("accepted");
    }

    private static JSONObject event(long seq, String role) throws Exception {
        return new JSONObject().put("seq", seq).put("role", role).put("text", "t" + seq);
    }

    @Test public void pathsAndConversationIds() throws Exception {
        ServerEndpoint server = ServerEndpoint.parse("media.example");
        // Letters, digits, underscore, hyphen, dot and tilde are accepted in an id.
        String conversation = RequestProtocol.conversationPath("c1_a-b.c~");
        for (String path : new String[] {"/requests/conversations", conversation + "/messages",
                conversation + "/events?after=0", conversation + "/events?after=42"}) {
            assertTrue(path, RequestProtocol.path(path));
            // Each allowed path must also build a metadata URL without throwing.
            server.metadataURL(path);
        }
        // Refused: trailing slash, extra or missing segments, "..", a negative cursor or one with
        // a leading zero, a missing cursor, and other collections.
        for (String path : new String[] {"/requests/conversations/", "/requests/conversations/a/other",
                "/requests/conversations/a/b/messages", "/requests/conversations/../messages",
                "/requests/conversations/a/events?after=-1", "/requests/conversations/a/events?after=01",
                "/requests/conversations/a/events", "/requests/other/a/messages"}) {
            assertFalse(path, RequestProtocol.path(path));
        }
        // Refused ids: null, empty, dot-only, containing "..", a slash, a percent sign, a space,
        // or non-ASCII letters.
        for (String id : new String[] {null, "", ".", "..", "a..b", "a/b", "a%2F", "a b", "会话"}) {
            refused(() -> RequestProtocol.conversationPath(id));
        }
    }

    @Test public void textLimits() throws Exception {
        // The limit counts characters, not UTF-16 units: 2000 CJK characters pass.
        RequestProtocol.validateText(new String(new char[2000]).replace('\0', '长'));
        // 2000 characters outside the BMP are 4000 UTF-16 units and still 2000 characters.
        RequestProtocol.validateText(new String(new char[2000]).replace("\0", "\uD83C\uDFAC"));
        // null, empty, whitespace-only and 2001 characters all fail with an IOException that
        // carries a non-empty message.
        for (String text : new String[] {null, "", " \n ", new String(new char[2001]).replace('\0', 'a')}) {
            try {
                RequestProtocol.validateText(text);
                fail("accepted " + text);
            } catch (java.io.IOException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }

    @Test public void postBodies() throws Exception {
        String messages = RequestProtocol.conversationPath("c1") + "/messages";
        String message = new JSONObject().put("clientMessageId", ID).put("text", "想看").toString();
        // Creating a conversation takes exactly {}, and a message takes exactly clientMessageId
        // and text.
        RequestProtocol.post("/requests/conversations", "{}".getBytes(StandardCharsets.UTF_8));
        RequestProtocol.post(messages, message.getBytes(StandardCharsets.UTF_8));
        // Refused: extra fields, the wrong body for the path, trailing text after the JSON, an
        // empty message, an unknown path, and 16385 bytes, one over 16384.
        refused(() -> RequestProtocol.post("/requests/conversations", "{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        refused(() -> RequestProtocol.post("/requests/conversations", message.getBytes(StandardCharsets.UTF_8)));
        refused(() -> RequestProtocol.post(messages, (message + " x").getBytes(StandardCharsets.UTF_8)));
        refused(() -> RequestProtocol.post(messages, "{}".getBytes(StandardCharsets.UTF_8)));
        refused(() -> RequestProtocol.post(messages + "x", message.getBytes(StandardCharsets.UTF_8)));
        refused(() -> RequestProtocol.post(messages, new byte[16385]));
        refused(() -> RequestProtocol.message(new JSONObject(message).put("extra", 1)));
        refused(() -> RequestProtocol.message(new JSONObject(message).put("clientMessageId", ID.toUpperCase())));
        refused(() -> RequestProtocol.message(new JSONObject(message).put("text", " ")));
    }

    @Test public void eventsFollowTheCursor() throws Exception {
        JSONObject payload = new JSONObject().put("events", new JSONArray().put(event(4, "user"))
                .put(event(5, "staff").put("status", "queued"))).put("nextSeq", 5);
        // After cursor 3, events must start at 4 and run without gaps, and nextSeq must equal the
        // last seq, here 5. A valid page is returned as it came.
        assertEquals(payload, RequestProtocol.events(payload, 3));
        // An empty page is valid when nextSeq equals the cursor.
        RequestProtocol.events(new JSONObject().put("events", new JSONArray()).put("nextSeq", 7), 7);
        // Cursor 2 expects seq 3 first, so a page starting at 4 is refused.
        refused(() -> RequestProtocol.events(payload, 2));
        refused(() -> RequestProtocol.events(new JSONObject(payload.toString()).put("nextSeq", 6), 3));
        // Also refused: a gap (1 then 3), a fractional seq, a blank role, and a status that is not
        // a string.
        refused(() -> RequestProtocol.events(new JSONObject().put("events",
                new JSONArray().put(event(1, "user")).put(event(3, "staff"))).put("nextSeq", 3), 0));
        refused(() -> RequestProtocol.events(new JSONObject().put("events",
                new JSONArray().put(event(1, "user").put("seq", 1.5))).put("nextSeq", 1), 0));
        refused(() -> RequestProtocol.events(new JSONObject().put("events",
                new JSONArray().put(event(1, " "))).put("nextSeq", 1), 0));
        refused(() -> RequestProtocol.events(new JSONObject().put("events",
                new JSONArray().put(event(1, "staff").put("status", 3))).put("nextSeq", 1), 0));
    }

    @Test public void responseShapesByPathAndMethod() throws Exception {
        String conversation = RequestProtocol.conversationPath("c1");
        // The boolean picks the shape: false expects a conversations list, true a single
        // conversation or message.
        RequestProtocol.response("/requests/conversations", new JSONObject("{\"conversations\":[{\"id\":\"c1\"}]}"), false);
        RequestProtocol.response("/requests/conversations", new JSONObject("{\"conversation\":{\"id\":\"c2\"}}"), true);
        RequestProtocol.response(conversation + "/messages",
                new JSONObject().put("message", new JSONObject().put("clientMessageId", ID).put("text", "想看")), true);
        RequestProtocol.response(conversation + "/events?after=0",
                new JSONObject().put("events", new JSONArray().put(event(1, "user"))).put("nextSeq", 1), false);
        // Ids inside a response are held to the same rules as ids in paths.
        refused(() -> RequestProtocol.response("/requests/conversations", new JSONObject("{\"conversations\":[{\"id\":\"..\"}]}"), false));
        refused(() -> RequestProtocol.response("/requests/conversations", new JSONObject("{\"conversations\":[{\"id\":\"c1\"}]}"), true));
        // The cursor comes from the path: after=1 with an event of seq 1 is refused.
        refused(() -> RequestProtocol.response(conversation + "/events?after=1",
                new JSONObject().put("events", new JSONArray().put(event(1, "user"))).put("nextSeq", 1), false));
        // A messages response with the boolean false has no accepted shape.
        refused(() -> RequestProtocol.response(conversation + "/messages", new JSONObject(), false));
    }
}
