/*
 * Activity that hosts the PDF editor and serves as the PDFUIEditor for its views and fragments.
 * onCreate reads the session's parameters, settings and session id from the intent once, and the
 * getters return those stored objects. Before onCreate runs, or when an extra is missing, the
 * matching getter returns null.
 */
package com.evtania.app.pdfkit.viewer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.res.AppCompatResource;
import com.evtania.app.res.AppCompatResourceImpl;
import com.evtania.app.support.Params;
import com.evtania.app.support.appcompat.SerializableSessionId;

/**
 * The PDF editor of one session, started with the "params", "settings" and "SessionId" extras.
 */
public class PDFEditorMainActivity extends AppCompatActivity implements PDFUIEditor {
    private Params params;
    private PDFSettings settings;
    private SerializableSessionId sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra is cast to its type, so an extra of another type throws ClassCastException
        // here.
        params = (Params) getIntent().getParcelableExtra("params");
        settings = (PDFSettings) getIntent().getParcelableExtra("settings");
        // Other parts of the editor get the session id through getSessionId.
        sessionId = (SerializableSessionId) getIntent().getParcelableExtra("SessionId");
    }

    @Override
    public PDFEditorMainActivity getActivity() {
        return this;
    }

    public Params getParams_2() {
        return params;
    }

    @Override
    public PDFSettings getSettings() {
        return settings;
    }

    @Override
    public SerializableSessionId getSessionId() {
        return sessionId;
    }

    public AppCompatResource getCompatResource() {
        // Builds a new wrapper on each call over this activity's resources and package name.
        return new AppCompatResourceImpl(getResources(), getPackageName());
    }
}
