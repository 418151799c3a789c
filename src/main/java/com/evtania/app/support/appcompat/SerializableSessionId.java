package com.evtania.app.support.appcompat;

import java.util.UUID;

/**
 * Names one document session; views and events of the same session carry equal ids.
 */
public class SerializableSessionId extends SerializableParcelable {
    private final String id = UUID.randomUUID().toString();

    @Override
    public boolean equals(Object o) {
        return o instanceof SerializableSessionId && id.equals(((SerializableSessionId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
