/*
 * Holds an ordered list of key/value/description pairs and converts it to and from Android
 * Parcels, a binary DataInput/DataOutput layout, ampersand-joined key=value strings, and string
 * maps. write emits an int count followed by the key, value and description of each pair as UTF
 * strings, and read expects exactly that layout. merge replaces pairs by key, while add and
 * fromQueryParams append without checking for duplicates.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomFields implements Parcelable, Serializable {

    /**
     * Reachable directly and through getFieldsList(), which returns this same list, so changes
     * made through either affect this object.
     */
    public List<CustomFieldKeyPair> fieldsList = new ArrayList<>();

    public CustomFields() {
    }

    /**
     * Reads the pairs in the order writeToParcel wrote them with writeTypedList.
     */
    private CustomFields(Parcel in) {
        in.readTypedList(fieldsList, CustomFieldKeyPair.CREATOR);
    }

    /**
     * The result is not an empty list: it holds one pair with key "type" and value "office-sdk".
     */
    public static CustomFields empty() {
        final CustomFields customFields = new CustomFields();
        customFields.add(new CustomFieldKeyPair("type", "office-sdk"));
        return customFields;
    }

    public static CustomFields read(DataInputStream inputStream) throws IOException {
        final CustomFields customFields = new CustomFields();
        // A zero or negative count yields an empty list. Java evaluates the three readUTF
        // arguments left to right, which keeps the key, value and description order that write
        // uses.
        final int size = inputStream.readInt();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                customFields.add(new CustomFieldKeyPair(
                        inputStream.readUTF(),
                        inputStream.readUTF(),
                        inputStream.readUTF())
                );
            }
        }
        return customFields;
    }

    /**
     * Builds a new list from cloneProperties() on every pair, so the copy does not share this
     * object's list.
     */
    protected CustomFields cloneProperties() {
        final CustomFields newObj = new CustomFields();
        for (CustomFieldKeyPair keyPair : fieldsList) {
            newObj.add(keyPair.cloneProperties());
        }
        return newObj;
    }

    public List<CustomFieldKeyPair> getFieldsList() {
        return fieldsList;
    }

    public int size() {
        return fieldsList.size();
    }

    @Override
    public String toString() {
        return "CustomFields{ " +
                fieldsList +
                " }";
    }

    /**
     * Joins the pairs as key=value with '&' between them; only values are URL-encoded and keys are
     * appended raw. For example, the pairs (a,"x y") and (b,"1") give a=x+y&b=1, and an empty list
     * gives "".
     */
    public String toDataString() {
        final StringBuilder info = new StringBuilder();
        if (size() > 0) {
            final Iterator<CustomFieldKeyPair> iterator = fieldsList.iterator();
            while (iterator.hasNext()) {
                final CustomFieldKeyPair pair = iterator.next();
                info.append(pair.getKey()).append("=")
                        .append(encode(pair.getValue()));
                if (iterator.hasNext()) {
                    info.append("&");
                }
            }
        }
        return info.toString();
    }

    /**
     * Same layout as toDataString, but the encoded part is each pair's safeGetKeyDescription()
     * instead of its value.
     */
    public String toDataInfo() {
        final StringBuilder info = new StringBuilder();
        if (size() > 0) {
            final Iterator<CustomFieldKeyPair> iterator = fieldsList.iterator();
            while (iterator.hasNext()) {
                final CustomFieldKeyPair pair = iterator.next();
                info.append(pair.getKey()).append("=")
                        .append(encode(pair.safeGetKeyDescription()));
                if (iterator.hasNext()) {
                    info.append("&");
                }
            }
        }
        return info.toString();
    }

    /**
     * UTF-8 is always supported, so the catch is not expected to run; if it did, the unencoded
     * text would be returned. URLEncoder.encode rejects null, so content must be non-null.
     */
    private String encode(String content) {
        try {
            content = URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        return content;
    }

    /**
     * Puts the pairs into a HashMap, which loses the list order; for duplicate keys, the later
     * pair in the list wins.
     */
    public Map<String, String> toQueryParams() {
        final Map<String, String> params = new HashMap<>();
        if (size() > 0) {
            for (CustomFieldKeyPair pair : fieldsList) {
                params.put(pair.getKey(), pair.getValue());
            }
        }
        return params;
    }

    /**
     * Appends one pair per params entry, looking up its description by key (null when
     * keyDescriptions lacks it). Nothing happens unless both maps are non-null, and existing pairs
     * with the same key stay alongside the new ones.
     */
    public void fromQueryParams(Map<String, String> params, Map<String, String> keyDescriptions) {
        if ((params != null) && (keyDescriptions != null)) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                String description = keyDescriptions.get(key);
                CustomFieldKeyPair pair = new CustomFieldKeyPair(key, value, description);
                fieldsList.add(pair);
            }
        }
    }

    /**
     * For each incoming pair, removes the first local pair with the same key and appends the
     * incoming object itself, so a replaced pair moves to the end. For example, [a=1, b=2] merged
     * with [a=9] becomes [b=2, a=9].
     */
    public void merge(CustomFields fields) {
        if (fields != null && fields.size() > 0) {
            for (final CustomFieldKeyPair pair : fields.getFieldsList()) {
                CustomFieldKeyPair target = null;
                for (CustomFieldKeyPair p : fieldsList) {
                    if (p.getKey().equals(pair.getKey())) {
                        target = p;
                        break;
                    }
                }
                if (target != null) {
                    getFieldsList().remove(target);
                }
                getFieldsList().add(pair);
            }
        }
    }

    public static final Creator<CustomFields> CREATOR = new Creator<CustomFields>() {
        @Override
        public CustomFields createFromParcel(Parcel in) {
            return new CustomFields(in);
        }

        @Override
        public CustomFields[] newArray(int size) {
            return new CustomFields[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the list in order; the private Parcel constructor reads it back with
        // CustomFieldKeyPair.CREATOR.
        dest.writeTypedList(fieldsList);
    }

    /**
     * Appends in argument order and keeps duplicates.
     */
    public void add(CustomFieldKeyPair... keyPairs) {
        Collections.addAll(fieldsList, keyPairs);
    }

    /**
     * writeUTF throws NullPointerException on a null string, so every key and value must be
     * non-null before writing.
     */
    public void write(DataOutputStream output) throws IOException {
        output.writeInt(size());
        for (CustomFieldKeyPair pair : fieldsList) {
            output.writeUTF(pair.getKey());
            output.writeUTF(pair.getValue());
            output.writeUTF(pair.safeGetKeyDescription());
        }
    }
}
