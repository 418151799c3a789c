/*
 * Base for UI parts of a PDF editor that exchange events through local broadcasts limited to one
 * editor session. The constructor registers a receiver for the action "event.pdfsdk.internal";
 * each Intent is unpacked into event type, arguments and sender SessionId, and is passed to
 * handleInternalMessage only when the sender session equals the editor's session. broadcastEvent
 * and statusChanged send events the other way, tagged with this view's session id. The editor and
 * context are held weakly, so these methods do nothing once the editor is gone, and destroy is
 * where the receiver is unregistered.
 */
package com.evtania.app.pdfkit.viewer.internal.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.event.PDFViewStatusChanged;
import com.evtania.app.res.AppCompatResource;
import com.evtania.app.res.AppCompatResourceImpl;
import com.evtania.app.support.appcompat.SerializableSessionId;

import java.lang.ref.WeakReference;

public abstract class PDFUIView extends Handler {
    protected static final String TAG = "示例厂商";
    private final AppCompatResource resource;

    private WeakReference<Context> contextWeakReference;
    private WeakReference<PDFUIEditor> editorWeakReference;

    private BroadcastReceiver mMessageReceiver;

    public PDFUIView(PDFUIEditor editor){
        this.editorWeakReference = new WeakReference<>(editor);
        // Requires a non-null editor whose activity is available, since both are dereferenced
        // here.
        this.resource = new AppCompatResourceImpl(editor.getActivity().getResources(), editor.getActivity().getPackageName());
        this.contextWeakReference = new WeakReference<>(editor.getActivity());

        mMessageReceiver =new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                handleMessage(intent);
            }
        };
        LocalBroadcastManager.getInstance(editor.getActivity()).registerReceiver(
                mMessageReceiver,
                new IntentFilter("event.pdfsdk.internal"));
    }

    private void handleMessage(Intent intent){
        PDFUIEditor editor = editorWeakReference.get();
        Bundle data = intent.getExtras();
        if(editor != null && data != null) {
            SerializableSessionId senderSessionId = (SerializableSessionId) data.getParcelable("SessionId");
            String eventType = data.getString("EventType");
            Parcelable eventArgs = data.getParcelable("EventArgs");
            // Enum.valueOf throws for a missing or unknown EventType, and this runs before the
            // session check, so any such broadcast fails here whatever its session.
            PDFSDKInternalEvent event = PDFSDKInternalEvent.valueOf(eventType);
            // A missing sender session never matches, and sessions are compared with equals, not
            // identity.
            boolean isForMe = senderSessionId != null && senderSessionId.equals(editor.getSessionId());
            if (isForMe) {
                handleInternalMessage(event, eventArgs);
            }
        }
    }

    protected abstract void handleInternalMessage(PDFSDKInternalEvent event, Parcelable eventArgs);

    public void broadcastEvent(PDFSDKInternalEvent event, Parcelable eventArgs) {
        PDFUIEditor editor = editorWeakReference.get();
        if (editor != null) {
            // The session id is attached so that receivers built on this class only handle it when
            // they belong to the same editor session.
            PDFInternalIntents.broadcastSync(editor.getActivity(), event, eventArgs, getSessionId());
        }
    }

    public void statusChanged(String status) {
        PDFUIEditor editor = editorWeakReference.get();
        if (editor != null) {
            PDFSDKInternalEvent event = PDFSDKInternalEvent.PDF_STATUS_CHANGED;
            // Wraps the status string and sends it as a PDF_STATUS_CHANGED event.
            PDFViewStatusChanged statusChanged = new PDFViewStatusChanged(status);
            PDFInternalIntents.broadcastSync(editor.getActivity(), event, statusChanged, getSessionId());
        }
    }

    protected PDFUIEditor getEditor(){
        return editorWeakReference.get();
    }

    /**
     * Returns null once the editor has been garbage collected.
     */
    protected SerializableSessionId getSessionId(){
        PDFUIEditor editor = editorWeakReference.get();
        if (editor != null){
            return editor.getSessionId();
        }

        return null;
    }

    public abstract View getView();

    public abstract void hide();

    public abstract void show();

    public abstract View findView(int id);

    public void invalidateLayout(){
        // override this as your need.
    }

    public void destroy(){

        PDFUIEditor editor = editorWeakReference.get();
        // Unregistering needs the editor's activity; when the editor is already collected, this
        // step is skipped.
        if(editor != null) {
            LocalBroadcastManager.getInstance(editor.getActivity()).unregisterReceiver(mMessageReceiver);
        }

        if (contextWeakReference != null) {
            contextWeakReference.clear();
        }
    }

    /**
     * Returns null after destroy has cleared the reference.
     */
    protected Context getContext() {
        return contextWeakReference != null ? contextWeakReference.get() : null;
    }

    public AppCompatResource getResource() {
        return this.resource;
    }

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void error(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public boolean isVisible(){
        View v = getView();
        // INVISIBLE and GONE both count as not visible, as does a missing view.
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
