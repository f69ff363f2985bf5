/*
 * End-to-end checks of the request chat screen against the stub server. They cover input
 * validation, sending and showing the staff status, keeping the conversation across an activity
 * restart, resending a message whose reply was lost under the same id so it appears only once, and
 * falling back to activation when the stored device token is refused. Restarts destroy the
 * activity and start a new one, so everything the second activity shows comes from
 * SharedPreferences and the server.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RequestChatTest {
    @Test public void sendsRequestAndShowsStaffReplyWithStatusAcrossRestart() throws Exception {
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        Screen.click(activity, "求片");
        Screen.waitFor(() -> Screen.shows(activity, "已连接"));
        EditText input = Screen.tagged(activity, "request-chat-input");

        Screen.click(activity, "发送");
        assertTrue(Screen.shows(activity, "请输入想看的影片或补充信息"));
        // 2001 NUL characters, each replaced with one CJK character: one over the 2000-character
        // limit.
        input.setText(new String(new char[2001]).replace('\0', '长'));
        Screen.click(activity, "发送");
        assertTrue(Screen.shows(activity, "消息最多 2000 字"));

        input.setText("想看 2019 年的纪录片");
        Screen.click(activity, "发送");
        Screen.waitFor(() -> Screen.shows(activity, "进度：正在查找已配置片源"));
        assertTrue(Screen.shows(activity, "我\n想看 2019 年的纪录片"));
        // The refused long text never appears as a message.
        assertFalse(Screen.shows(activity, "长长长"));

        controller.pause().stop().destroy();
        MainActivity again = App.start().get();
        Screen.click(again, "求片");
        Screen.waitFor(() -> Screen.shows(again, "已连接"));
        assertTrue(Screen.shows(again, "进度：正在查找已配置片源"));
    }

    @Test public void unconfirmedMessageIsRetriedWithSameId() throws Exception {
        ActivityController<MainActivity> controller = App.activated();
        MainActivity activity = controller.get();
        Screen.click(activity, "求片");
        Screen.waitFor(() -> Screen.shows(activity, "已连接"));
        // The message is stored as pending and reaches the server, but its reply is lost.
        SharedPreferences chat = activity.getSharedPreferences("request-chat", Context.MODE_PRIVATE);
        JSONObject saved = new JSONObject(chat.getString("state", "{}"));
        RequestChatState state = new RequestChatState(saved.getString("identity"));
        state.conversation = saved.getString("conversation");
        JSONObject message = state.prepare("第二季什么时候上");
        chat.edit().putString("state", state.serialize()).commit();
        // A separate client delivers the same message with the activity's stored device token, so
        // the server has it while the activity never sees the reply.
        SourceClient client = new SourceClient(activity, StubServer.ORIGIN);
        client.setDeviceToken(activity.getPreferences(Context.MODE_PRIVATE)
                .getString("deviceToken:" + StubServer.ORIGIN, null));
        boolean[] reached = new boolean[1];
        client.postRequest(RequestProtocol.conversationPath(state.conversation) + "/messages", message,
                new SourceClient.Result() {
                    public void success(JSONObject value) { reached[0] = true; }
                    public void failure(Exception error) { throw new AssertionError(error); }
                });
        Screen.waitFor(() -> reached[0]);
        controller.pause().stop().destroy();

        MainActivity again = App.start().get();
        Screen.click(again, "求片");
        // The retry must reuse the pending id. The message showing exactly once means the server
        // treated it as the same message.
        Screen.click(again, "重试发送");
        Screen.waitFor(() -> Screen.shows(again, "消息已接收"));
        long sent = Screen.texts(Screen.root(again)).stream().filter("我\n第二季什么时候上"::equals).count();
        assertEquals(1, sent);
        // A confirmed retry clears the pending id in the saved state.
        assertEquals("", new JSONObject(chat.getString("state", "{}")).getString("pendingID"));
    }

    @Test public void refusedTokenInChatShowsActivation() throws Exception {
        MainActivity activity = App.activated().get();
        // Replaces the stored token before the chat opens, so the chat's first request is refused.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("deviceToken:" + StubServer.ORIGIN, "revoked-token").commit();
        Screen.click(activity, "求片");
        Screen.waitFor(() -> Screen.shows(activity, "授权已失效，请重新输入授权码"));
        assertTrue(Screen.shows(activity, "请输入授权码"));
    }
}
