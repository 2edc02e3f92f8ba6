/*
 * Stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin).
 * A plain, working stand-in written for this project: gives the intent an activity starts for a
 * result to sign in (see GoogleSignIn.EXTRA_ACCOUNT_EMAIL for the result).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    /** Boolean extra of the sign-in intent: whether the account e-mail is asked for. */
    public static final String EXTRA_REQUEST_EMAIL =
            "com.google.android.gms.auth.api.signin.EXTRA_REQUEST_EMAIL";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_REQUEST_EMAIL, options.isEmailRequested());
    }

    /** Forgets the last signed-in account, so GoogleSignIn.getLastSignedInAccount returns null. */
    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
