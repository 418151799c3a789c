/*
 * Routes chat, workflow, badge and update broadcasts to the activity that registered the receiver.
 * It compares the action with each ChatMsgEntity constant in turn and calls one method on the
 * matching screen. Each branch casts context to the activity type it expects (ChatMainActivity,
 * AppMainFrame, WorkFlowMain or AppHome), so it must be registered by that activity for those
 * actions, or the cast fails. Actions that match no branch are ignored.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.AppHome;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.WorkFlowMain;

public class ReceiveChatMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The action ends with the open conversation's user id, so only messages for the chat
		// currently shown match this branch.
		if (action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + CurrentChatToUser.getUserId())) {//当前聊天窗口
			ChatMainActivity activity=(ChatMainActivity)context;
			ChatMsgEntity receiveMessageEntity = (ChatMsgEntity) intent.getSerializableExtra("receiveMessageEntity");
			// A broadcast without an entity is dropped silently; the later entity branches do the
			// same.
			if(receiveMessageEntity==null)return;
			// 0 文本, 1 图片, 2 语音, 其他 视频
			switch(receiveMessageEntity.getMsgContentType()){
			case 0:
				activity.receiveText(receiveMessageEntity);
				break;
			case 1:
				activity.receiveImg(receiveMessageEntity);
				break;
			case 2:
				activity.receiveAudio(receiveMessageEntity);
				break;
			default:
				activity.receiveVideo(receiveMessageEntity);
				break;
			}
		}else if(action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION)){
			ChatMsgEntity receiveMessageEntity = (ChatMsgEntity) intent.getSerializableExtra("receiveMessageEntity");
			if(receiveMessageEntity==null)return;
			AppMainFrame activity=(AppMainFrame)context;
			activity.updateChatListOnReceiveMsg(receiveMessageEntity);
		}else if(action.equals(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION)){
			AppMainFrame activity=(AppMainFrame)context;
			activity.setMessageReadNum();
		}else if(action.equals(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION)){
			CustomGroupInfo customGroupEntity = (CustomGroupInfo) intent.getSerializableExtra("customGroupEntity");
			if(customGroupEntity==null)return;
			AppMainFrame activity=(AppMainFrame)context;
			activity.addNewCustomGroup(customGroupEntity);
		}else if(action.equals(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION)){
			String newGroupName = intent.getStringExtra("newGroupName");
			String groupNotifyId = intent.getStringExtra("groupNotifyId");
			AppMainFrame activity=(AppMainFrame)context;
			activity.updateCustomGroupName(newGroupName,groupNotifyId);
		}else if(action.equals(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION)){
			String groupNotifyId = intent.getStringExtra("groupNotifyId");
			String groupId = intent.getStringExtra("groupId");
			AppMainFrame activity=(AppMainFrame)context;
			activity.delCustomGroup(groupNotifyId,groupId);
		}else if(action.equals(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION)){
			String flowId = intent.getStringExtra("flowId");
			
			// The flow id is checked against the receive list first, then the send list; a hit
			// picks module 3 or 5, and anything else goes to 6, always with arguments 1 and 3.
			if(CurrentUser.getReceiveDocFlowId().contains(flowId)){
				AppMainFrame activity=(AppMainFrame)context;
				activity.updateWorkModuleNum(3, 1, 3);
			}else if(CurrentUser.getSendDocFlowId().contains(flowId)){
				AppMainFrame activity=(AppMainFrame)context;
				activity.updateWorkModuleNum(5, 1, 3);
			}else{
				AppMainFrame activity=(AppMainFrame)context;
				activity.updateWorkModuleNum(6, 1, 3);
			}
		}else if(action.equals(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION)){
			String flowId = intent.getStringExtra("flowId");
			boolean doWork = intent.getBooleanExtra("doWork", false);
			boolean reloadWork = intent.getBooleanExtra("reloadWork", false);
			// reloadWork takes priority over doWork: a reload refreshes all workflow data;
			// otherwise doWork false updates the flow's row and true calls doneWorkFlowListView.
			if(reloadWork){
				WorkFlowMain activity=(WorkFlowMain)context;
				activity.refreshWorkFlowData();
			}else if(!doWork){
				WorkFlowMain activity=(WorkFlowMain)context;
				activity.updateWorkFlowListView(flowId);
			}else{
				WorkFlowMain activity=(WorkFlowMain)context;
				activity.doneWorkFlowListView(flowId);
			}
		}else if(action.equals(ChatMsgEntity.CHECK_UPDATE_ONMAINFRAME_ACTION)){
			AppMainFrame activity=(AppMainFrame)context;
			activity.checkUpdateOnline();
		}else if(action.equals(ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION)){
			// Missing extras default to 0 and are passed through unchanged.
			int moduleType = intent.getIntExtra("moduleType", 0);
			int factor = intent.getIntExtra("factor", 0);
			int opType = intent.getIntExtra("opType", 0);
			AppMainFrame activity=(AppMainFrame)context;
			activity.updateAttandenceModuleNum(moduleType,factor,opType);
		}else if(action.equals(ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION)){
			int moduleType = intent.getIntExtra("moduleType", 0);
			int factor = intent.getIntExtra("factor", 0);
			int opType = intent.getIntExtra("opType", 0);
			AppMainFrame activity=(AppMainFrame)context;
			activity.updateWorkModuleNum(moduleType,factor,opType);
		}else if(action.equals(ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION)){
			AppMainFrame activity=(AppMainFrame)context;
			activity.requestMyLocation();
		}else if(action.equals(ChatMsgEntity.CHECK_UPDATE_ONHOMEPAGE_ACTION)){
			AppHome activity=(AppHome)context;
			activity.checkUpdateOnline();
		}else if(action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION)){
			int moduleType = intent.getIntExtra("moduleType", 0);
			int factor = intent.getIntExtra("factor", 0);
			int opType = intent.getIntExtra("opType", 0);
			AppHome activity=(AppHome)context;
			activity.updateModuleNum(moduleType,factor,opType);
		}else if(action.equals(ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION)){
			AppMainFrame activity=(AppMainFrame)context;
			String onlineUserIds = intent.getStringExtra("onlineUserIds");
			activity.renderOnlineUserResult(onlineUserIds);
		}
	}

}
