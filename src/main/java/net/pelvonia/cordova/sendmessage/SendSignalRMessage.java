/*
 * Forwards in-app broadcasts to the web layer over one long-lived Cordova callback. The web side
 * first calls execute with "sendSignalRMessage", which stores that callback context and answers
 * with a result that keeps the callback open. After that, each broadcast caught by the receiver is
 * turned into JSON and sent on the same callback with keepCallback set, so the callback can fire
 * again. The receiver is registered in initialize and unregistered in onDestroy. Until the first
 * execute call, connectionCallbackContext is null and broadcasts produce no callback result,
 * though outgoing chat and command messages still post a webView message.
 */
package net.pelvonia.cordova.sendmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import gov.melvono.dx.oa.demo.R;

import java.util.ArrayList;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSignalRMessage extends CordovaPlugin {
    private static final String LOG_TAG = "SendSignalRMessageLog";

    // 接受消息的Context
    private CallbackContext connectionCallbackContext;
    /**
     * Registered on the web view's context in initialize. The null check there skips a second
     * registration while one is held.
     */
    BroadcastReceiver receiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Cleared so that results are never sent to a callback from before this initialization.
        this.connectionCallbackContext = null;
        // 注册发送消息接收广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatMsgEntity.SEND_MESSAGE_ACTION);
        filter.addAction(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION);
        filter.addAction(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION);
        filter.addAction(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
        filter.addAction(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION);
        filter.addAction(ChatMsgEntity.LOGOUT_ACTION);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Each action in the filter has its own branch. An intent whose entity extra
                    // is missing is dropped without a result.
                    if (action.equals(ChatMsgEntity.SEND_MESSAGE_ACTION)) {
                        ChatMsgEntity msgEntity = (ChatMsgEntity) intent.getSerializableExtra("sendMessageEntity");
                        if (msgEntity == null) {
                            return;
                        }
                        // Entities are only forwarded while the plugin still has a web view.
                        if (SendSignalRMessage.this.webView != null) {
                            sendSignalRMessage(msgEntity);
                        }
                    } else if (action.equals(ChatMsgEntity.LOGOUT_ACTION)) {
                        if (connectionCallbackContext != null) {
                            PluginResult r = new PluginResult(PluginResult.Status.OK, "app_logout");
                            r.setKeepCallback(true);
                            connectionCallbackContext.sendPluginResult(r);
                        }
                    } else if (action.equals(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION)) {
                        ChatMsgEntity msgEntity = (ChatMsgEntity) intent.getSerializableExtra("sendCommandMessageEntity");
                        if (msgEntity == null) {
                            return;
                        }
                        if (SendSignalRMessage.this.webView != null) {
                            sendSignalRCommandMessage(msgEntity);
                        }
                    } else if (action.equals(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION)) {
                        // The join branch reads the current custom groups from the local database.
                        // When there are none, nothing is sent.
                        ArrayList<CustomGroupInfo> customGroupInfoArrayList = DBManager.getInstance(context).queryMyCustomGroup();
                        if (customGroupInfoArrayList.size() == 0) {
                            return;
                        }
                        if (connectionCallbackContext != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MsgContentType", 6);
                                StringBuilder str = new StringBuilder();
                                for (CustomGroupInfo group : customGroupInfoArrayList) {
                                    str.append(group.groupId).append(",");
                                }
                                // Drops the trailing comma: groups 3 and 7 give "3,7," and then
                                // "3,7". The emptiness check above ensures there is at least one
                                // id.
                                jsonObject.put("TeamIds", str.toString().substring(0, str.length() - 1));
                            } catch (JSONException ex) {
                                // Should never happen
                            }
                            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
                            r.setKeepCallback(true);
                            connectionCallbackContext.sendPluginResult(r);
                        }
                    } else if (action.equals(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION)) {
                        if (connectionCallbackContext != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MsgContentType", 7);
                                // If the extra is absent the value is null, and org.json's put
                                // then leaves TeamId out of the object.
                                jsonObject.put("TeamId", intent.getStringExtra("quitCustomGroupId"));
                            } catch (JSONException ex) {
                                // Should never happen
                            }
                            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
                            r.setKeepCallback(true);
                            connectionCallbackContext.sendPluginResult(r);
                        }
                    } else if (action.equals(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION)) {
                        if (connectionCallbackContext != null) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // The join, leave and query results differ by MsgContentType 6, 7
                                // or 8. The query result carries no other key.
                                jsonObject.put("MsgContentType", 8);
                            } catch (JSONException ex) {
                                // Should never happen
                            }
                            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
                            r.setKeepCallback(true);
                            connectionCallbackContext.sendPluginResult(r);
                        }
                    }
                }
            };
            // On API 33 and above, the receiver is registered as not exported, so broadcasts from
            // other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                webView.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                webView.getContext().registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("sendSignalRMessage")) {// Web JS端先Call本方法进行连接
            // A later call replaces the stored context, so only the most recent web caller
            // receives the broadcast results.
            connectionCallbackContext = callbackContext;
            ConfigHelper.setSignalRStatus(cordova.getActivity(), true);
            // The reply is sent with keepCallback so the same callback stays open for the results
            // sent from onReceive.
            PluginResult r = new PluginResult(PluginResult.Status.OK, "firstCallIgnore");
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. Any
        // exception is logged, and the field is nulled in finally either way.
        if (receiver != null) {
            try {
                webView.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error unregistering receiver: " + e.getMessage(), e);
            } finally {
                receiver = null;
            }
        }
    }

    /**
     * Builds the outgoing chat message JSON from the entity and sends it on the kept callback when
     * one is stored. The webView message at the end is posted even when no callback is stored.
     */
    private void sendSignalRMessage(ChatMsgEntity msgEntity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", msgEntity.getMsgId());
            jsonObject.put("UserId", msgEntity.getUserId());
            jsonObject.put("SendToUserId", msgEntity.getSendToUserId());
            // teamName is added only when both hold: the target id is at least the configured
            // start id, and app_use_signalr does not parse as "true" (Boolean.parseBoolean gives
            // false for anything else). An unknown group gives an empty name.
            if (Integer.parseInt(msgEntity.getSendToUserId()) >= Integer.parseInt(cordova.getActivity().getString(R.string.app_team_message_start_id)) && !Boolean.parseBoolean(cordova.getActivity().getString(R.string.app_use_signalr))) {
                CustomGroupInfo group = DBManager.getInstance(cordova.getActivity()).queryCustomGroupByNotifyId(Integer.parseInt(msgEntity.getSendToUserId()));
                jsonObject.put("teamName", group != null ? group.groupName : "");
            }
            jsonObject.put("NotifyId", msgEntity.getNotifyId());
            jsonObject.put("RealName", msgEntity.getName());
            jsonObject.put("SendDate", msgEntity.getSendDate());
            jsonObject.put("HeadUrl", msgEntity.getHeadUrl());
            // Content types 0 to 3 map to the text, image, audio and video names. Any other type
            // adds no MsgContentType or content keys. The image case sets AudioTime only when the
            // entity has a time.
            switch (msgEntity.getMsgContentType()) {
                case 0:
                    jsonObject.put("MsgContentType", "IMCT_TEXT");
                    jsonObject.put("MsgContent", msgEntity.getText());
                    break;
                case 1:
                    jsonObject.put("MsgContentType", "IMCT_IMG");
                    jsonObject.put("ResourceUrl", msgEntity.getUploadedResourceUrl());
                    if(msgEntity.getTime() != null){
                        jsonObject.put("AudioTime", msgEntity.getTime());
                    }
                    break;
                case 2:
                    jsonObject.put("MsgContentType", "IMCT_AUDIO");
                    jsonObject.put("AudioTime", msgEntity.getTime());
                    jsonObject.put("ResourceUrl", msgEntity.getUploadedResourceUrl());
                    jsonObject.put("AudioIsAutoPlay", msgEntity.getAudioIsAutoPlay());//控制webView是否自动播放
                    break;
                case 3:
                    jsonObject.put("MsgContentType", "IMCT_VIDEO");
                    jsonObject.put("AudioTime", msgEntity.getTime());
                    jsonObject.put("ResourceUrl", msgEntity.getUploadedResourceUrl());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // Should never happen
        }
        if (connectionCallbackContext != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
            r.setKeepCallback(true);
            connectionCallbackContext.sendPluginResult(r);
        }
        webView.postMessage("SendSignalRMessage", "发送成功");
    }

    /**
     * Command messages use fixed empty or zero values for the display fields and the raw numeric
     * MsgContentType rather than a name. SendDate is the time of forwarding.
     */
    private void sendSignalRCommandMessage(ChatMsgEntity msgEntity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", msgEntity.getMsgId());
            jsonObject.put("UserId", msgEntity.getUserId());
            jsonObject.put("SendToUserId", msgEntity.getSendToUserId());
            jsonObject.put("NotifyId", 0);
            jsonObject.put("RealName", "");
            jsonObject.put("SendDate", ToolHelper.getCurrentDateTime());
            jsonObject.put("HeadUrl", "");
            jsonObject.put("MsgContentType", msgEntity.getMsgContentType());
            jsonObject.put("MsgContent", msgEntity.getText());
            jsonObject.put("ResourceUrl", "");
            jsonObject.put("AudioTime", "");
            jsonObject.put("AudioIsAutoPlay", false);
        } catch (JSONException e) {
            // Should never happen
        }
        if (connectionCallbackContext != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonObject);
            r.setKeepCallback(true);
            connectionCallbackContext.sendPluginResult(r);
        }
        // Posted whether or not a callback is stored, as in sendSignalRMessage.
        webView.postMessage("SendSignalRCommandMessage", "发送成功");
    }
}
