// Stand-in for firebase-database's ValueEventListener: told the value at its path when it is
// registered and after each change at or under that path.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
