/*
 * Fetches the signed-in user's offline chat messages and server commands, saves them into the
 * local chat history, and surfaces them through status-bar notifications and app broadcasts.
 * getMyOfflineMessage posts a small multipart form and splits the reply into five sections. It
 * hands each of the first four message arrays to notifyOfflineMsg and each entry of the fifth to
 * execCommand. After each handled section it calls offlineMsgReceived, which posts back the
 * message ids gathered in the shared static sbMsgId. notifyOfflineMsg separates messages from
 * others from messages the current user sent, and feeds them through sendMsgToClient or
 * sendMsgToMySelf; these build ChatHistoryInfo rows, write them via DBManager and broadcast to the
 * main frame and open chat windows. The remaining public methods send broadcasts that adjust
 * unread counters, request a location fix or carry outgoing commands.
 */
package net.pelvonia.android.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.businesstrip.AppBusinessTripAuditList;
import net.pelvonia.android.businesstrip.BusinessTripInfo;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.leave.UserLeaveAuditList;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.main.FriendRequestView;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.main.UserOverWorkAuditList;
import net.pelvonia.android.main.WorkFlowData;
import net.pelvonia.android.overseas.UserOverSeasAuditList;
import net.pelvonia.android.overseas.UserOverSeasInfo;
import net.pelvonia.android.overwork.AppOverWorkInfo;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.work.announce.AnnounceDetails;
import net.pelvonia.android.work.plan.WorkPlanList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so no instance is ever needed; sbMsgId is the one field that methods
 * write to, and it is shared by all callers.
 */
public class OfflineMsgHelper {
    private static final String TAG = "OfflineMsgHelper";

    /**
     * Comma-terminated list of MSGID values appended by notifyOfflineMsg during one
     * getMyOfflineMessage pass and sent by offlineMsgReceived. It is reset only at the start of a
     * pass, not between sections, so the acknowledgement for a later section also carries the ids
     * of earlier ones: ids A then B give "A,B,".
     */
    private static StringBuilder sbMsgId = new StringBuilder();

    /**
     * Vibration pattern in milliseconds used when the sound type setting is "default": wait 0,
     * vibrate 300, pause 200, vibrate 300.
     */
    private static long[] defaultVibrate = {0, 300, 200, 300};

