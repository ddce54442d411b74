// Stand-in for firebase-database's DatabaseReference: a path in the in-process tree of
// FirebaseDatabase.
package com.google.firebase.database;

/**
 * Joins child paths unchecked, where Firebase throws on '.', '#', '$', '[' or ']'.
 */
public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        return mDatabase.getReference(mPath + "/" + pathString);
    }

    public void setValue(Object value) {
        mDatabase.set(mPath, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(listener);
    }
}
