/*
 * Installs a crash handler and, in the main process only, stores docflow push settings for an
 * application base class. onCreate registers a listener with FireCrasher that hands each caught
 * throwable to the subclass's onAppCrashed. It calls recover with the crashed activity only when
 * the answer is TRY_RECOVER; a null answer does nothing. It then calls checkAndInitDocflow, which
 * saves the server and token from the abstract getters into the docflow_settings preferences. That
 * happens only when the server is non-empty, the process is the main one and docflowEnabled
 * returns true.
 */
package com.evtania.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.evtania.app.crash.CrashListener;
import com.evtania.app.crash.FireCrasher;

import java.util.List;

/**
 * 基本MOApp
 */
public abstract class RHMOApplication extends Application {
	@Override
	public void onCreate() {
		FireCrasher.install(this, new CrashListener() {
			@Override
			public void onCrash(Throwable throwable, Activity activity) {
				// The subclass's answer decides the follow-up; null is tested first, so equals is
				// never called on a null option.
				FireCrasher.AfterAppCrashed option = onAppCrashed(throwable);
                if(option!=null ){
                    if(option.equals(FireCrasher.AfterAppCrashed.TRY_RECOVER)){
                        recover(activity);
                    }
                }
			}
		});
        // Runs before super.onCreate, so the crash listener is installed and the subclass push
        // getters are called before the base Application setup.
        checkAndInitDocflow();
		super.onCreate();
	}

    public static final String TAG = "软航移动";

    private void checkAndInitDocflow() {
        //仅在主进程中保存docflow消息推送配置
        String pushServer = getPushServer();
        // The server is checked first, so the process lookup runs only when a server is set, and
        // docflowEnabled is asked last. The server getter is called a second time for the stored
        // value.
        if(!TextUtils.isEmpty(pushServer)&&willInitPush()){
            if(docflowEnabled())
                getSharedPreferences("docflow_settings",MODE_PRIVATE)
                        .edit()
                        .putString("server",getPushServer())
                        .putString("token",getPushToken())
                        .apply();

        }
    }

    /**
     * Returns true only when an entry in the running process list has this process's pid and a
     * process name equal to the package name, which is the default name of an app's main process.
     * A null ActivityManager or no matching entry gives false.
     */
    private boolean willInitPush() {
        ActivityManager activityManager = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        if(activityManager != null){
            List<ActivityManager.RunningAppProcessInfo> runningList = activityManager.getRunningAppProcesses();
            String pkgName = getPackageName();
            int mPid = android.os.Process.myPid();
            for(ActivityManager.RunningAppProcessInfo info:runningList){
                if(info.pid == mPid){
                    if(pkgName.equals(info.processName))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否启动docflow消息推送，若启动，确保getPushServer()返回值不为空，否则将无法注册docflow的推送事件
     */
    protected abstract boolean docflowEnabled();

    /**
     * 注册docflow消息推送的 token, 注意不是appKey
     */
    protected abstract String getPushToken();

    /**
     * 注册docflow消息推送的 server, 注意不是appId
     * @return 若返回值为空，将不会保存docflow消息推送的配置
     */
    protected abstract String getPushServer();

    protected String getPushKey(){
        return null;
    }
    protected String getPushId(){
        return null;
    }

    /**
	 * 在应用崩溃之后调用，您可以在此进行后续处理操作
	 * @param throwable 发生崩溃时抛出的异常
	 * @return 返回TRY_RECOVER时将尝试恢复应用；返回null时不做额外处理
	 */
	protected abstract FireCrasher.AfterAppCrashed onAppCrashed(Throwable throwable);
}
