package com.evtania.app.support.appcompat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable by way of Serializable: an object is written as one serialized value, and the one
 * CREATOR, found through every subclass, reads it back.
 */
public abstract class SerializableParcelable implements Parcelable, Serializable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<SerializableParcelable> CREATOR = new Creator<SerializableParcelable>() {
        @Override
        public SerializableParcelable createFromParcel(Parcel in) {
            return (SerializableParcelable) in.readSerializable();
        }

        @Override
        public SerializableParcelable[] newArray(int size) {
            return new SerializableParcelable[size];
        }
    };
}
