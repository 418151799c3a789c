/*
 * Wraps a request's JSON object and reads its fields on demand. extract stores the object, then
 * each getter looks up one key and falls back to null, an empty collection or a default instead of
 * throwing. The SDK parameter objects for Word and PDF are built fresh on each call from the same
 * stored JSON, so every getter reflects whatever extract last accepted.
 */
package com.evtania.app.web.args;

import com.evtania.app.office.wps.params.WPSWordParameters;
import com.evtania.app.pdf.PDFSettings;
import com.evtania.app.support.CustomFieldKeyPair;
import com.evtania.app.support.CustomFields;
import com.evtania.app.support.Params;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a web page's request to the document SDK, e.g.
 * {"invoke": "openWordFromURLInternal", "fileName": "a.docx", "downloadURL": "...", "uploadURL": "...",
 * "username": "...", "officeVersion": "LATEST", "readOnly": false, "httpHeaders": {"k": "v"},
 * "formFields": {"k": "v"}, "properties": {"k": "v"}, "dataProviders": ["class name"]}
 * or {"invoke": "setLicenseInternal", "license1": "...", "license2": "..."}.
 */
public class OfficeArgsExtractor {
    /**
     * Starts as an empty object, so getters called before extract return their defaults rather
     * than failing.
     */
    private JSONObject json = new JSONObject();

    public void extract(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when "invoke" is absent or null, and since the assignment
        // comes after it, a rejected request leaves the previously stored object in place.
        jsonObject.getString("invoke");
        json = jsonObject;
    }

    public String getInvoke() {
        // Unlike the other string getters this falls back to an empty string, not null, when the
        // key is missing.
        return json.optString("invoke");
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getFileName() {
        return json.optString("fileName", null);
    }

    public String getLocalFilePath() {
        return json.optString("localFilePath", null);
    }

    public String getDownloadURL() {
        return json.optString("downloadURL", null);
    }

    public String getUploadURL() {
        return json.optString("uploadURL", null);
    }

    public String getUsername() {
        return json.optString("username", null);
    }

    public String getLicense1() {
        return json.optString("license1", null);
    }

    public String getLicense2() {
        return json.optString("license2", null);
    }

    /**
     * "Cn" for the personal edition, else the professional one.
     */
    public String getWpsAppCheckVersion() {
        return json.optString("wpsAppCheckVersion", null);
    }

    public Params.OfficeVersion getOfficeVersion() {
        try {
            // A missing key yields LATEST through the default; an unknown name such as "V9" makes
            // valueOf throw, which is caught below and also mapped to LATEST.
            return Params.OfficeVersion.valueOf(json.optString("officeVersion", Params.OfficeVersion.LATEST.name()));
        } catch (IllegalArgumentException e) {
            return Params.OfficeVersion.LATEST;
        }
    }

    public CustomFields getHttpHeaders() {
        // A missing or non-object "httpHeaders" gives an empty CustomFields rather than null.
        return toCustomFields(json.optJSONObject("httpHeaders"));
    }

    public CustomFields getFormFields() {
        return toCustomFields(json.optJSONObject("formFields"));
    }

    public Map<String, String> getUserDefinedProperties() {
        Map<String, String> properties = new HashMap<>();
        JSONObject object = json.optJSONObject("properties");
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns a non-string value into its text, so {"n": 5} stores "5".
                properties.put(key, object.optString(key));
            }
        }
        return properties;
    }

    public List<String> getDataProviderClass() {
        List<String> classes = new ArrayList<>();
        JSONArray array = json.optJSONArray("dataProviders");
        // The null check in the loop condition makes a missing array yield an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            classes.add(array.optString(i));
        }
        return classes;
    }

    public WPSWordParameters getWordParameters() {
        WPSWordParameters parameters = new WPSWordParameters();
        parameters.setUsername(getUsername());
        // A missing "readOnly" reads as false, so the default open mode is "Normal".
        parameters.setOpenInView(json.optBoolean("readOnly") ? "ReadOnly" : "Normal");
        return parameters;
    }

    public PDFSettings getPdfSettings() {
        PDFSettings settings = new PDFSettings();
        settings.setReadOnly(json.optBoolean("readOnly"));
        return settings;
    }

    private static CustomFields toCustomFields(JSONObject object) {
        CustomFields fields = new CustomFields();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.add(new CustomFieldKeyPair(key, object.optString(key)));
            }
        }
        return fields;
    }
}
