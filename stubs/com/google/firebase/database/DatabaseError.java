/*
 * Stand-in for DatabaseError of firebase-database. A read of the in-memory tree is never
 * cancelled, so the stand-in makes none.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
