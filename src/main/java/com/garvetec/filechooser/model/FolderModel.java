/*
 * Describes one entry of a folder list and converts it to and from a JSON object with the keys
 * Type, ShowName and TruePath. toJsonString and the string constructor use the same keys, so an
 * entry written by one can be read back by the other.
 */
package com.garvetec.filechooser.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderModel {
    public int type;
    public String showName;
    public String truePath;

    public FolderModel(int type, String showName, String truePath) {
        this.type = type;
        this.showName = showName;
        this.truePath = truePath;
    }

    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Type", this.type);
            obj.put("ShowName", this.showName);
            obj.put("TruePath", this.truePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * On malformed JSON or a missing key the error is only printed: fields read before the failing
     * key keep their values and the rest stay at their defaults, type 0 (DIVIDER) and null
     * strings.
     */
    public FolderModel(String folderJson) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(folderJson);

            this.type = jsonObj.getInt("Type");
            this.showName = jsonObj.getString("ShowName");
            this.truePath = jsonObj.getString("TruePath");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These type codes are static ints that are not final, and callers compare them with == by
     * value.
     */
    public static class FolderType {
        public static int DIVIDER = 0;
        public static int FOLDER = 1;
        public static int CHILDFOLDER = 2;
    }
}
