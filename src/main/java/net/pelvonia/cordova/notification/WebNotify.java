/*
 * Cordova plugin that takes notification calls from the web layer and hands them to
 * OfflineMsgHelper on a Cordova thread-pool thread. execute returns true at once for "notifyMsg"
 * and "notifyCommand" and false for any other action, and the callback context is never given a
 * result. For "notifyMsg" the args array is positional, and the number at index 2 picks the path.
 * Below 60141230, the message is built as a user message and sent with sendMsgToClient. Otherwise
 * the threshold is subtracted and a group message is sent with sendMsgToMySelf.
 */
package net.pelvonia.cordova.notification;

import android.content.Context;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WebNotify extends CordovaPlugin {
    private static final String TAG = "WebNotify";

    private Context context;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Application context, kept for use by the pool-thread tasks below.
        context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("notifyMsg".equals(action)) {
            // The work runs off the calling thread, so JSON errors are only logged and never
            // reported back to the web caller.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Integer.parseInt(args.getString(2)) < 60141230) {//<60141230发送者为用户
                            // Messages whose sender at index 1 is the current user are ignored,
                            // and nothing is sent.
                            if (CurrentUser.getUserId().equals(args.getString(1))) {//若消息发送者是自己
                                return;
                            }
                            int sendToUserId = Integer.parseInt(args.getString(2));
                            int ChatMode = ToolHelper.getChatModeBySendToUserId(context, sendToUserId);
                            ChatMsgEntity entity = OfflineMsgHelper.getChatMsgEntity(context,
                                    args.getString(0),//MsgId
                                    args.getString(1),//UserId
                                    args.getInt(3),//NotifyId
                                    args.getString(2),//SendToUserId
                                    args.getString(9),//SendDate
                                    args.getString(4),//RealName
                                    args.getString(5),//HeadUrl
                                    args.getString(12),//MsgContentType
                                    args.getString(10),//MsgContent
                                    args.getString(7),//Time
                                    args.getString(6),//ResourceUrl
                                    ChatMode,//ChatMode
                                    true, args.getBoolean(13));
                            // The values at index 8 and index 11 are passed alongside the entity.
                            // On this path the entity flags are set to true and to the boolean at
                            // index 13.
                            OfflineMsgHelper.sendMsgToClient(context, entity, args.getInt(8), args.getString(11));

                        } else {//>=60141230发送者为群
                            // Example: index 2 holding "60141235" gives "5". That value is both
                            // the chat-mode lookup key and the SendToUserId on the entity. Both
                            // entity flags are false on this path.
                            String _SendToUserIdTemp = String.valueOf(Integer.parseInt(args.getString(2)) - 60141230);
                            int sendToUserId = Integer.parseInt(_SendToUserIdTemp);
                            int ChatMode = ToolHelper.getChatModeBySendToUserId(context, sendToUserId);
                            ChatMsgEntity entity = OfflineMsgHelper.getChatMsgEntity(context,
                                    args.getString(0),//MsgId
                                    args.getString(1),//UserId
                                    args.getInt(3),//NotifyId
                                    _SendToUserIdTemp,//SendToUserId
                                    args.getString(9),//SendDate
                                    args.getString(4),//RealName
                                    args.getString(5),//HeadUrl
                                    args.getString(12),//MsgContentType
                                    args.getString(10),//MsgContent
                                    args.getString(7),//Time
                                    args.getString(6),//ResourceUrl
                                    ChatMode,//ChatMode
                                    false, false);
                            OfflineMsgHelper.sendMsgToMySelf(context, entity);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Returns before the queued task runs, so the result only says that the action was
            // accepted.
            return true;
        } else if (action.equals("notifyCommand")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Index 0 is passed unchanged as the command text.
                        OfflineMsgHelper.execCommand(context, args.getString(0));// command
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }

}
