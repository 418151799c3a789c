/*
 * Implements the SDK lifecycle callbacks by writing one debug log line under the tag DocViewer for
 * each; subclasses override a method to add behaviour.
 */
package com.evtania.office.sdk;

import android.util.Log;

import com.evtania.app.support.Params;
import com.evtania.app.support.callback.LifecycleListener;

/**
 * Logs the SDK's lifecycle; override what needs more.
 */
public class OfficeSDKLifecycleListener implements LifecycleListener {

    @Override
    public void onDocumentOpened(int index, Params.RawFileType rawFileType) {
        Log.d("DocViewer", "文档已打开：" + index + " " + rawFileType);
    }

    @Override
    public void onWPSClientServiceStopped() {
        Log.d("DocViewer", "WPS 客户端服务已停止");
    }
}
