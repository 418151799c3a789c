package com.evtania.app.web.launcher;

import com.evtania.app.support.DocumentsCompatAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out what a web page asks of the document SDK.
 */
public interface OfficeWebLauncher {
    void setup(JSONObject jsonObject) throws JSONException;

    void launch(DocumentsCompatAgent sdk);
}
