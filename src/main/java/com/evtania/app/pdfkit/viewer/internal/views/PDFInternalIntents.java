package com.evtania.app.pdfkit.viewer.internal.views;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.support.appcompat.SerializableSessionId;

public class PDFInternalIntents {

    /**
     * Sends the event with its arguments and session on "event.pdfsdk.internal" and returns once
     * every receiver has had it.
     */
    public static void broadcastSync(Context context, PDFSDKInternalEvent event, Parcelable eventArgs, SerializableSessionId sessionId) {
        Intent intent = new Intent("event.pdfsdk.internal");
        intent.putExtra("SessionId", sessionId);
        intent.putExtra("EventType", event.name());
        intent.putExtra("EventArgs", eventArgs);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }
}
