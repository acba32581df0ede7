/*
 * Stand-in for FirebaseAuth of firebase-auth: the sign-in service is not rebuilt. An anonymous
 * sign-in always succeeds with a random user id, kept until sign-out.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private String uid;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (uid == null)
            uid = UUID.randomUUID().toString();
        return Task.forResult(new AuthResult(uid));
    }

    public synchronized void signOut() {
        uid = null;
    }
}
