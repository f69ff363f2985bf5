/*
 * Shows a request chat screen that syncs one server conversation into a RequestChatState persisted
 * in SharedPreferences. resume opens a SourceClient, and load lists conversations. The LIST reply
 * selects the newest conversation or triggers a CREATE, after which result schedules poll; each
 * EVENTS reply reschedules it 2500 ms later. The busy flag keeps requests from overlapping, ready
 * gates sending and polling until a conversation is selected, and epoch, bumped by resume and
 * pause, lets Reply drop answers from an earlier session. State changes are saved before they are
 * rendered.
 */
package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class RequestChatView extends LinearLayout {
    /**
     * Action codes carried by each Reply so result knows which request answered.
     */
    private static final int LIST = 1;
    private static final int CREATE = 2;
    private static final int SEND = 3;
    private static final int EVENTS = 4;

    private final String origin;
    private final String token;
    private final Runnable revoked;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks(poll) can cancel a scheduled poll.
     */
    private final Runnable poll = this::poll;
    private final SharedPreferences preferences;
    private final LinearLayout transcript;
    private final ScrollView scroll;
    private final TextView notice;
    private final EditText input;
    private final Button send;
    private final Button reconnect;
    private SourceClient client;
    private RequestChatState state;
    /**
     * True between resume and pause; replies arriving outside that window are ignored.
     */
    private boolean running;
    /**
     * Set while a request is outstanding; load, send and poll refuse to start another.
     */
    private boolean busy;
    /**
     * Set once a conversation is selected and saved. load, pause and a failed save clear it, which
     * stops send and poll.
     */
    private boolean ready;
    /**
     * Incremented by resume and pause; a Reply holding an older value is ignored.
     */
    private int epoch;

    RequestChatView(Activity activity, String origin, String token, Runnable back, Runnable revoked) {
        super(activity);
        this.origin = origin;
        this.token = token;
        this.revoked = revoked;
        preferences = activity.getSharedPreferences("request-chat", Context.MODE_PRIVATE);
        String identity = RequestChatState.identity(origin, token);
        // A different origin or token wipes every stored key first, so one identity never restores
        // another's transcript. commit writes synchronously before restore reads.
        if (!identity.equals(preferences.getString("identity", ""))) {
            preferences.edit().clear().putString("identity", identity).commit();
        }
        state = RequestChatState.restore(identity, preferences.getString("state", "{}"));
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF101419);
        setPadding(dp(12), dp(8), dp(12), dp(8));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = button("返回");
        backButton.setOnClickListener(view -> back.run());
        header.addView(backButton);
        TextView title = text("求片客服", 21);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(header);
        TextView hint = text("告诉客服片名、年份或季数。消息由当前设备保存；离开页面后暂停更新。", 13);
        hint.setTextColor(0xFF9AA6B2);
        addView(hint);
        notice = text("正在连接…", 14);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(notice);
        reconnect = button("重新连接");
        reconnect.setOnClickListener(view -> load());
        reconnect.setVisibility(GONE);
        addView(reconnect);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        transcript = new LinearLayout(activity);
        transcript.setOrientation(VERTICAL);
        scroll.addView(transcript);
        addView(scroll, new LayoutParams(-1, 0, 1));

        input = new EditText(activity);
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0xFF9AA6B2);
        input.setHint("输入想看的影片或补充信息（最多 2000 字）");
        input.setContentDescription("求片消息");
        input.setTag("request-chat-input");
        input.setMinLines(2);
        input.setMaxLines(5);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Restores a still-pending message so its retry shows the same text.
        input.setText(state.pendingText);
        addView(input, new LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        send = button("发送");
        send.setTag("request-chat-send");
        send.setOnClickListener(view -> send());
        addView(send, new LayoutParams(-1, dp(48)));
        render();
        controls();
    }

    static void clearIdentity(Context context) {
        context.getSharedPreferences("request-chat", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 12 dp is 31.5 + 0.5, which gives 32.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFEDF0F3);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        return view;
    }

    private Button button(String value) {
        Button view = new Button(getContext());
        view.setText(value);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        return view;
    }

    void resume() {
        // The running guard makes repeated resume calls harmless; the epoch bump invalidates
        // replies issued before the last pause.
        if (running) return;
        running = true;
        epoch += 1;
        try {
            client = new SourceClient((Activity) getContext(), origin);
            client.setDeviceToken(token);
            load();
        } catch (Exception exception) {
            fail(exception);
        }
    }

    void pause() {
        running = false;
        epoch += 1;
        // Drops any scheduled poll. Clearing busy lets the next resume load even if a request was
        // cut off, since its reply fails the epoch check.
        main.removeCallbacksAndMessages(null);
        busy = false;
        ready = false;
        if (client != null) {
            client.close();
            client = null;
        }
        controls();
    }

    private void controls() {
        // Input stays locked while an unconfirmed message waits for a retry.
        send.setEnabled(running && ready && !busy);
        send.setText(state.pendingID.isEmpty() ? "发送" : "重试发送");
        input.setEnabled(state.pendingID.isEmpty());
    }

    /**
     * Commits synchronously. On failure, ready is cleared, which halts send and poll until a
     * reconnect completes.
     */
    private boolean save() {
        boolean saved = preferences.edit()
                .putString("identity", state.identity)
                .putString("state", state.serialize())
                .commit();
        if (!saved) {
            notice.setText("无法保存消息，请检查设备存储后重试");
            ready = false;
            reconnect.setVisibility(VISIBLE);
        }
        return saved;
    }

    private void load() {
        // The busy guard also keeps the reconnect button from stacking a second load.
        if (!running || client == null || busy) return;
        busy = true;
        ready = false;
        controls();
        reconnect.setVisibility(GONE);
        notice.setText("正在恢复会话…");
        client.request("/requests/conversations", new Reply(this, epoch, LIST));
    }

    private void send() {
        if (!running || !ready || busy) return;
        try {
            // While a message is pending, its stored text is resent instead of the input box, so
            // the retry carries the same clientMessageId.
            JSONObject body = state.prepare(state.pendingID.isEmpty()
                    ? input.getText().toString() : state.pendingText);
            // The pending ID is persisted before the network call, so a retry after a restart
            // reuses it. If this save fails, nothing is sent.
            if (!save()) {
                controls();
                return;
            }
            busy = true;
            controls();
            render();
            notice.setText("正在发送，未确认前可使用同一消息重试…");
            // Cancels the scheduled poll; result schedules a new one once the send is answered.
            main.removeCallbacks(poll);
            client.postRequest(RequestProtocol.conversationPath(state.conversation) + "/messages",
                    body, new Reply(this, epoch, SEND));
        } catch (Exception exception) {
            // Errors from prepare, such as a different text while one is pending, end here and
            // leave busy false.
            notice.setText(exception.getMessage() == null ? "消息无效" : exception.getMessage());
            controls();
        }
    }

    private void poll() {
        if (!running || !ready || busy) return;
        try {
            busy = true;
            controls();
            // Asks only for events after the last merged seq, e.g. after=12 once seq 12 is stored.
            client.request(RequestProtocol.conversationPath(state.conversation)
                    + "/events?after=" + state.lastSeq, new Reply(this, epoch, EVENTS));
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void result(int action, JSONObject value) {
        // Clears busy first so the follow-up poll can run. Any exception while handling becomes
        // one generic fail, with ready left as it was.
        busy = false;
        try {
            if (action == LIST) {
                JSONArray conversations = value.getJSONArray("conversations");
                // With no conversation yet, busy is set again and ready stays false until the
                // CREATE reply selects the new one.
                if (conversations.length() == 0) {
                    busy = true;
                    client.postRequest("/requests/conversations", new JSONObject(),
                            new Reply(this, epoch, CREATE));
                    return;
                }
                // The last entry of the list is taken as the conversation to use.
                select(conversations.getJSONObject(conversations.length() - 1).getString("id"));
            } else if (action == CREATE) {
                select(value.getJSONObject("conversation").getString("id"));
            } else if (action == SEND) {
                // Confirmation clears the pending message, which unlocks the input for the next
                // one.
                state.accepted();
                input.setText("");
                notice.setText("消息已接收，等待客服处理");
                if (!save()) {
                    controls();
                    return;
                }
                render();
            } else if (action == EVENTS) {
                int beforeCount = state.events.length();
                state.merge(value);
                // Saves and re-renders only when events were appended; an unchanged batch just
                // updates the notice.
                if (beforeCount != state.events.length()) {
                    if (!save()) {
                        controls();
                        return;
                    }
                    render();
                    notice.setText("会话已更新");
                } else {
                    notice.setText(state.pendingID.isEmpty()
                            ? "已连接 · 等待客服回复或继续发送消息"
                            : "上一条发送结果未确认，请重试发送（不会重复提交）");
                }
            }
            ready = true;
            controls();
            main.removeCallbacks(poll);
            // Polling resumes at once after LIST, CREATE or SEND, and every 2.5 s after an EVENTS
            // reply.
            main.postDelayed(poll, action == EVENTS ? 2500 : 0);
        } catch (Exception exception) {
            fail(new IOException("服务器会话数据无效，请重试"));
        }
    }

    /**
     * conversationPath throws for an unusable ID before anything is stored. Switching to a
     * different conversation starts a fresh state for the same identity, which drops the old
     * events and any pending message.
     */
    private void select(String conversation) throws Exception {
        RequestProtocol.conversationPath(conversation);
        if (!state.conversation.equals(conversation)) {
            state = new RequestChatState(state.identity);
            state.conversation = conversation;
            input.setText("");
        }
        if (!save()) throw new IOException("无法保存会话，请检查设备存储");
        render();
    }

    private void render() {
        transcript.removeAllViews();
        // An empty log shows a placeholder line instead.
        if (state.events.length() == 0) {
            transcript.addView(text("可以描述片名、年份或想看的季数。客服状态以服务器回复为准。", 14));
        }
        for (int index = 0; index < state.events.length(); index += 1) {
            JSONObject event = state.events.optJSONObject(index);
            // Entries that are not objects are skipped rather than failing the whole render.
            if (event == null) continue;
            boolean user = "user".equals(event.optString("role"));
            String status = RequestChatState.statusLabel(event.optString("status"));
            TextView message = text((user ? "我" : "客服") + "\n"
                    + event.optString("text")
                    + (status.isEmpty() ? "" : "\n进度：" + status), 16);
            message.setTextIsSelectable(true);
            // Link detection is off, so message text stays plain.
            message.setAutoLinkMask(0);
            message.setGravity(user ? Gravity.END : Gravity.START);
            message.setBackgroundColor(user ? 0xFF24362F : 0xFF1D252E);
            LayoutParams layout = new LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMargins(user ? dp(24) : 0, dp(6), user ? 0 : dp(24), dp(6));
            transcript.addView(message, layout);
        }
        if (!state.pendingID.isEmpty()) {
            // The unconfirmed message is drawn after the confirmed events, since it has no seq
            // yet.
            transcript.addView(text("我 · 发送结果待确认，可重试\n" + state.pendingText, 15));
        }
        // Posted so the scroll runs after the new views are laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void fail(Exception exception) {
        busy = false;
        main.removeCallbacks(poll);
        // A revoked device token stops the session, erases stored chat data and hands control to
        // the revoked callback.
        if (exception instanceof SourceClient.AuthorizationRequired) {
            pause();
            clearIdentity(getContext());
            revoked.run();
            return;
        }
        notice.setText(exception instanceof IOException && exception.getMessage() != null
                ? exception.getMessage() : "连接失败，请重试");
        reconnect.setVisibility(VISIBLE);
        controls();
        // Polling retries after 6 s only when a conversation was already ready. Failures during
        // load, or after a failed save, wait for the reconnect button.
        if (running && ready) main.postDelayed(poll, 6000);
    }

    private static final class Reply implements SourceClient.Result {
        /**
         * Weak reference, so an outstanding request does not keep a discarded view alive.
         */
        private final WeakReference<RequestChatView> view;
        private final int epoch;
        private final int action;

        Reply(RequestChatView view, int epoch, int action) {
            this.view = new WeakReference<>(view);
            this.epoch = epoch;
            this.action = action;
        }

        @Override
        public void success(JSONObject value) {
            RequestChatView active = view.get();
            // Answers are applied only to a running view in the same epoch they were issued in.
            if (active != null && active.running && active.epoch == epoch) {
                active.result(action, value);
            }
        }

        @Override
        public void failure(Exception exception) {
            RequestChatView active = view.get();
            if (active != null && active.running && active.epoch == epoch) {
                active.fail(exception);
            }
        }
    }
}
