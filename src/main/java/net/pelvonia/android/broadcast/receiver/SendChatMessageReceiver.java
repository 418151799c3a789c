/*
 * Forwards a sent chat message to the main frame's chat list and, when flagged, to the open chat
 * window; context must be AppMainFrame.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.main.AppMainFrame;

public class SendChatMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION)) {
			ChatMsgEntity sendMessageEntity = (ChatMsgEntity) intent.getSerializableExtra("sendMessageEntity");
			boolean isMySelfMsgOnSepcifyUser = intent.getBooleanExtra("isMySelfMsgOnSepcifyUser", false);
			if(sendMessageEntity==null)return;
			AppMainFrame activity=(AppMainFrame)context;
			// An empty date is filled from the send date before the chat list reads it.
			if(sendMessageEntity.getDate().equals(""))
				sendMessageEntity.setDate(sendMessageEntity.getSendDate());
			activity.updateChatListOnSendMsg(sendMessageEntity);
			// The chat window is reached through its static instance, only when
			// isMySelfMsgOnSepcifyUser is true and that instance exists.
			if(isMySelfMsgOnSepcifyUser&&ChatMainActivity.instance!=null)ChatMainActivity.instance.refreshOnReveiveMySelfMsg(sendMessageEntity);
		}
    }
}