    /**
     * Runs the whole offline fetch synchronously on the calling thread, with blocking network
     * calls and database writes, so it has to be called off the Android main thread, where network
     * access is rejected. Every exception, including a malformed reply, is caught at the bottom
     * and only printed, so the caller never learns whether anything was fetched.
     */
    public static void getMyOfflineMessage(Context context) {
        try {
            // Starting a fresh builder scopes the acknowledged ids to this pass; without it, ids
            // from an earlier run would be reported again.
            sbMsgId = new StringBuilder();
            // Access key, user id and group notify id are appended to the query string as they
            // are, without URL encoding, so they must already be URL-safe text.
            URL url = new URL(ConfigHelper.getServerWebRoot(context)
                    + context.getResources().getString(R.string.server_get_offline_message_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId()
                    + "&gpntid=" + CurrentUser.getGroupNotifyId());

            HttpURLConnection conn;
            // HTTPS is chosen by a stored setting. When the server_real_https resource does not
            // parse as true, ToolHelper.trustAllHosts runs before the connection opens and
            // ToolHelper.DO_NOT_VERIFY becomes the hostname verifier. The cast to
            // HttpsURLConnection needs the server root to be an https URL whenever this setting is
            // on; otherwise it throws and the outer catch ends the call.
            if(ConfigHelper.getUseHttps(context)) {
                // 如果不是真实证书，而使用生成的假证书，则需要对Http访问进行处理
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                conn = https;
                // 如果不是真实证书，而使用生成的假证书，则需要重写hostname验证
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // Timeout resources are read as whole seconds and multiplied into milliseconds, so
            // "30" becomes 30000; a non-numeric resource throws NumberFormatException before any
            // request is made.
            conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // setDoOutput(true) above is what lets getOutputStream be used for the body; the
            // request method must be set before connect.
            conn.setRequestMethod ( "POST" ) ;

            // The body is a single multipart form field whose boundary matches the Content-Type
            // header below. The full payload is "--+++++\r\nContent-Disposition: form-data;
            // name=\"getMyOfflineMessage\";\r\n\r\nIWantToGetMyOfflineMessage" followed by the
            // footer "\r\n--+++++--\r\n".
            String boundary = "+++++";
            String end = "\r\n";
            String twoHyphens = "--";
            String NEWLINE = "\r\n";
            String tag = "getMyOfflineMessage"; // Tag which will be used for retrieval of data in server

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(twoHyphens).append(boundary).append(NEWLINE);
            stringBuilder.append("Content-Disposition: form-data; name=\"").append(tag).append("\";");
            stringBuilder.append(NEWLINE).append(NEWLINE).append("IWantToGetMyOfflineMessage");
            // Content set to tag
            byte[] outputBytes = stringBuilder.toString().getBytes("UTF-8");

            byte[] footerBytes = (end + twoHyphens + boundary	+ twoHyphens + end).getBytes("UTF-8");

            OutputStream outputStream = null;
            InputStream inputStream = null;

            conn.connect();

            try {
                outputStream = conn.getOutputStream();
                outputStream.write(outputBytes);// 写要POST的内容
                outputStream.write(footerBytes);
                outputStream.flush();
            } finally {
                // The output stream is closed before getResponseCode, which sends the request and
                // waits for the status line; a failed write skips straight to the outer catch.
                DownloadHelper.safeClose(outputStream);
            }

            // For a status of 400 or above HttpURLConnection.getInputStream throws an IOException,
            // so error replies never reach the parsing below and end in the outer catch.
            int response = conn.getResponseCode();            //获得服务器的响应码
            Log.d(TAG, "response code: " + response);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result = "";
            try {
                inputStream = conn.getInputStream();
                // getContentLength returns -1 when the server sends no length, so the buffer then
                // starts at 1024 bytes and grows as needed; a declared length of 5000 presizes it
                // to 5000.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer
                // it never returns 0 here.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                result = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d(TAG, "got response from server");
            // The log line is capped at 256 characters; shorter replies are logged whole.
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            // The reply is expected to hold five sections separated by the literal "#20141230#",
            // each of the form "flag#payload": sections 1 to 4 carry JSON message arrays and
            // section 5 a command array. If the reply has fewer sections, the out-of-range index
            // throws, the outer catch ends the method, and sections already handled stay
            // processed.
            String[] arr = result.split("#20141230#");

            if(response == 200)
            {
                // A flag other than "true" (case ignored) skips the section, and no
                // acknowledgement is sent for it; only a[1], the text between the first and second
                // '#', is parsed as JSON.
                String[] a = arr[0].split("#");
                if(Boolean.parseBoolean(a[0])) {
                    JSONArray ja = new JSONArray(a[1]);
                    notifyOfflineMsg(ja, context);
                    // Acknowledgement type "1" goes out only after notifyOfflineMsg returns, so
                    // the id list already holds every MSGID of this section, including those
                    // skipped as already stored.
                    offlineMsgReceived(context, "1");
                }

                // Sections 2 to 4 repeat the same steps with acknowledgement types "2", "3" and
                // "4"; reassigning a means each section's flag is read afresh.
                a = arr[1].split("#");
                if(Boolean.parseBoolean(a[0])) {
                    JSONArray ja = new JSONArray(a[1]);
                    notifyOfflineMsg(ja, context);
                    offlineMsgReceived(context, "2");
                }

                a = arr[2].split("#");
                if(Boolean.parseBoolean(a[0])) {
                    JSONArray ja = new JSONArray(a[1]);
                    notifyOfflineMsg(ja, context);
                    offlineMsgReceived(context, "3");
                }

                a = arr[3].split("#");
                if(Boolean.parseBoolean(a[0])) {
                    JSONArray ja = new JSONArray(a[1]);
                    notifyOfflineMsg(ja, context);
                    offlineMsgReceived(context, "4");
                }

                // Split on "#cmd#" rather than '#', so the '#'-separated fields inside each
                // MSGCONTENT stay intact in the JSON text.
                a = arr[4].split("#cmd#");
                if(Boolean.parseBoolean(a[0])) {
                    try {
                        JSONArray ja = new JSONArray(a[1]);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject object = ja.getJSONObject(i);
                            // Commands run in array order; they do not append to sbMsgId, so the
                            // type "5" acknowledgement carries whatever ids the message sections
                            // collected.
                            execCommand(context, object.getString("MSGCONTENT"));
                        }
                        offlineMsgReceived(context, "5");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the handled message ids back: the receivedMsgParam form field carries "type#ids" with
     * ids the current sbMsgId text, so type "2" after ids m1 and m2 were collected sends
     * "2#m1,m2,". Connection setup, timeouts and reply reading mirror getMyOfflineMessage, and any
     * failure is printed and swallowed.
     */
    private static void offlineMsgReceived(Context context, String type) {
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(context)
                    + context.getResources().getString(R.string.server_offline_message_received_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId());

            HttpURLConnection conn;
            if(ConfigHelper.getUseHttps(context)) {
                // 如果不是真实证书，而使用生成的假证书，则需要对Http访问进行处理
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                conn = https;
                // 如果不是真实证书，而使用生成的假证书，则需要重写hostname验证
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod ( "POST" ) ;

            String boundary = "+++++";
            String end = "\r\n";
            String twoHyphens = "--";
            String NEWLINE = "\r\n";
            String tag = "receivedMsgParam"; // Tag which will be used for retrieval of data in server

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(twoHyphens).append(boundary).append(NEWLINE);
            // The payload is read from the static sbMsgId, so this method must run after
            // notifyOfflineMsg has processed the section it acknowledges.
            stringBuilder.append("Content-Disposition: form-data; name=\"").append(tag).append("\";").append(NEWLINE).append(NEWLINE).append(type + "#" + sbMsgId.toString());
            // Content set to tag
            byte[] outputBytes = stringBuilder.toString().getBytes("UTF-8");

            byte[] footerBytes = (end + twoHyphens + boundary +	twoHyphens + end).getBytes("UTF-8");

            OutputStream outputStream = null;
            InputStream inputStream = null;

            conn.connect();

            try {
                outputStream = conn.getOutputStream();
                outputStream.write(outputBytes);// 写要POST的内容
                outputStream.write(footerBytes);
                outputStream.flush();
            } finally {
                DownloadHelper.safeClose(outputStream);
            }

            int response = conn.getResponseCode();            //获得服务器的响应码
            Log.d(TAG, "response code: " + response);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result = "";
            try {
                inputStream = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                result = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            String[] arr = result.split("#");

            if(response == 200)
            {
                Boolean.parseBoolean(arr[0]);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Processes one JSON array of offline messages. Each entry appends its MSGID to sbMsgId and is
     * skipped if already stored; otherwise SENDTOUSERID below 60141230 takes the received branch
     * and larger values the self-sent branch, where 60141230 is subtracted to get the real target.
     * Only the first message per sender (or per target on the self-sent side) is kept for full
     * delivery with notification; later ones go straight to history. Direct rows are written in
     * one batch after the loop, then the kept messages are delivered.
     */
    private static void notifyOfflineMsg(JSONArray ja, Context context) {
        // Holds at most one entity per sender USERID; each is later passed to sendMsgToClient,
        // which raises the notification and stores the row.
        ArrayList<ChatMsgEntity> notifyConversionList = new ArrayList<ChatMsgEntity>();
        // Holds at most one self-sent entity per real target id; each is later passed to
        // sendMsgToMySelf.
        ArrayList<ChatMsgEntity> mySelfConversionList = new ArrayList<ChatMsgEntity>();
        // Rows for the second and later messages of a sender or target within this array, written
        // together after the loop.
        ArrayList<ChatHistoryInfo> cleanChatHistoryInfoList = new ArrayList<ChatHistoryInfo>();

        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject object = ja.getJSONObject(i);
                // The id is appended before the duplicate check, so messages already stored
                // locally are still acknowledged to the server.
                sbMsgId.append(object.getString("MSGID") + ",");

                // 如果本地记录已存在此消息则不作处理
                if(DBManager.getInstance(context).existMsg(object.getString("MSGID")))
                    continue;

                int sendToUserId = Integer.parseInt(object.getString("SENDTOUSERID"));

                boolean realMsgType;
                // SENDTOUSERID 42 takes the received branch with target 42, while 60141272 takes
                // the self-sent branch with realSendToUserId 42.
                if(sendToUserId < 60141230)
                    realMsgType = true;
                else
                    realMsgType = false;

                // In the received branch, entries whose USERID is the current user are dropped
                // entirely: they are neither stored nor notified.
                if(realMsgType) {
                    // 如果发给自己的消息，而不是自己回复别人的消息，则为正常消息
                    if(!CurrentUser.getUserId().equals(object.getString("USERID"))) {
                        // 根据发送给谁，来判别是哪一种聊天模式
                        int chatMode = ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(object.getString("SENDTOUSERID")));

                        // Built with msgType true and needPlayAudio false, so sendMsgToClient
                        // never tries to auto-download audio for these offline messages.
                        ChatMsgEntity tempEntity = getChatMsgEntity(context, object.getString("MSGID"), object.getString("USERID"), object.getInt("NOTIFYID"),
                                object.getString("SENDTOUSERID"), object.getString("SENDDATE"), object.getString("REALNAME"),
                                object.getString("HEADURL"), object.getString("MSGCONTENTTYPE"), object.getString("MSGCONTENT"),
                                object.getString("AUDIOTIME"), object.getString("RESOURCEURL"), chatMode, true, false);

                        if(notifyConversionList.size() == 0) {
                            notifyConversionList.add(tempEntity);
                        } else {
                            // The lookup compares only the sender USERID, so two messages from one
                            // person in different conversations count as the same sender.
                            boolean notifyExist = hasItemFromUser(notifyConversionList, object.getString("USERID"));
                            if(!notifyExist) {
                                notifyConversionList.add(tempEntity);
                            } else {
                                // 直接更新历史记录
                                ChatHistoryInfo currentItem = parseChatHistoryInfo(context, tempEntity, false);

                                // The row is built with markRead false, so it is stored unread; no
                                // media is downloaded on this path, only the local paths are
                                // recorded.
                                cleanChatHistoryInfoList.add(currentItem);
                            }
                        }
                    }
                } else {
                    // Subtracting the offset restores the target id, which then drives the chat
                    // mode, the dedupe lookup and the cache folder names.
                    int realSendToUserId = Integer.parseInt(object.getString("SENDTOUSERID")) - 60141230;
                    // 根据发送给谁，来判别是哪一种聊天模式
                    int chatMode = ToolHelper.getChatModeBySendToUserId(context, realSendToUserId);

                    // msgType false is stored by parseMySelfChatHistoryInfo as the text "false" in
                    // the row.
                    ChatMsgEntity tempEntity = getChatMsgEntity(context, object.getString("MSGID"), object.getString("USERID"), object.getInt("NOTIFYID"),
                            realSendToUserId + "", object.getString("SENDDATE"), object.getString("REALNAME"),
                            object.getString("HEADURL"), object.getString("MSGCONTENTTYPE"), object.getString("MSGCONTENT"),
                            object.getString("AUDIOTIME"), object.getString("RESOURCEURL"), chatMode, false, false);

                    if(mySelfConversionList.size() == 0) {
                        mySelfConversionList.add(tempEntity);
                    } else {
                        // Dedupe is by real target id here, so only the first self-sent message to
                        // each target is routed through sendMsgToMySelf.
                        boolean notifyExist = hasItemToUser(mySelfConversionList, realSendToUserId + "");
                        if(!notifyExist) {
                            mySelfConversionList.add(tempEntity);
                        } else {
                            // 直接更新历史记录
                            ChatHistoryInfo currentItem = parseMySelfChatHistoryInfo(context, tempEntity);
                            // parseMySelfChatHistoryInfo, called just before, sets the local
                            // image, audio or video path on tempEntity that this download writes
                            // to, so it must stay first. Text (type 0) needs no download and stays
                            // successful, an unknown type counts as failed, and a failed download
                            // leaves the row out of history.
                            boolean downloadSuccess = true;
                            switch (tempEntity.getMsgContentType()) {
                                case 0:
                                    break;
                                case 1:
                                    String imgUrl = tempEntity.getImgUrl();
                                    String tmpLocalImgFile = tempEntity.getLocalImgFile();
                                    downloadSuccess = downloadHttpResource(imgUrl, tmpLocalImgFile);
                                    break;
                                case 2:
                                    String audioUrl = tempEntity.getAudioUrl();
                                    String localAudioFile = tempEntity.getLocalAudioFile();
                                    downloadSuccess = downloadHttpResource(audioUrl, localAudioFile);
                                    break;
                                case 3:
                                    String videoUrl = tempEntity.getVideoUrl();
                                    String localVideoFile = tempEntity.getLocalVideoFile();
                                    downloadSuccess = downloadHttpResource(videoUrl, localVideoFile);
                                    break;
                                default:
                                    downloadSuccess = false;
                                    break;
                            }
                            if(downloadSuccess) {
                                cleanChatHistoryInfoList.add(currentItem);
                            }
                        }
                    }
                }
            }
            // The batch is written before the kept messages are delivered, so for a sender with
            // three offline messages the second and third rows are stored before the first reaches
            // sendMsgToClient.
            DBManager.getInstance(context).addChatHistory(cleanChatHistoryInfoList);
            for(ChatMsgEntity item : mySelfConversionList) {
                sendMsgToMySelf(context, item);
            }
            for(ChatMsgEntity item : notifyConversionList) {
                sendMsgToClient(context, item, 0, "");
            }
        } catch (JSONException e) {
            // A malformed entry ends processing of the whole array: nothing collected is stored or
            // delivered, but the ids appended before it stay in sbMsgId and are acknowledged by
            // the caller.
            e.printStackTrace();
        }
    }

    /**
     * Splits a command on '#' and dispatches on field 0; the meaning of later positional fields
     * depends on the command. A command with too few fields throws ArrayIndexOutOfBoundsException
     * to the caller, and unknown command names are ignored.
     */
    public static void execCommand(Context context, String cmd) {
        String[] arr = cmd.split("#");
        // Fields: 1 group notify id, 2 flag, 3 user id, 4 group id. A command naming the current
        // user in field 3 is ignored; when field 2 parses as true the main frame is told to drop
        // the group, otherwise that member and their chat rows for the group are deleted locally.
        if(arr[0].equals("QuitCustomGroup")) {
            if(arr[3].equals(CurrentUser.getUserId()))
                return;

            // 若我退出了此自定义组
            // 发送广播给MainActivity给我的UI界面中删除此自定义小组项
            if(Boolean.parseBoolean(arr[2])) {
                Intent intent = new Intent(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION);
                intent.putExtra("groupNotifyId", arr[1]);
                intent.putExtra("groupId", arr[4]);

                context.sendBroadcast(intent);
            } else {
                DBManager.getInstance(context).delCustomGroupPeople(arr[4], Integer.parseInt(arr[3]));
                DBManager.getInstance(context).delCustomGroupUserChat(arr[3], arr[1]);
            }
        } else if(arr[0].equals("AddNewCustomGroup")) {
            // 若本地不存在此自定义组
            if(!DBManager.getInstance(context).customGroupExist(Integer.parseInt(arr[1]))) {
                // 将自己的自定义信息写入本地数据表
                // 从服务器端下载相应的自定义组信息和自定义组用户信息
                boolean isOk = downloadCustomGroupData(context, arr[1]);
                // Field 1 is the group notify id. The main frame hears of the new group only when
                // the download and both table writes succeed and the stored group can be read back
                // by that id.
                if(isOk) {
                    CustomGroupInfo item = DBManager.getInstance(context).queryCustomGroupByNotifyId(Integer.parseInt(arr[1]));
                    if(item != null) {
                        // 在主框架窗口中动态添加刚通过邀请生成的新的自定义组
                        Intent intent = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("customGroupEntity", item);
                        intent.putExtras(bundle);

                        context.sendBroadcast(intent);
                    }
                }
            }
        } else if(arr[0].equals("UpdateCustomGroupName")) {
            // 发送广播给MainActivity给我的UI界面中更新此自定义小组名称
            Intent intent = new Intent(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION);
            intent.putExtra("newGroupName", arr[2]);
            intent.putExtra("groupNotifyId", arr[1]);
            context.sendBroadcast(intent);
        } else if(arr[0].equals("AddCustomGroupPerson")) {

            //若本地已存在此自定义组，则将新的自定义组成员更新到自定义组用户信息表中
            if(DBManager.getInstance(context).customGroupExist(arr[1])) {
                // Field 1 is the group id, field 2 a comma-separated list of user ids and field 3
                // the group notify id used when the group must be downloaded. The current user is
                // left out: with current user 9, "7,9,12" adds member rows for 7 and 12.
                ArrayList<CustomGroupPeopleInfo> list = new ArrayList<CustomGroupPeopleInfo>();
                String[] arrSystemGroup = arr[2].split(",");
                for(int n=0; n<arrSystemGroup.length; n++) {
                    // 如果加入的组成员不是自己，则加入到集合中
                    if(!CurrentUser.getUserId().equals(arrSystemGroup[n])) {
                        CustomGroupPeopleInfo peopleItem = new CustomGroupPeopleInfo();
                        peopleItem.userId = Integer.parseInt(arrSystemGroup[n]);
                        peopleItem.groupId = arr[1];
                        // joinTime is the device's current time formatted by
                        // ToolHelper.dateTimeFormater.
                        peopleItem.joinTime = ToolHelper.dateTimeFormater.get().format(Calendar.getInstance()
                                .getTime());
                        list.add(peopleItem);
                    }
                }

                DBManager.getInstance(context).addCustomGroupPeople(list);
            } else {
                // 若本地不存在此自定义组
                // 从服务器下载最新的自定义组信息和用户信息并写入本地
                try {
                    // Only this branch catches exceptions; a non-numeric user id in the branch
                    // above propagates to the caller.
                    boolean isOk = downloadCustomGroupData(context, arr[3]);
                    if(isOk) {
                        CustomGroupInfo item = DBManager.getInstance(context).queryCustomGroupByNotifyId(Integer.parseInt(arr[3]));
                        if(item != null) {
                            // 在主框架窗口中动态添加刚通过邀请生成的新的自定义组
                            Intent intent = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("customGroupEntity", item);
                            intent.putExtras(bundle);

                            context.sendBroadcast(intent);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(arr[0].equals("RemoveCustomGroupPerson")) {
            // 若移除的不是我，则从自定义组人员信息中删除
            if(DBManager.getInstance(context).customGroupExist(arr[1])) {
                // 若是移除我
                if(CurrentUser.getUserId().equals(arr[2])) {
                    // 发送广播给MainActivity给我的UI界面中删除此自定义小组项并提示用户
                    Intent intent = new Intent(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION);
                    // Field 1 is the group id, field 2 the removed user id and field 3 the group
                    // notify id; nothing happens when the group is not stored locally.
                    intent.putExtra("groupNotifyId", arr[3]);
                    intent.putExtra("groupId", arr[1]);

                    context.sendBroadcast(intent);

                    // 我发送结束小组会话的命令
                    if(!Boolean.parseBoolean(context.getString(R.string.app_use_signalr))) {
                        // With the app_use_signalr resource set to true, only the UI removal
                        // broadcast above goes out.
                        Intent quitCustomGroupAction = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
                        quitCustomGroupAction.putExtra("quitCustomGroupId", arr[1]);

                        context.sendBroadcast(quitCustomGroupAction);
                    }
                } else {
                    // For another member, the member row and that member's chat rows for the group
                    // are removed, as in QuitCustomGroup but with group id and user id read from
                    // fields 1 and 2.
                    DBManager.getInstance(context).delCustomGroupPeople(arr[1], Integer.parseInt(arr[2]));
                    DBManager.getInstance(context).delCustomGroupUserChat(arr[2], arr[3]);
                }
            }
        } else if(arr[0].equals("ReceiveWorkFlowTask")) {
            // 如果接收到流程待办，则通过本地广播发消息给主框架窗口，称接收到新的流程待办，让主框架窗口动态更新信息
            // 通过另一个广播信号把新接收到的flowId发送给工作流仪表盘窗口，让工作流仪表盘窗口动态更新信息
            Intent mainFrameIntent = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION);
            mainFrameIntent.putExtra("flowId", arr[1]);
            context.sendBroadcast(mainFrameIntent);

            Intent workFlowWindowIntent = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION);
            workFlowWindowIntent.putExtra("flowId", arr[1]);
            context.sendBroadcast(workFlowWindowIntent);

            // 更新最新数量信息
            updateHomePageNum(context, 4, 3);

            // Field 8 is the workflow name and fields 1, 2 and 4 the flow, work and flow notify
            // ids; field 4 is also the notification id, so a newer task with the same notify id
            // replaces the earlier notification.
            Intent intent = new Intent(context, WorkFlowData.class);
            intent.putExtra("workFlowName", arr[8]);
            intent.putExtra("flowId", arr[1]);
            intent.putExtra("workId", arr[2]);
            intent.putExtra("flowNotifyId", arr[4]);

            // 当前工作流类型
            ConfigHelper.setCurrentSelectedFlow(context, arr[8]+"#"+arr[1]+"#"+arr[4]);

            // Fields 5, 6 and 7 supply the title, the user id whose cached head image becomes the
            // large icon, and the text.
            showMsgNotify(context, Integer.parseInt(arr[4]), arr[5], arr[6], arr[7], 0, "", intent);
        } else if(arr[0].equals("ReceiveAddWorkPlanLogTask")) {
            // 更新最新数量信息
            updateWorkModuleNum(context, 1, 3);
            updateHomePageNum(context, 2, 3);

            // Field 1 is the plan id and field 2 serves as notifying user id, notification id and
            // icon user id; both are parsed as int, so non-numeric values throw.
            Intent intent = new Intent(context, WorkPlanList.class);
            intent.putExtra("planId", Integer.parseInt(arr[1]));
            intent.putExtra("notifyUserId", Integer.parseInt(arr[2]));

            showMsgNotify(context, Integer.parseInt(arr[2]), "任务计划更新", arr[2], arr[3], 0, "", intent);
        } else if(arr[0].equals("ReceiveAnnounceTask")) {
            // 更新最新数量信息
            updateWorkModuleNum(context, 2, 3);
            updateHomePageNum(context, 1, 3);

            Intent intent = new Intent(context, AnnounceDetails.class);
            intent.putExtra("announceId", arr[1]);
            intent.putExtra("needUpdateRead", true);

            // A fixed notification id of 20141230 and user id "0" show the app icon and make each
            // announcement replace the previous one; the PendingIntent shares that request code,
            // and FLAG_UPDATE_CURRENT swaps in the latest announceId.
            showMsgNotify(context, 20141230, "通知公告", "0", "您收到一个新的公告", 0, "", intent);
        }
        else if(arr[0].equals("RequestMyLocation")) {
            // Only a location broadcast is sent; any sender fields after the command name are not
            // read here.
            requestMyCurrentLocation(context);
        }
        else if(arr[0].equals("ReceiveOverWorkApplicationTask")) {
            // The approval commands share one layout: field 1 is the application or pair id passed
            // to the target screen, field 2 the notification id and icon user id, field 3 the
            // text. Each first adjusts an attendance-module counter and the home-page counter,
            // with the type and opType numbers passed through unchanged to the receivers.
            updateAttandenceModuleNum(context, 1, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserOverWorkAuditList.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "加班审批请求", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveOverWorkAuditResultTask")) {
            updateAttandenceModuleNum(context, 4, 1);
            updateHomePageNum(context, 6, 1);

            Intent intent = new Intent(context, AppOverWorkInfo.class);
            intent.putExtra("pairid", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "加班审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveOverSeasApplicationTask")) {
            updateAttandenceModuleNum(context, 5, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserOverSeasAuditList.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "外出登记信息", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveOverSeasAuditResultTask")) {
            updateAttandenceModuleNum(context, 2, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserOverSeasInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "外出审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveOverSeasAuditShareResultTask")) {
            updateAttandenceModuleNum(context, 2, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserOverSeasInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "共享外出审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveLeaveApplicationTask")) {
            updateAttandenceModuleNum(context, 3, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserLeaveAuditList.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "请假审批请求", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveLeaveAuditResultTask")) {
            updateAttandenceModuleNum(context, 6, 1);
            updateHomePageNum(context, 6, 1);

            Intent intent = new Intent(context, UserLeaveInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "请假审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveLeaveAuditShareResultTask")) {
            updateAttandenceModuleNum(context, 3, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, UserLeaveInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "共享请假审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveBusinessTripApplicationTask")) {
            updateAttandenceModuleNum(context, 8, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, AppBusinessTripAuditList.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "出差登记信息", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveBusinessTripAuditResultTask")) {
            updateAttandenceModuleNum(context, 9, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, BusinessTripInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "出差审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("ReceiveBusinessTripAuditShareResultTask")) {
            updateAttandenceModuleNum(context, 9, 3);
            updateHomePageNum(context, 6, 3);

            Intent intent = new Intent(context, BusinessTripInfo.class);
            intent.putExtra("applicationId", arr[1]);

            showMsgNotify(context, Integer.parseInt(arr[2]), "共享出差审批结果", arr[2], arr[3], 0, "", intent);
        }
        else if(arr[0].equals("FriendRequest")) {
            // Field 1 is the colleague id, also used as notification id and icon user id, and
            // field 3 is the text. Field 2 equal to "2" sets FriendRequestState 2 and bumps work
            // counter 7; any other value sets state 3, marks IsMyFriend 1 and bumps counter 8.
            Intent intent = new Intent(context, FriendRequestView.class);
            String notifyTitle = "";

            if(arr[2].equals("2")) {
                // 更新本地数据表中的好友请求信息
                DBManager.getInstance(context).updateColleague("FriendRequestState", 2, arr[1]);
                updateWorkModuleNum(context, 7, 3);
                notifyTitle = "添加好友请求";
            }
            else {
                // 更新本地数据表中的好友关系
                DBManager.getInstance(context).updateColleague("FriendRequestState", 3, arr[1]);
                DBManager.getInstance(context).updateColleague("IsMyFriend", 1, arr[1]);
                updateWorkModuleNum(context, 8, 3);
                notifyTitle = "通过验证";
            }

            showMsgNotify(context, Integer.parseInt(arr[1]), notifyTitle, arr[1], arr[3], 0, "", intent);

            // Home-page counter 11 is bumped after the notification in both cases.
            updateHomePageNum(context, 11, 3);
        }
        else if(arr[0].equals("ScheduleAdd")) {
            // 更新最新数量信息
            updateWorkModuleNum(context, 4, 3);
            // After the counters, ScheduleRemindService is restarted so the new schedule entry is
            // included in reminders.
            updateHomePageNum(context, 3, 3);

            // 新的日程事件已创建，需要刷新提醒服务
            ScheduleRemindService.restartRemindService(context);
        }
    }

    /**
     * Builds a content-type 4 command entity with a random UUID id, from the current user to
     * receiveUserId, carrying msg verbatim as its text, and hands it to sendSignalRCmd; the device
     * then also requests its own location.
     */
    public static void sendCmdBroadCast(Context context, String receiveUserId, String msg) {
        ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
        chatMsgEntity.setMsgId(UUID.randomUUID().toString());
        chatMsgEntity.setUserId(CurrentUser.getUserId());
        chatMsgEntity.setSendToUserId(receiveUserId);  // 定向发送给receiveUserId接收用户
        chatMsgEntity.setMsgContentType(4);
        chatMsgEntity.setText(msg);

        sendSignalRCmd(context, chatMsgEntity);

        // 发送完广播指令信息后，自己也从GPS获取最新位置并执行自动上传任务
        requestMyCurrentLocation(context);
    }

    /**
     * Content type 5 with text "RequestMyLocation#<own id>#<own real name>", so for user id 15 the
     * text starts "RequestMyLocation#15#"; field 0 is the command name that execCommand handles on
     * receipt.
     */
    public static void sendLocationRequestBroadCast(Context context, String receiveUserId) {
        ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
        chatMsgEntity.setMsgId(UUID.randomUUID().toString());
        chatMsgEntity.setUserId(CurrentUser.getUserId());
        chatMsgEntity.setSendToUserId(receiveUserId);  // 定向发送给receiveUserId接收用户
        chatMsgEntity.setMsgContentType(5);
        chatMsgEntity.setText("RequestMyLocation#" + CurrentUser.getUserId() + "#" + CurrentUser.getUserRealName());

        sendSignalRCmd(context, chatMsgEntity);
    }

    /**
     * Nothing is sent over the network here: the entity travels as a serialized extra under
     * "sendCommandMessageEntity" on a SEND_MESSAGE_COMMAND_ACTION broadcast.
     */
    private static void sendSignalRCmd(Context context, ChatMsgEntity chatMsgEntity) {
        Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION);
        Bundle bundle = new Bundle();
        bundle.putSerializable("sendCommandMessageEntity", chatMsgEntity);

        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Sends two broadcasts with no extras, one to the main frame and one to the home page, then
     * requests a location fix.
     */
    public static void checkUpdateOnline(Context context) {
        Intent intent = new Intent(ChatMsgEntity.CHECK_UPDATE_ONMAINFRAME_ACTION);
        context.sendBroadcast(intent);

        Intent intent1 = new Intent(ChatMsgEntity.CHECK_UPDATE_ONHOMEPAGE_ACTION);
        context.sendBroadcast(intent1);

        // 此番启动时，自动上传最新位置信息
        requestMyCurrentLocation(context);
    }

    // 发送广播，请求获取当前位置信息
    public static void requestMyCurrentLocation(Context context) {
        Intent intent = new Intent(ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION);
        context.sendBroadcast(intent);
    }

    /**
     * Asks the main frame to adjust a work-module unread counter: moduleType picks the counter and
     * opType the operation, with factor fixed at 1. The three update methods differ only in their
     * broadcast action.
     */
    public static void updateWorkModuleNum(Context context, int type, int opType) {
        Intent downloadIntent = new Intent(ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
        downloadIntent.putExtra("moduleType", type);
        downloadIntent.putExtra("factor", 1);
        downloadIntent.putExtra("opType", opType);
        context.sendBroadcast(downloadIntent);
    }

    /**
     * Same extras as updateWorkModuleNum, sent with the attendance-module action.
     */
    public static void updateAttandenceModuleNum(Context context, int type, int opType) {
        Intent downloadIntent = new Intent(ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
        downloadIntent.putExtra("moduleType", type);
        downloadIntent.putExtra("factor", 1);
        downloadIntent.putExtra("opType", opType);
        context.sendBroadcast(downloadIntent);
    }

    /**
     * Same extras again, sent with the home-page action; sendBroadcastMessageToMainFrame uses type
     * 7 and the command handlers use other types.
     */
    public static void updateHomePageNum(Context context, int type, int opType) {
        Intent downloadIntent = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION);
        downloadIntent.putExtra("moduleType", type);
        downloadIntent.putExtra("factor", 1);
        downloadIntent.putExtra("opType", opType);
        context.sendBroadcast(downloadIntent);
    }

    /**
     * Builds a ChatMsgEntity from raw offline-message fields. contentTypeStr maps "IMCT_TEXT" to
     * 0, "IMCT_IMG" to 1, "IMCT_AUDIO" to 2 and any other value to 3 with url treated as video;
     * msgContent is kept only for text. The head image path is derived, not downloaded: cache dir
     * + head folder + sender id + the user_head_extension resource.
     */
    public static ChatMsgEntity getChatMsgEntity(Context context, String msgId, String userId, int notifyId, String sendToUserId,
                                                 String sendDate, String realName, String headUrl, String contentTypeStr, String msgContent,
                                                 String timeStr, String url, int chatMode, boolean msgType, boolean needPlayAudio) {

        ChatMsgEntity tempEntity = new ChatMsgEntity();

        tempEntity.setMsgId(msgId);
        tempEntity.setUserId(userId);
        tempEntity.setNotifyId(notifyId);
        tempEntity.setSendToUserId(sendToUserId);
        tempEntity.setDate(sendDate);
        tempEntity.setSendDate(sendDate);
        tempEntity.setName(realName);
        tempEntity.setHeadUrl(headUrl);
        tempEntity.setHeadCacheUrl(ToolHelper.getAppCacheDirectoryPath(context) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME);
        tempEntity.setLocalHeadFile(tempEntity.getHeadCacheUrl() + tempEntity.getUserId() + context.getResources().getString(R.string.user_head_extension));
        tempEntity.setChatMode(chatMode);
        tempEntity.setMsgType(msgType);

        if(contentTypeStr.equals("IMCT_TEXT"))
        {
            tempEntity.setMsgContentType(0);
            tempEntity.setText(msgContent);

        } else if(contentTypeStr.equals("IMCT_IMG")) {
            tempEntity.setMsgContentType(1);
            tempEntity.setImgUrl(url);
            // The extension keeps its dot, so ".../p/ab12.jpg" gives ".jpg"; a url without '.'
            // makes lastIndexOf return -1 and substring(-1) throws
            // StringIndexOutOfBoundsException.
            tempEntity.setImgExtension(tempEntity.getImgUrl().substring(tempEntity.getImgUrl().lastIndexOf('.')));
            // An image time is stored only when timeStr is neither empty nor the text "null";
            // parseChatHistoryInfo treats an image with a time as an emotion whose url doubles as
            // its local file.
            if(!timeStr.equals("null") && !timeStr.equals(""))
            {
                tempEntity.setTime(timeStr);
            }
        } else if(contentTypeStr.equals("IMCT_AUDIO")){
            tempEntity.setMsgContentType(2);
            tempEntity.setAudioUrl(url);
            tempEntity.setTime(timeStr);
            // needPlayAudio decides whether sendMsgToClient later tries to download and auto-play
            // this audio.
            tempEntity.setAudioIsAutoPlay(needPlayAudio);
        } else {
            tempEntity.setMsgContentType(3);
            tempEntity.setVideoUrl(url);
            tempEntity.setTime(timeStr);
        }

        return tempEntity;
    }

    /**
     * Delivers one received message. It resolves the conversation key from the chat mode, makes
     * sure a group conversation's group is stored locally, and may download auto-play audio. If
     * the conversation is not on screen it notifies and stores history; otherwise it forwards to
     * the open chat window. notMainTableNotifyBuilderType and strContentInfo are passed through to
     * BuildNotification.
     */
    public static void sendMsgToClient(Context context, ChatMsgEntity tempEntity, int notMainTableNotifyBuilderType, String strContentInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("receiveMessageEntity", tempEntity);

        int chatMode = ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(tempEntity.getSendToUserId()));

        String receiveSendTo;
        // Conversation key: mode 0 uses the sender id, mode 1 the app_public_message_id resource,
        // modes 2 and 3 the target id, and other modes the sender id.
        // sendBroadcastMessageToOpenChatWindow and parseChatHistoryInfo repeat this table, so the
        // three must agree.
        switch(chatMode) {
            case 0:
                // 如果是单人聊天模式，添加此消息到当前数据项ChatHistoryInfo对象collection中
                // 然后在notifyDataSetChanged时根据userId进行选择后显示
                receiveSendTo = tempEntity.getUserId();
                break;
            case 1:
                receiveSendTo = context.getString(R.string.app_public_message_id);
                break;
            case 2:
            case 3:
                receiveSendTo = tempEntity.getSendToUserId();
                break;
            default:
                receiveSendTo = tempEntity.getUserId();
                break;
        }

        // 如果是自定义聊天模式
        if(chatMode == 2) {
            // 如果此自定义聊天组在自己的自定义组列表中，但此自定义聊天组已被解散，且后台监听服务器此时立刻收到已被解散的自定义聊天组消息，
            // 此时则不做任何处理，用户再次登录后，如果有离线消息没收到，通过离线消息查询终端查询后再通过离线消息通知功能做相关处理
            if(!DBManager.getInstance(context).customGroupExist(Integer.parseInt(receiveSendTo))) {
                // If the group download fails, the method returns before storing or notifying, so
                // the message is neither shown nor written to history here; the key is parsed as
                // an int, so group target ids must be numeric.
                boolean isOk = downloadCustomGroupData(context, receiveSendTo);
                if(isOk) {
                    CustomGroupInfo item = DBManager.getInstance(context).queryCustomGroupByNotifyId(Integer.parseInt(receiveSendTo));
                    if(item != null) {
                        // 如果此时MainActivity.instance为空，或是当前用户状态为离线时，只将新的自定义组信息存储到本地数据表即可
                        if(MainActivity.instance != null && ConfigHelper.getCurrentUserLoginStatus()) {
                            // 在主框架窗口中动态添加刚通过邀请生成的新的自定义组
                            Intent intent = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
                            Bundle tempBundle = new Bundle();
                            tempBundle.putSerializable("customGroupEntity", item);
                            intent.putExtras(tempBundle);

                            context.sendBroadcast(intent);
                        }
                    }
                } else {
                    return;
                }
            }
        }

        // 如果是收到一个自动播放的音频文件的消息，则自动下载到指定目录下
        if(tempEntity.getMsgContentType() == 2 && tempEntity.getAudioIsAutoPlay()) {
            // 如果当前自动播放音频的参数打开，则需要下载音频文件
            if(ConfigHelper.getIsAutoPlayAudio(context)) {
                // The path matches parseChatHistoryInfo's VoiceCachePath + "receive_" + msgId +
                // extension, so the stored row points at the file written here. Both take year and
                // month from ToolHelper.getCurrentDate, which must begin with a four-digit year, a
                // dash and a two-digit month.
                ToolHelper.initCacheFolder(context, receiveSendTo);

                String sdcardPath = ToolHelper.getAppCacheDirectoryPath(context);
                String currentDate = ToolHelper.getCurrentDate();
                String year = currentDate.substring(0, 4);
                String month = currentDate.replace(year + "-", "").substring(0, 2);

                String VoiceCachePath = sdcardPath + "/MicroMsg/VoiceCache/" + receiveSendTo + "/" + year + "/" + month + "/";
                String localAudioFile = VoiceCachePath + "receive_" + tempEntity.getMsgId() + tempEntity.getAudioUrl().substring(tempEntity.getAudioUrl().lastIndexOf('.'));
                // A successful download marks the audio played and downloaded; on failure, or with
                // the auto-play setting off, auto-play is cleared so the message takes the normal
                // unread path below.
                if(downloadHttpResource(tempEntity.getAudioUrl(), localAudioFile)) {
                    tempEntity.setLocalAudioFile(localAudioFile);
                    tempEntity.setIsVoicePlayed(true);

                    tempEntity.setResourceDownloadState(1);
                } else {
                    tempEntity.setAudioIsAutoPlay(false);
                }
            } else {
                tempEntity.setAudioIsAutoPlay(false);
            }
        }

        // Conversation not on screen: auto-played audio raises no notification. Both sub-branches
        // set needAutoLogin and differ in target: ChatMainActivity with the "receiveMessageEntity"
        // bundle while the main activity exists and the user is online, otherwise MainActivity
        // with "receiveOfflineMessageEntity". The stored row is then marked read only for
        // auto-played audio.
        if(CurrentChatToUser.getUserId().equals(receiveSendTo) == false)
        {
            // 如果是语音消息自动播放，则不需要弹出未读的内容提示框
            if(!tempEntity.getAudioIsAutoPlay()) {
                // 将本条消息在通知数据表中的是否已提示置为true
                tempEntity.setIsNotifiedItem(true);

                // 如果通过退出程序的方式，MainActivity.instance才会为null，而最小化方式下，MainActivity.instance不为空
                if(MainActivity.instance != null && ConfigHelper.getCurrentUserLoginStatus()) {
                    // 避免是气泡类型的信息时，由于没有自动登录成功，而打不开聊天界面的问题
                    ConfigHelper.setNeedAutoLogin(context, true);

                    Intent intent = new Intent(context, ChatMainActivity.class);
                    intent.putExtras(bundle);

                    showMsgNotify(context, tempEntity, notMainTableNotifyBuilderType, strContentInfo, intent);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("receiveOfflineMessageEntity", tempEntity);
                    intent.putExtras(bundle1);

                    // 如果是程序重新启动时，MainActivity.instance为空的情况，并且当前登录用户的状态是离线，则需要自动登录后才能接收消息
                    // 因此需要发送状态栏通知，等用户自行登录后才能接收消息
                    ConfigHelper.setNeedAutoLogin(context, true);

                    showMsgNotify(context, tempEntity, notMainTableNotifyBuilderType, strContentInfo, intent);
                }
            }

            // 没有打开与此会话的聊天界面，仍然保存聊天记录，只有自动播放的语音消息标记为已读
            if(tempEntity.getMsgContentType() == 2 && tempEntity.getAudioIsAutoPlay())
                sendBroadcastMessageToMainFrame(context, tempEntity, bundle, true);
            else
                sendBroadcastMessageToMainFrame(context, tempEntity, bundle, false);
        }
        else
        {
            // 打开了聊天主界面，仍然保存聊天记录，在接收消息时，要勾选已读不显示未读的图标
            if(ChatMainActivity.isPaused){
                // 如果是回到桌面的方式，则执行此代码块
                if(ChatMsgEntity.ifRelease && !tempEntity.getAudioIsAutoPlay()) {
                    // 将本条消息在通知数据表中的是否已提示置为true
                    tempEntity.setIsNotifiedItem(true);

                    // Reached only while ChatMainActivity.isPaused and ChatMsgEntity.ifRelease are
                    // both set and the audio is not auto-played; ACTION_MAIN with
                    // CATEGORY_LAUNCHER makes the intent launcher-style.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtras(bundle);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    showMsgNotify(context, tempEntity, notMainTableNotifyBuilderType, strContentInfo, intent);
                }

                // The open window receives the message whether or not a notification was raised.
                sendBroadcastMessageToOpenChatWindow(context, tempEntity, bundle);
            }
            else {
                sendBroadcastMessageToOpenChatWindow(context, tempEntity, bundle);
            }

            // With the conversation open, everything is stored read except audio that was not
            // auto-played, which stays unread.
            if(tempEntity.getMsgContentType() != 2 || tempEntity.getAudioIsAutoPlay())
                sendBroadcastMessageToMainFrame(context, tempEntity, bundle, true);
            else
                sendBroadcastMessageToMainFrame(context, tempEntity, bundle, false);
        }
    }

    /**
     * markRead is true when the self-sent message's target is the open conversation. It only
     * travels as the "isMySelfMsgOnSepcifyUser" extra; the stored row is read regardless, because
     * parseMySelfChatHistoryInfo always sets readStatus 1.
     */
    public static void sendMsgToMySelf(Context context, ChatMsgEntity item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("sendMessageEntity", item);

        // 如果sendToUserId是本机当前正在聊天的用户ID，则在更新ChatMainActivity聊天界面列表中的同时，需要将本条历史记录的已读/未读状态同步标记为已读
        // 否则将次消息标记为未读，当用户打开此用户的聊天界面时立刻标记为已读
        boolean markRead;

        if(CurrentChatToUser.getUserId().equals(item.getSendToUserId()))
            markRead = true;
        else
            markRead = false;

        sendMySelfBroadcastMessageToMainFrame(context, item, bundle, markRead);
    }

    /**
     * Linear scan that returns true at the first entity whose sender id equals userId, and false
     * for an empty list.
     */
    private static boolean hasItemFromUser(ArrayList<ChatMsgEntity> list, String userId) {
        boolean flag = false;

        for (ChatMsgEntity item : list) {
            if(item.getUserId().equals(userId)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Same scan as hasItemFromUser, matching on target id instead of sender id.
     */
    private static boolean hasItemToUser(ArrayList<ChatMsgEntity> list, String sendToUserId) {
        boolean flag = false;

        for (ChatMsgEntity item : list) {
            if(item.getSendToUserId().equals(sendToUserId)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Appends the conversation key to RECEIVE_MESSAGE_ACTION, so only receivers registered for
     * that exact action get the message; a single chat from sender 15 goes to
     * RECEIVE_MESSAGE_ACTION + "15".
     */
    private static void sendBroadcastMessageToOpenChatWindow(Context context, ChatMsgEntity tempEntity, Bundle bundle) {
        String receiveSendTo;

        switch(ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(tempEntity.getSendToUserId()))) {
            case 0:
                receiveSendTo = tempEntity.getUserId();
                break;
            case 1:
                receiveSendTo = context.getString(R.string.app_public_message_id);
                break;
            case 2:
            case 3:
                receiveSendTo = tempEntity.getSendToUserId();
                break;
            default:
                receiveSendTo = tempEntity.getUserId();
                break;
        }

        Intent intent = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + receiveSendTo);
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    private static void sendBroadcastMessageToMainFrame(Context context, ChatMsgEntity tempEntity, Bundle bundle,
                                                        boolean isReadFlag) {
        // Writes the row unless one with the same msgId exists, so repeated delivery adds no
        // duplicate history. The main-frame broadcast and home-page counter 7 follow only while
        // the main activity exists and the user is logged in; otherwise the row alone records the
        // message.
        ChatHistoryInfo currentItem = parseChatHistoryInfo(context, tempEntity, isReadFlag);

        if(!DBManager.getInstance(context).existMsg(currentItem.msgId)) {
            DBManager.getInstance(context).addChatHistory(currentItem);
        }

        // 若MainActivity.instance为空时，则只把聊天历史记录加入到聊天历史数据表中就可以了
        if(MainActivity.instance != null && ConfigHelper.getCurrentUserLoginStatus()) {
            Intent intent2 = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION);
            intent2.putExtras(bundle);

            context.sendBroadcast(intent2);
            updateHomePageNum(context, 7, 3);
        }
    }

    private static void sendMySelfBroadcastMessageToMainFrame(Context context, ChatMsgEntity item,
                                                              Bundle bundle, boolean isMySelfOnSpecifyUser) {
        // Building the row first also fills the entity's local media paths, which the downloads
        // below write to. The row is stored and the main frame notified only if the download
        // succeeded, and unlike sendBroadcastMessageToMainFrame there is no existMsg check first.
        ChatHistoryInfo currentItem = parseMySelfChatHistoryInfo(context, item);

        boolean downloadSuccess = true;

        switch (item.getMsgContentType()) {
            case 0:
                break;
            case 1:
                String imgUrl = item.getImgUrl();
                String tmpLocalImgFile = item.getLocalImgFile();
                downloadSuccess = downloadHttpResource(imgUrl, tmpLocalImgFile);
                break;
            case 2:
                String audioUrl = item.getAudioUrl();
                String localAudioFile = item.getLocalAudioFile();
                downloadSuccess = downloadHttpResource(audioUrl, localAudioFile);
                break;
            case 3:
                String videoUrl = item.getVideoUrl();
                String localVideoFile = item.getLocalVideoFile();
                downloadSuccess = downloadHttpResource(videoUrl, localVideoFile);
                break;
            default:
                downloadSuccess = false;
                break;
        }

        if(downloadSuccess) {
            DBManager.getInstance(context).addChatHistory(currentItem);

            // 若MainActivity.instance为空时，则只把聊天历史记录加入到聊天历史数据表中就可以了
            if(MainActivity.instance != null && ConfigHelper.getCurrentUserLoginStatus()) {
                Intent intent2 = new Intent(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION);
                intent2.putExtras(bundle);
                intent2.putExtra("isMySelfMsgOnSepcifyUser", isMySelfOnSpecifyUser);

                context.sendBroadcast(intent2);
            }
        }
    }

    /**
     * Copies the resource at downloadHttpUrl to localFile in 1 KB chunks through URL.openStream
     * and returns true only when the copy and both closes finished. Any exception, including a
     * missing parent directory for localFile, is printed and yields false; the finally block
     * closes both streams again for paths where an exception skipped the explicit closes.
     */
    private static boolean downloadHttpResource(String downloadHttpUrl, String localFile) {
        boolean downloadSuccess = false;
        InputStream is = null;
        FileOutputStream os = null;

        try{
            URL url = new URL(downloadHttpUrl);
            is = url.openStream();// 得到网络资源的字节流

            File temp_file = new File(localFile);
            os = new FileOutputStream(temp_file);

            byte[] data = new byte[1024];
            int length;
            while ((length = is.read(data)) != -1) {
                os.write(data, 0, length);
            }

            is.close();// 关闭流
            os.close();
            downloadSuccess = true;
        }
        catch (MalformedURLException e) {// 捕获异常
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(is);
            DownloadHelper.safeClose(os);
        }

        return downloadSuccess;
    }

    /**
     * Downloads one custom group by notify id and stores it: posts form field
     * downloadNewCustomGroupInfo and expects "flag#groupJson#peopleJson". The group is written
     * first and the member list only if that succeeded; the result is true only when both writes
     * succeed, and any exception or non-200 status gives false.
     */
    private static boolean downloadCustomGroupData(Context context, String notifyId) {
        Boolean isOK = false;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(context)
                    + context.getResources().getString(R.string.server_download_customgroup_and_people_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&gpntid=" + notifyId);

            HttpURLConnection conn;
            if(ConfigHelper.getUseHttps(context)) {
                // 如果不是真实证书，而使用生成的假证书，则需要对Http访问进行处理
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                conn = https;
                // 如果不是真实证书，而使用生成的假证书，则需要重写hostname验证
                if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod ( "POST" ) ;

            // Make server believe we are form data...
            String boundary = "+++++";
            String end = "\r\n";
            String twoHyphens = "--";
            String NEWLINE = "\r\n";
            String tag = "downloadNewCustomGroupInfo"; // Tag which will be used for retrieval of data in server

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(twoHyphens).append(boundary).append(NEWLINE);
            stringBuilder.append("Content-Disposition: form-data; name=\"").append(tag).append("\";").append(NEWLINE).append(NEWLINE).append("IWantToNewCustomGroupInfo");
            // Content set to tag
            byte[] outputBytes = stringBuilder.toString().getBytes("UTF-8");

            byte[] footerBytes = (end + twoHyphens + boundary	+ twoHyphens + end).getBytes("UTF-8");

            OutputStream outputStream = null;
            InputStream inputStream = null;

            conn.connect();

            try {
                outputStream = conn.getOutputStream();
                outputStream.write(outputBytes);// 写要POST的内容
                outputStream.write(footerBytes);
                outputStream.flush();
            } finally {
                DownloadHelper.safeClose(outputStream);
            }

            int response = conn.getResponseCode();            //获得服务器的响应码
            Log.d(TAG, "response code: " + response);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result = "";
            try {
                inputStream = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, bytesRead);
                }
                result = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            String[] arr = result.split("#");

            //如果返回200，则表示请求成功
            if(response == 200)
            {
                // Boolean.parseBoolean accepts only "true" with any casing; any other flag leaves
                // isOK false.
                Boolean ret = Boolean.parseBoolean(arr[0]);
                if(ret) {
                    // 将自己的自定义信息写入本地数据表
                    isOK = DBManager.getInstance(context).addCustomGroupFromJsonString(arr[1]);
                    if(isOK) {
                        // 将自己的自定义用户信息写入本地数据表
                        isOK = DBManager.getInstance(context).addCustomGroupPeopleFromJsonString(arr[2]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    /**
     * Converts a received entity into a history row. The conversation key (same table as
     * sendMsgToClient) is passed to ToolHelper.initCacheFolder and names the cache folders, giving
     * media paths of the form
     * <cache>/MicroMsg/<Image|Voice|Video>Cache/<key>/<year>/<month>/receive_<msgId><extension>.
     * The receiver name is the current user's, and markRead becomes readStatus 1 or 0.
     */
    private static ChatHistoryInfo parseChatHistoryInfo(Context context, ChatMsgEntity tempEntity,
                                                        boolean markRead) {
        ChatHistoryInfo currentItem;

        String receiveSendTo;

        int chatMode = ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(tempEntity.getSendToUserId()));

        switch(chatMode) {
            case 0:
                // 如果是单人聊天模式，添加此消息到当前数据项ChatHistoryInfo对象collection中
                // 然后在notifyDataSetChanged时根据userId进行选择后显示
                receiveSendTo = tempEntity.getUserId();
                break;
            case 1:
                receiveSendTo = context.getString(R.string.app_public_message_id);
                break;
            case 2:
            case 3:
                receiveSendTo = tempEntity.getSendToUserId();
                break;
            default:
                receiveSendTo = tempEntity.getUserId();
                break;
        }

        ToolHelper.initCacheFolder(context, receiveSendTo);

        String sdcardPath = ToolHelper.getAppCacheDirectoryPath(context);
        String currentDate = ToolHelper.getCurrentDate();
        String year = currentDate.substring(0, 4);
        String month = currentDate.replace(year + "-", "").substring(0, 2);

        String imageCachePath = sdcardPath + "/MicroMsg/ImageCache/" + receiveSendTo + "/" + year + "/" + month + "/";
        String VoiceCachePath = sdcardPath + "/MicroMsg/VoiceCache/" + receiveSendTo + "/" + year + "/" + month + "/";
        String videoCachePath = sdcardPath + "/MicroMsg/VideoCache/" + receiveSendTo + "/" + year + "/" + month + "/";

        currentItem = new ChatHistoryInfo();

        currentItem.msgId = tempEntity.getMsgId();
        currentItem.userId = Integer.parseInt(tempEntity.getUserId());
        currentItem.userName = tempEntity.getName();
        currentItem.sendToUserId = Integer.parseInt(tempEntity.getSendToUserId());
        currentItem.sendToUserName = CurrentUser.getUserRealName();
        currentItem.headUrl = tempEntity.getHeadUrl();

        switch (tempEntity.getMsgContentType()) {
            case 0:
                currentItem.msgContent = tempEntity.getText();
                break;
            case 1:
                // An image with no time gets a path in the image cache; one with a time is
                // recorded as an emotion whose local file is the url itself, with timeDuration
                // "Emotions".
                if(tempEntity.getTime() == null)
                {
                    currentItem.localImgFile = imageCachePath + "receive_" + tempEntity.getMsgId() + tempEntity.getImgExtension();
                }
                else
                {
                    currentItem.localImgFile = tempEntity.getImgUrl();
                    currentItem.timeDuration = "Emotions";
                }

                currentItem.imgUrl = tempEntity.getImgUrl();
                break;
            case 2:
                currentItem.localAudioFile = VoiceCachePath + "receive_" + tempEntity.getMsgId() + tempEntity.getAudioUrl().substring(tempEntity.getAudioUrl().lastIndexOf('.'));
                currentItem.audioUrl = tempEntity.getAudioUrl();
                currentItem.timeDuration = tempEntity.getTime();
                break;
            case 3:
                currentItem.localVideoFile = videoCachePath + "receive_" + tempEntity.getMsgId() + tempEntity.getVideoUrl().substring(tempEntity.getVideoUrl().lastIndexOf('.'));
                currentItem.videoUrl = tempEntity.getVideoUrl();
                currentItem.timeDuration = tempEntity.getTime();
                break;
            default:
                break;
        }

        // 把消息接收日期和时间存入历史记录中
        currentItem.sendDate = tempEntity.getSendDate().substring(0, 4) + "-" + tempEntity.getSendDate().substring(5, 7) + "-" + tempEntity.getSendDate().substring(8, 10);
        // sendDate keeps characters 0–3, 5–6 and 8–9 of the entity's send date joined by dashes,
        // so separators at positions 4 and 7 become '-'; sendTime is everything from index 12,
        // dropping characters 10 and 11. A send date shorter than 12 characters throws
        // StringIndexOutOfBoundsException.
        currentItem.sendTime = tempEntity.getSendDate().substring(12);

        currentItem.chatMode = tempEntity.getChatMode();

        // msgType is stored as the text "true" or "false".
        currentItem.msgType = String.valueOf(tempEntity.getMsgType());
        currentItem.msgContentType = tempEntity.getMsgContentType();

        currentItem.readStatus = markRead ? 1 : 0;

        return currentItem;
    }

    /**
     * Converts a self-sent entity into a history row and also mutates the entity: upload state 1,
     * notified true, and cache folder plus local media file set to "send_"-prefixed paths under
     * the target id's folders. Callers rely on these entity paths being filled before they
     * download media. The sender name is the current user's, the receiver name the entity's name,
     * and readStatus is always 1.
     */
    private static ChatHistoryInfo parseMySelfChatHistoryInfo(Context context, ChatMsgEntity item) {
        ChatHistoryInfo currentItem;

        String sendToUserId = item.getSendToUserId();
        ToolHelper.initCacheFolder(context, sendToUserId);

        String sdcardPath = ToolHelper.getAppCacheDirectoryPath(context);
        String currentDate = ToolHelper.getCurrentDate();
        String year = currentDate.substring(0, 4);
        String month = currentDate.replace(year + "-", "").substring(0, 2);

        String imageCachePath = sdcardPath + "/MicroMsg/ImageCache/" + sendToUserId + "/" + year + "/" + month + "/";
        String VoiceCachePath = sdcardPath + "/MicroMsg/VoiceCache/" + sendToUserId + "/" + year + "/" + month + "/";
        String videoCachePath = sdcardPath + "/MicroMsg/VideoCache/" + sendToUserId + "/" + year + "/" + month + "/";

        // 将此条消息的资源上传状态置为已上传
        item.setResourceUploadState(1);

        // 将本条消息在通知数据表中的是否已提示置为true
        item.setIsNotifiedItem(true);

        currentItem = new ChatHistoryInfo();

        currentItem.msgId = item.getMsgId();
        currentItem.userId = Integer.parseInt(item.getUserId());
        currentItem.userName = CurrentUser.getUserRealName();
        currentItem.sendToUserId = Integer.parseInt(item.getSendToUserId());
        currentItem.sendToUserName = item.getName();
        currentItem.headUrl = item.getHeadUrl();

        switch (item.getMsgContentType()) {
            case 0:
                currentItem.msgContent = item.getText();
                break;
            case 1:
                // The extension comes from getImgExtension, which getChatMsgEntity derived from
                // the image url.
                currentItem.localImgFile = imageCachePath + "send_" + item.getMsgId() + item.getImgExtension();
                currentItem.imgUrl = item.getImgUrl();

                item.setImgCacheUrl(imageCachePath);
                item.setLocalImgFile(imageCachePath + "send_" + item.getMsgId() + item.getImgExtension());
                break;
            case 2:
                currentItem.localAudioFile = VoiceCachePath + "send_" + item.getMsgId() + item.getAudioUrl().substring(item.getAudioUrl().lastIndexOf('.'));
                currentItem.audioUrl = item.getAudioUrl();
                currentItem.timeDuration = item.getTime();

                item.setAudioCacheUrl(VoiceCachePath);
                item.setLocalAudioFile(VoiceCachePath + "send_" + item.getMsgId() + item.getAudioUrl().substring(item.getAudioUrl().lastIndexOf('.')));
                break;
            case 3:
                currentItem.localVideoFile = videoCachePath + "send_" + item.getMsgId() + item.getVideoUrl().substring(item.getVideoUrl().lastIndexOf('.'));
                currentItem.videoUrl = item.getVideoUrl();
                currentItem.timeDuration = item.getTime();

                item.setVideoCacheUrl(videoCachePath);
                item.setLocalVideoFile(videoCachePath + "send_" + item.getMsgId() + item.getVideoUrl().substring(item.getVideoUrl().lastIndexOf('.')));
                break;
            default:
                break;
        }

        // 把消息接收日期和时间存入历史记录中
        currentItem.sendDate = item.getSendDate().substring(0, 4) + "-" + item.getSendDate().substring(5, 7) + "-" + item.getSendDate().substring(8, 10);
        currentItem.sendTime = item.getSendDate().substring(12);

        currentItem.chatMode = item.getChatMode();
        currentItem.msgType = String.valueOf(item.getMsgType());
        currentItem.msgContentType = item.getMsgContentType();
        currentItem.readStatus = 1;

        return currentItem;
    }

    private static void showMsgNotify(Context context, ChatMsgEntity tempEntity,
                                      int notMainTableNotifyBuilderType, String strContentInfo, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The entity's notify id is both request code and notification id, so a later message with
        // the same notify id replaces the shown notification and, through FLAG_UPDATE_CURRENT, the
        // pending intent's extras. FLAG_AUTO_CANCEL removes the notification when tapped;
        // FLAG_SHOW_LIGHTS enables the LED set in BuildNotification.
        PendingIntent pi = PendingIntent.getActivity(context, tempEntity.getNotifyId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = BuildNotification(context, notMainTableNotifyBuilderType, tempEntity, strContentInfo, pi);

        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 通过通知管理器来发起通知，notify方法的ID用于区分不同的通知，更新显示时要使用相同notify ID进行操作
        mNotificationManager.notify(tempEntity.getNotifyId(), mNotification);
    }

    private static Notification BuildNotification(Context context, int notMainTableNotifyBuilderType,
                                                  ChatMsgEntity tempEntity, String strContentInfo, PendingIntent mPendingIntent) {
        // Resource URI of the bundled raw sound, used only when the sound type setting is
        // "default".
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.shortvoicefromgalaxy);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setWhen(System.currentTimeMillis());
        b.setContentIntent(mPendingIntent);

        b.setSmallIcon(R.drawable.mail);
        String goal = tempEntity.getName();

        int chatMode = ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(tempEntity.getSendToUserId()));

        // Mode 0 and unknown modes show the sender. The small icon switches to kmeblogo_s only
        // when the cached head file exists, and it is set before scaling, so an IOException from
        // getScaledBitmap leaves that icon with no large icon. Mode 1 uses the
        // app_public_message_name resource and app icon; modes 2 and 3 look up the group or
        // department name by notify id.
        switch(chatMode) {
            case 0:
            default:
                // 单人聊天模式，显示发送者头像
                File file = new File(tempEntity.getLocaHeadFile());
                if(!file.exists()) {
                    b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.defaulthead));
                } else {
                    try {
                        b.setSmallIcon(R.drawable.kmeblogo_s);
                        b.setLargeIcon(ToolHelper.getScaledBitmap(tempEntity.getLocaHeadFile(), 90, 90, context));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                goal = context.getString(R.string.app_public_message_name);
                b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                break;
            case 2:
                goal = DBManager.getInstance(context).queryCustomGroupNameByNotifyId(tempEntity.getNotifyId());
                b.setLargeIcon(ToolHelper.zoomImg(BitmapFactory.decodeResource(context.getResources(), R.drawable.find_more_friend_near_icon), 90, 90));
                break;
            case 3:
                goal = DBManager.getInstance(context).queryDepartmentNameByNotifyId(tempEntity.getNotifyId());
                b.setLargeIcon(ToolHelper.zoomImg(BitmapFactory.decodeResource(context.getResources(), R.drawable.bind_mcontact_reco_friends), 90, 90));
                break;
        }

        // Text messages use their text; image, audio and video use a bracketed placeholder label
        // instead.
        String tickerStr = tempEntity.getText();

        // 如果为单人或群消息
        switch (tempEntity.getMsgContentType()) {
            case 1:
                tickerStr = "[图片]";
                break;
            case 2:
                tickerStr = "[语音]";
                break;
            case 3:
                tickerStr = "[视频]";
                break;
            default:
                break;
        }
        b.setTicker(tempEntity.getName() + ":" + tickerStr);

        if(!strContentInfo.equals(""))
            b.setContentInfo(strContentInfo);

        b.setWhen(System.currentTimeMillis());
        b.setContentTitle(goal);

        // 如果为群消息，则在消息前显示该消息来源的用户姓名
        String strContentText;
        // Non-single modes prefix the sender name, so an image in a group reads "<name>:[图片]".
        if(chatMode != 0)
            strContentText = tempEntity.getName() + ":" + tickerStr;
        else
            strContentText = tickerStr;

        b.setContentText(strContentText);

        boolean soundNotify = ConfigHelper.getMessageSoundNotify(context);
        boolean vibrateNotify = ConfigHelper.getMessageVibrateNotify(context);

        // 如果不为群组消息，则按总设置需要对本条消息进行消息提醒
        if(Integer.parseInt(tempEntity.getSendToUserId()) <=
                Integer.parseInt(context.getString(R.string.app_public_message_id))) {
            // Sound type "default" selects the bundled sound and/or the defaultVibrate pattern;
            // any other type falls back to system defaults. With both switches off the
            // notification stays silent and does not vibrate.
            if(soundNotify && vibrateNotify) {
                if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                    b.setSound(alarmSound);
                    b.setVibrate(defaultVibrate);
                } else {
                    b.setDefaults(Notification.DEFAULT_ALL);
                }
            } else if(soundNotify) {
                if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                    b.setSound(alarmSound);
                } else {
                    b.setDefaults(Notification.DEFAULT_SOUND);
                }
            } else if(vibrateNotify) {
                if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                    b.setVibrate(defaultVibrate);
                } else {
                    b.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }
        } else {
            // 如果为群组消息，则按总设置需要对本条消息进行消息提醒，并且按用户设置的选项必须不在涉及到此群组用户ID中
            String userGroupNotifyParam = ConfigHelper.getUserGroupNotifyParam(context);

            if(soundNotify && vibrateNotify) {
                if(!groupNotifyMuted(userGroupNotifyParam, tempEntity.getSendToUserId())) {
                    if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                        b.setSound(alarmSound);
                        b.setVibrate(defaultVibrate);
                    } else {
                        b.setDefaults(Notification.DEFAULT_ALL);
                    }
                }
            } else if(soundNotify) {
                if(!groupNotifyMuted(userGroupNotifyParam, tempEntity.getSendToUserId())) {
                    if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                        b.setSound(alarmSound);
                    } else {
                        b.setDefaults(Notification.DEFAULT_SOUND);
                    }
                }
            } else if(vibrateNotify) {
                if(!groupNotifyMuted(userGroupNotifyParam, tempEntity.getSendToUserId())) {
                    if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                        b.setVibrate(defaultVibrate);
                    } else {
                        b.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
            }
        }

        // Blue LED, 3000 ms on and 3000 ms off.
        b.setLights(Color.BLUE, 3000, 3000);

        // Type 1 adds an expanded BigTextStyle on API 16 and later with fixed title and summary
        // text; other types keep the standard layout.
        switch (notMainTableNotifyBuilderType) {
            case 0:
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 16) {
                    //创建扩展布局
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.setBigContentTitle("BigContentTitle")
                            .setSummaryText("SummaryText")
                            .bigText(strContentText);

                    b.setStyle(bigStyle);
                }
                break;

            default:
                break;
        }

        return b.build();
    }

    /**
     * Splits param on every run of non-digit characters and reports whether any piece equals
     * groupId: param "12;34,56" gives true for "34" and false for "3". Only whole numbers match,
     * so a groupId containing non-digits never matches a piece.
     */
    public static boolean groupNotifyMuted(String param, String groupId) {
        for (String id : param.split("[^0-9]+")) {
            if (id.equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    private static void showMsgNotify(Context context, int notifyId, String strTitle, String userId,
                                      String strContentInfo, int notMainTableNotifyBuilderType, String strContentInfo2, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // notifyId is both request code and notification id, so command notifications sharing an
        // id replace each other and the latest intent extras win.
        PendingIntent pi = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = BuildNotification(context, notMainTableNotifyBuilderType, strTitle, userId,
                strContentInfo, strContentInfo2, pi);

        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // 通过通知管理器来发起通知，notify方法的ID用于区分不同的通知，更新显示时要使用相同notify ID进行操作
        mNotificationManager.notify(notifyId, mNotification);
    }

    /**
     * Simpler builder for command notifications. userId "0" shows the app icon; other ids show
     * that user's cached head image if the file exists, or the default head otherwise.
     * strContentInfo is both ticker and body, strContentInfo2 the content info when not empty, and
     * sound and vibration follow only the global switches, with no group muting check.
     */
    private static Notification BuildNotification(Context context, int styleType, String strTitle, String userId,
                                                  String strContentInfo, String strContentInfo2, PendingIntent mPendingIntent) {
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.shortvoicefromgalaxy);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setWhen(System.currentTimeMillis());
        b.setContentIntent(mPendingIntent);

        b.setSmallIcon(R.drawable.mail);

        if(userId.equals("0")) {
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        } else {
            String headPath = ToolHelper.getAppCacheDirectoryPath(context) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME + userId + context.getString(R.string.user_head_extension);
            File file = new File(headPath);
            if(!file.exists()) {
                b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.defaulthead));
            } else {
                try {
                    b.setSmallIcon(R.drawable.kmeblogo_s);
                    b.setLargeIcon(ToolHelper.getScaledBitmap(headPath, 90, 90, context));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        b.setTicker(strContentInfo);

        if(!strContentInfo2.equals(""))
            b.setContentInfo(strContentInfo2);

        b.setWhen(System.currentTimeMillis());
        b.setContentTitle(strTitle);

        b.setContentText(strContentInfo);

        boolean soundNotify = ConfigHelper.getMessageSoundNotify(context);
        boolean vibrateNotify = ConfigHelper.getMessageVibrateNotify(context);

        if(soundNotify && vibrateNotify) {
            if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                b.setSound(alarmSound);
                b.setVibrate(defaultVibrate);
            } else {
                b.setDefaults(Notification.DEFAULT_ALL);
            }
        } else if(soundNotify) {
            if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                b.setSound(alarmSound);
            } else {
                b.setDefaults(Notification.DEFAULT_SOUND);
            }
        } else if(vibrateNotify) {
            if(ConfigHelper.getMessageSoundType(context).equals("default")) {
                b.setVibrate(defaultVibrate);
            } else {
                b.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        }

        b.setLights(Color.BLUE, 3000, 3000);

        // styleType 1 adds the same expanded BigTextStyle as the message builder, using
        // strContentInfo as the big text.
        switch (styleType) {
            case 0:
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 16) {
                    //创建扩展布局
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle.setBigContentTitle("BigContentTitle")
                            .setSummaryText("SummaryText")
                            .bigText(strContentInfo);

                    b.setStyle(bigStyle);
                }

                break;

            default:
                break;
        }

        return b.build();
    }
}
