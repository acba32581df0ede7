/*
 * Stand-in for AuthResult of firebase-auth: the id of the signed-in user.
 */
package com.google.firebase.auth;

public class AuthResult {
    final String uid;

    AuthResult(String uid) {
        this.uid = uid;
    }
}
