/*
 * Tests the chat state kept for a request conversation. Event pages are merged onto a sequence
 * cursor; bad pages are refused and leave the state untouched; and saved state restores only when
 * it is consistent and belongs to the same identity. The events helper builds server-shaped pages
 * of staff events with a nextSeq cursor.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestChatStateTest {
    /**
     * Makes one event per seq value, with its text derived from the seq; nextSeq is passed
     * separately so tests can make it disagree with the events.
     */
    private static JSONObject events(long nextSeq, long... seqs) throws Exception {
        JSONArray events = new JSONArray();
        for (long seq : seqs) events.put(new JSONObject().put("seq", seq).put("role", "staff").put("text", "t" + seq));
        return new JSONObject().put("events", events).put("nextSeq", nextSeq);
    }

    @Test public void mergeAppendsNewEventsAndLeavesStateOnRefusal() throws Exception {
        RequestChatState state = new RequestChatState("me");
        state.merge(events(2, 1, 2));
        // Seq 2 arrives twice, yet the total is 3, so events at or below lastSeq are not appended
        // again.
        state.merge(events(3, 2, 3));
        assertEquals(3, state.events.length());
        assertEquals(3, state.lastSeq);
        try {
            // A cursor of 5 with 4 as the last event, then a page missing seq 5 between 4 and 6:
            // both must throw.
            state.merge(events(5, 4));
            fail("cursor beyond the events was accepted");
        } catch (Exception expected) {}
        try {
            state.merge(events(6, 4, 6));
            fail("a gap was accepted");
        } catch (Exception expected) {}
        // Count and cursor are unchanged after both refusals, so a merge fails before it alters
        // anything.
        assertEquals(3, state.events.length());
        assertEquals(3, state.lastSeq);
    }

    @Test public void restoreKeepsAValidStateAndResetsAnyOther() throws Exception {
        RequestChatState state = new RequestChatState("me");
        state.conversation = "c1";
        state.merge(events(2, 1, 2));
        // prepare returns the outgoing message and records its clientMessageId and text as
        // pending, which serialize must keep.
        String pendingID = state.prepare("想看").getString("clientMessageId");
        RequestChatState restored = RequestChatState.restore("me", state.serialize());
        assertEquals("c1", restored.conversation);
        assertEquals(2, restored.lastSeq);
        assertEquals(pendingID, restored.pendingID);
        assertEquals("想看", restored.pendingText);

        JSONObject saved = new JSONObject(state.serialize());
        // Each copy breaks one rule: a cursor beyond the stored events, a conversation id
        // containing path characters, or a pending id that is not a UUID. Each resets the whole
        // state.
        for (JSONObject broken : new JSONObject[] {
                new JSONObject(saved.toString()).put("lastSeq", 3),
                new JSONObject(saved.toString()).put("conversation", "../x"),
                new JSONObject(saved.toString()).put("pendingID", "not-a-uuid")}) {
            RequestChatState reset = RequestChatState.restore("me", broken.toString());
            assertEquals("", reset.conversation);
            assertEquals(0, reset.events.length());
        }
        // State saved under another identity is not restored.
        assertTrue(RequestChatState.restore("someone else", state.serialize()).conversation.isEmpty());
    }
}
