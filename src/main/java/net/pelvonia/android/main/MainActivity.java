/*
 * Cordova host activity that starts the app. On creation it opens the database and shows the
 * first-launch guide when the stored flag is set or the stored version name differs from the
 * installed one. It then clears the current chat user, keeps one live instance in a static field,
 * stores any offline message from the launch Intent, starts the AppEndListener service and loads
 * the start page. onDestroy marks the user logged out and closes and releases the database; Back
 * must be pressed twice within three seconds to exit.
 */
package net.pelvonia.android.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.guid.AppFirstLaunchGuid;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	
	/**
	 * Shared pools created once when the class loads and exposed to other code through public
	 * static fields.
	 */
	public static ExecutorService cachedThreadPool=Executors.newCachedThreadPool();
	public static ExecutorService singleThreadPool=Executors.newSingleThreadExecutor();
	public static ExecutorService fixedThreadPool=Executors.newFixedThreadPool(5);
	private static ScheduledExecutorService _scheduledThreadPool=Executors.newScheduledThreadPool(1);
	public static MainActivity instance;
	
	/**
	 * Replaces the one-thread scheduler with a new one if it has been shut down, so callers get a
	 * pool that was not shut down at the time of the check.
	 */
	public static ScheduledExecutorService getScheduledThreadPool(){
		if(_scheduledThreadPool.isShutdown()){
			_scheduledThreadPool=Executors.newScheduledThreadPool(1);
		}
		return _scheduledThreadPool;
	}
	
	/**
	 * Counts Back presses; reset to 0 three seconds after the first press.
	 */
	private int isWantToExitClickTimes=0;
	/**
	 * Static so it outlives this activity; set only when the launch Intent carries
	 * "receiveOfflineMessageEntity".
	 */
	public static ChatMsgEntity offlineChatEntity;//启动时传入的离线消息
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // init sets up the Cordova web view that loadUrl uses further down.
        super.init();

        //初始化数据库
        initDataBase();
        
        //判断是否是首次打开本应用或版本已变更，如果是，则启动导航Activity
        if(ConfigHelper.getAppNeedFirstNav(this)||!ConfigHelper.getCurrentAppVersionName(this).equals(ToolHelper.getAppVersionName(this))){
        	// Both flags are written before the guide starts. For example, with stored version
        	// "1.0" and installed "1.1", the guide opens once, the stored version becomes "1.1",
        	// and the next start skips it.
        	ConfigHelper.setAppNeedFirstNav(this, false);
        	ConfigHelper.setCurrentAppVersionName(this, ToolHelper.getAppVersionName(this));
        	cachedThreadPool.execute(new Runnable(){
				@Override
				public void run() {
					Intent i = new Intent(MainActivity.this, AppFirstLaunchGuid.class);
		        	MainActivity.this.startActivity(i);
				}
        	});
        }
        
        //初始化当前聊天用户信息
        CurrentChatToUser.setUserId("");
        CurrentChatToUser.setUserRealName("");
        CurrentChatToUser.setUserHeadPicUrl("");
        CurrentChatToUser.setLocalHeadFile("");
        CurrentChatToUser.setNotifyId(0);
        
        //关闭上一Activity
        if (instance != null) { 
        	// The earlier activity is finished before this one takes its place in instance.
        	instance.finish();
        }
        
        instance=this;//获取对该Activity的引用
        
        //获取离线消息
        Intent intent=this.getIntent();
        ChatMsgEntity entity=(ChatMsgEntity)intent.getSerializableExtra("receiveOfflineMessageEntity");
		if(entity!=null){
			// An offline message switches on auto-login and is kept in offlineChatEntity for later
			// use.
			ConfigHelper.setNeedAutoLogin(this, true);
			offlineChatEntity=entity;
			if(ToolHelper.isAppDebugable(this)){
				Toast.makeText(this, "收到实体",Toast.LENGTH_LONG).show();
			}
		}
        
		//启动本地Service
        Intent serviceIntent=new Intent(MainActivity.this,AppEndListener.class);
        startService(serviceIntent);
        
        //加载指定URL
        if(Boolean.parseBoolean(getString(R.string.app_use_signalr))){
        	super.loadUrl("file:///android_asset/www/androidgovoa/login.html");
        }else{
        	super.loadUrl(launchUrl);
        }
        
    }
    
    /*************************创建数据库****************************/
    public void initDataBase(){
        DBManager.getInstance(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
		// Clearing the login status and closing and releasing the database happen before
		// super.onDestroy.
		ConfigHelper.setCurrentUserLoginStatus(this, false);
		DBManager.getInstance(this).closeDB();
		DBManager.releaseInstance();
		if(ToolHelper.isAppDebugable(this)){
			Toast.makeText(this,"SignalR后台程序被Destory",Toast.LENGTH_LONG).show();
		}
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
     
    
    
    
    //按两次退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		// Trace: the first press shows the toast, sets the count to 1 and schedules a reset
    		// after 3000 ms. A second press inside that window makes it 2, cancels all
    		// notifications and finishes. If the window passes, the count returns to 0 and the
    		// next press starts over.
    		if(isWantToExitClickTimes==0){
    			Toast.makeText(this,"再点击一次退出系统",Toast.LENGTH_SHORT).show();
    		}
    		isWantToExitClickTimes++;
    		if(isWantToExitClickTimes==1){
    			Handler h=new Handler();
    			h.postDelayed(new Runnable(){
					@Override
					public void run() {
						isWantToExitClickTimes=0;
					}
    			}, 3000);
    		}
    		
    		if(isWantToExitClickTimes==2){
    			//取消通知
	 			NotificationManager tempNManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
				tempNManager.cancelAll(); 
				finish();
    		}
    		
    	    // Back is always consumed here, so the default back handling never runs.
    	    return true;
    	}else {
    	    return   super.onKeyDown(keyCode, event);
    	}
    }
	
}
