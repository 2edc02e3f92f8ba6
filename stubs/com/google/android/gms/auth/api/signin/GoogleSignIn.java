/*
 * Stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin).
 * A plain, working stand-in written for this project; no sign-in service is rebuilt. The sign-in
 * screen is whatever answers the client's sign-in intent: its result intent carries the account
 * e-mail in EXTRA_ACCOUNT_EMAIL.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** String extra of a sign-in result intent: the e-mail of the account that signed in. */
    public static final String EXTRA_ACCOUNT_EMAIL =
            "com.google.android.gms.auth.api.signin.EXTRA_ACCOUNT_EMAIL";

    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() { }

    /** The account of the last successful sign-in in this process, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /**
     * A successful task with the account named by EXTRA_ACCOUNT_EMAIL (which becomes the last
     * signed-in one), or a task failing with ApiException when data carries no e-mail.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return Tasks.forException(new ApiException("Sign-in failed or cancelled: no account"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email);
        lastAccount = account;
        return Tasks.forResult(account);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    static void signOut() {
        lastAccount = null;
    }
}
