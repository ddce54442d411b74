// Stand-in for firebase-database's DatabaseError; the in-process tree never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
}
