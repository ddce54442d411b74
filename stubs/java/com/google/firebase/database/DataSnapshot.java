// Stand-in for firebase-database's DataSnapshot: the value at one path of the in-process tree.
package com.google.firebase.database;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Null when nothing is stored at the path.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) FirebaseDatabase.fromTree(mValue, valueType);
    }
}
