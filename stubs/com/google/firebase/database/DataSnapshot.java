/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database).
 * A plain, working stand-in written for this project: the value read from the in-process
 * FirebaseDatabase at one moment.
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The value as valueType, or null when nothing is stored; a value of another type throws. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
