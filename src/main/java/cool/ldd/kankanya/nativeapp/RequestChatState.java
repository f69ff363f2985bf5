/*
 * Holds one device's request-chat state for a single conversation: the event log, its highest
 * sequence number, and at most one outgoing message awaiting confirmation. prepare and accepted
 * bracket a send, and merge folds fetched events into the log. serialize and restore round-trip
 * the state as JSON keyed by an identity hash. restore falls back to an empty state when stored
 * data fails any check.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestChatState {
    final String identity;
    String conversation = "";
    /**
     * Highest seq merged so far. It is zero for a new state and serves as the after cursor when
     * more events are fetched.
     */
    long lastSeq;
    JSONArray events = new JSONArray();
    /**
     * Non-empty only while a prepared message is unconfirmed; the same ID is reused on every retry
     * of that message.
     */
    String pendingID = "";
    String pendingText = "";

    RequestChatState(String identity) {
        this.identity = identity;
    }

    /**
     * Hashes origin and token, joined by a newline, with SHA-256 and returns 64 lowercase hex
     * characters; any failure is rethrown unchecked.
     */
    static String identity(String origin, String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((origin + "\n" + token).getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte value : hash) {
                // & 0xFF maps the signed byte to 0–255, so -1 prints as ff.
                out.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return out.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    JSONObject prepare(String text) throws IOException {
        RequestProtocol.validateText(text);
        // Only one message may be pending. A different text is rejected, while the same text
        // returns the same clientMessageId; a retry of "hi" keeps the first attempt's UUID.
        if (!pendingID.isEmpty() && !pendingText.equals(text)) {
            throw new IOException("上一条消息尚未确认，请先重试");
        }
        if (pendingID.isEmpty()) {
            pendingID = UUID.randomUUID().toString();
            pendingText = text;
        }
        try {
            return new JSONObject().put("clientMessageId", pendingID).put("text", pendingText);
        } catch (JSONException exception) {
            throw new IOException("消息无效");
        }
    }

    /**
     * Clearing both fields lets the next prepare mint a new ID.
     */
    void accepted() {
        pendingID = "";
        pendingText = "";
    }

    /**
     * Events go onto a copy and are committed only after the cursor check passes, so a throw
     * leaves events and lastSeq untouched. Only seqs above the running maximum are kept: with
     * lastSeq 5 and seqs 6, 6, 8, the second 6 is dropped and lastSeq becomes 8. A nextSeq of 9
     * would then be rejected.
     */
    void merge(JSONObject payload) throws Exception {
        JSONArray incoming = payload.getJSONArray("events");
        payload = RequestProtocol.events(payload,
                incoming.length() == 0 ? lastSeq : incoming.getJSONObject(0).getLong("seq") - 1);
        JSONArray next = new JSONArray(events.toString());
        long seq = lastSeq;
        for (int index = 0; index < incoming.length(); index += 1) {
            JSONObject event = payload.getJSONArray("events").getJSONObject(index);
            long value = event.getLong("seq");
            if (value > seq) {
                next.put(event);
                seq = value;
            }
        }
        if (payload.getLong("nextSeq") > seq) {
            throw new IOException("服务器事件游标无效");
        }
        events = next;
        lastSeq = seq;
    }

    String serialize() {
        try {
            return new JSONObject()
                    .put("identity", identity)
                    .put("conversation", conversation)
                    .put("lastSeq", lastSeq)
                    .put("events", events)
                    .put("pendingID", pendingID)
                    .put("pendingText", pendingText)
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Rebuilds the log by merging the stored events into a fresh state with nextSeq set to the
     * stored lastSeq. A lastSeq beyond the newest stored event therefore fails the cursor check.
     * Any exception yields an empty state.
     */
    static RequestChatState restore(String identity, String text) {
        RequestChatState restored = new RequestChatState(identity);
        try {
            JSONObject payload = new JSONObject(text);
            // Data saved under another identity is not reused.
            if (!identity.equals(payload.getString("identity"))) return restored;
            String conversation = payload.getString("conversation");
            if (!conversation.isEmpty()) RequestProtocol.conversationPath(conversation);
            restored.conversation = conversation;
            restored.merge(new JSONObject().put("events", payload.getJSONArray("events"))
                    .put("nextSeq", payload.getLong("lastSeq")));
            String pendingID = payload.getString("pendingID");
            String pendingText = payload.getString("pendingText");
            // The pending message is kept only if RequestProtocol.message accepts it without
            // throwing.
            if (!pendingID.isEmpty()) {
                RequestProtocol.message(new JSONObject().put("clientMessageId", pendingID)
                        .put("text", pendingText));
                restored.pendingID = pendingID;
                restored.pendingText = pendingText;
            }
            return restored;
        } catch (Exception ignored) {
            return new RequestChatState(identity);
        }
    }

    /**
     * Unknown statuses give an empty string, which render treats as having no progress line.
     */
    static String statusLabel(String value) {
        switch (value) {
            case "queued": return "已排队，等待客服处理";
            case "interpreting": return "正在确认作品名称和版本";
            case "searching": return "正在查找已配置片源";
            case "clarifying": return "需要补充信息";
            case "collecting": return "正在查找片源";
            case "validating": return "正在验证播放资源";
            case "publishing": return "正在上架";
            case "succeeded": return "已上架";
            case "partial": return "部分完成，请查看客服说明";
            case "failed": return "未完成，请查看客服说明";
            default: return "";
        }
    }
}
