/*
 * Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database).
 * A plain stand-in written for this project. The in-process database never cancels a listener,
 * so it never creates one; the type exists for ValueEventListener.onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {
}
