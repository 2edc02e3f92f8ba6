package immersive.duna.com.immersivemode;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Starts the Google sign-in that asks for the account e-mail. The result comes back to the
 * activity's onActivityResult with request code RC_SIGN_IN.
 */
public class DriveQuickstart {
    /** Request code of the sign-in; MainActivity already uses 1 and 2. */
    public static final int RC_SIGN_IN = 9001;

    private final GoogleSignInClient signInClient;

    public DriveQuickstart(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity, options);
    }

    public void signIn(Activity activity) {
        activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }
}
