/*
 * Holds a fixed key and value with an optional description, and can travel as a Parcelable or
 * through Java serialization. writeToParcel writes key, value, description in that order, and
 * CREATOR reads them back in the same order, so the two must change together.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CustomFieldKeyPair implements Parcelable, Serializable {
    private final String key;
    private final String value;
    private final String description;

    public CustomFieldKeyPair(String key, String value) {
        // Leaves the description null, which safeGetKeyDescription then turns into "".
        this(key, value, null);
    }

    public CustomFieldKeyPair(String key, String value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The description, or "" when there is none.
     */
    public String safeGetKeyDescription() {
        return description != null ? description : "";
    }

    public CustomFieldKeyPair cloneProperties() {
        return new CustomFieldKeyPair(key, value, description);
    }

    @Override
    public String toString() {
        // The description is left out, so key "a" with value "1" prints a=1 whatever its
        // description.
        return key + "=" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(description);
    }

    public static final Creator<CustomFieldKeyPair> CREATOR = new Creator<CustomFieldKeyPair>() {
        @Override
        public CustomFieldKeyPair createFromParcel(Parcel in) {
            return new CustomFieldKeyPair(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CustomFieldKeyPair[] newArray(int size) {
            return new CustomFieldKeyPair[size];
        }
    };
}
