/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase.auth).
 * A plain, working stand-in written for this project: the in-process database needs no account,
 * so the anonymous sign-in always succeeds.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() { }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** A successful task; its complete listeners are called on the main thread. */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }
}
