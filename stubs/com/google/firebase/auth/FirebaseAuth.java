/*
 * Plain stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served, and
 * sign-in is not rebuilt here). The service only takes the instance.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }
}
