/*
 * On each ACTION_TIME_TICK, which the system sends once a minute, it keeps background pieces
 * running. It starts AppEndListener if no running service has that class name, rebuilds the
 * current user and clears the chat target when no user id is set, and fetches ICE server settings
 * when video talk is on and they are blank. Then, if the signalr resource is false, it sends a
 * leave-team broadcast and stops. Otherwise, with a logged-in user on a connected wifi or mobile
 * network, it fetches offline messages on a background thread.
 */
package net.pelvonia.android.broadcast.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.util.List;
import java.util.concurrent.Executors;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.IceServerParam;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;

public class TimeTickerReceiver extends BroadcastReceiver {
	private static final String TAG = "TimeTickerReceiver"; 
	private ConnectivityManager sockMan;
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			sockMan =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
			ActivityManager am=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Scans all running services for AppEndListener's fully qualified name, so that string
			// must match the class's actual package and name.
			List<ActivityManager.RunningServiceInfo> myServiceList = am.getRunningServices(Integer.MAX_VALUE);

			boolean isExeService = false;
			for(ActivityManager.RunningServiceInfo info : myServiceList){
			    if("net.pelvonia.android.services.AppEndListener".equals(info.service.getClassName())){
			    	  isExeService = true;
			    	  break;
			    }
			}
			if(!isExeService){
				Intent tmpServiceIntent = new Intent(context,AppEndListener.class);
				context.startService(tmpServiceIntent);
			}
			
			// A null user id means the in-memory user state is empty, so it is rebuilt before
			// anything below reads it.
			if(CurrentUser.getUserId()==null){
				ToolHelper.initialCurrentUser(context);
				//重置聊天窗口使用的全局用户信息变量为初始值
				CurrentChatToUser.setUserId("");
				CurrentChatToUser.setUserRealName("");
				CurrentChatToUser.setUserHeadPicUrl("");
				CurrentChatToUser.setLocalHeadFile("");
				CurrentChatToUser.setNotifyId(0);
			}
			
			if(ToolHelper.isAppDebugable(context))Toast.makeText(context, "收到ACTION_TIME_TICK广播:"+isExeService+"uid:"+CurrentUser.getUserId(), Toast.LENGTH_LONG).show();
			
			if(ConfigHelper.VIDEO_TALK_ENABLE){
				// Either blank field triggers a fetch; once both are set, later ticks skip it.
				if(IceServerParam.Url.equals("")||IceServerParam.Credential.equals("")){
					ToolHelper.getIceServer(context);
				}
				
			}

			if(!Boolean.parseBoolean(context.getString(R.string.app_use_signalr))){//使用ICE进行及时通讯
				// The extra carries a fixed descriptive text rather than a group id, and the
				// return that follows skips the offline-message path.
				Intent sintet = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
				sintet.putExtra("quitCustomGroupId", "检查及时通讯服务是否正常，来自TimeTick");
				context.sendBroadcast(sintet);
				return;
			}
			//使用signalr进行及时通讯开始
			if(CurrentUser.getUserId()==null)return;
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if(info==null)return;
			String typeName = info .getTypeName();//wifi 或 mobile;
			// Type names are compared in lower case, so WIFI, MOBILE and CELLULAR all pass; other
			// types, such as ethernet, are skipped.
			if(info.isConnected()&&(typeName.toLowerCase().equals("wifi")||typeName.toLowerCase().equals("mobile")||typeName.toLowerCase().equals("cellular"))){
				//读取离线消息
				Executors.newCachedThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						OfflineMsgHelper.getMyOfflineMessage(context);
					}
				});
			}
		}
	}
}
