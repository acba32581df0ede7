/*
 * Stand-in for DataSnapshot of firebase-database: a copy of one node of the in-memory tree, as it
 * was when read.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** A value as it was set, or a Map of child names to values for a node with children. */
    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.find(value, FirebaseDatabase.keys(path)));
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
