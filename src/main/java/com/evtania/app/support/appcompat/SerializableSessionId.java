/*
 * Wraps a random UUID string so that it can be parcelled between components and compared by value.
 * The public constructor makes a new id. CREATOR uses the private one to rebuild the same string
 * from a parcel, so an id read back equals the one written.
 */
package com.evtania.app.support.appcompat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Names one document session; views and events of the same session carry equal ids.
 */
public class SerializableSessionId implements Parcelable {
    private final String id;

    public SerializableSessionId() {
        this(UUID.randomUUID().toString());
    }

    private SerializableSessionId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both depend on the id string alone, so ids still work as map keys
        // after a trip through a parcel.
        return o instanceof SerializableSessionId && id.equals(((SerializableSessionId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<SerializableSessionId> CREATOR = new Creator<SerializableSessionId>() {
        @Override
        public SerializableSessionId createFromParcel(Parcel in) {
            return new SerializableSessionId(in.readString());
        }

        @Override
        public SerializableSessionId[] newArray(int size) {
            return new SerializableSessionId[size];
        }
    };
}
