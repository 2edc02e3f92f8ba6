/*
 * Connects a slide-out sign-in panel to Google sign-in and to Firebase Realtime Database backup
 * and restore of the app's state map. The constructor finds the views, hides the panel off to the
 * side, attaches click handlers and applies any account that is already signed in. A signed-in
 * account supplies the email, which triggers an anonymous Firebase sign-in that reveals the upload
 * and download buttons. Save and restore both key the data by the Base64 email under "!child" and
 * store the map as Base64-encoded Gson JSON, reporting results through IFirebaseCallback. It also
 * reads an "update" node once and may show an update dialog.
 */
package immersive.duna.com.immersivemode.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import immersive.duna.com.immersivemode.DriveQuickstart;
import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.util.StringUtils;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.YoutubeUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class FirebaseCloud {

    private static final String TAG = FirebaseCloud.class.getSimpleName();

    private FirebaseAuth mAuth;
    private Button buttonUpload;
    private Button buttonDownload;
    private SignInButton signInButton;
    private View signInLayout;
    private View sideMenuTrigger;
    /**
     * Set only by updateUI for a non-null account; saveData and restoreData return silently while
     * it is null or empty, without calling the listener.
     */
    private String email;

    /**
     * Receives every sign-in, save and restore outcome and is called without a null check, so it
     * must be non-null.
     */
    private IFirebaseCallback listener;

    /**
     * Offset that hides all of the panel except the trigger, e.g. a 300px panel with a 40px
     * trigger gives 260; it stays 0 until the posted measurement runs.
     */
    private int animationLeft;

    public FirebaseCloud(final Activity act, View rootView, IFirebaseCallback listener) {
        this.listener = listener;
        signInButton = rootView.findViewById(R.id.sign_in_button);
        buttonUpload = rootView.findViewById(R.id.button_upload);
        buttonDownload = rootView.findViewById(R.id.button_download);
        signInLayout = rootView.findViewById(R.id.sign_in_layout);
        sideMenuTrigger = rootView.findViewById(R.id.side_menu);

        // slide the layout aside once measured, leaving only the trigger visible
        sideMenuTrigger.post(new Runnable() {
            @Override
            public void run() {
                // The widths are read inside the posted runnable because before the first layout
                // pass both would be 0, and the panel would not move.
                animationLeft = signInLayout.getWidth() - sideMenuTrigger.getWidth();
                signInLayout.animate().translationX(animationLeft);
            }
        });

        sideMenuTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the panel fully, then slides it back to the hidden offset after 3000 ms;
                // each click queues its own hide.
                signInLayout.animate().translationX(0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signInLayout.animate().translationX(animationLeft);
                    }
                }, 3000);
            }
        });

        buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreData();
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resulting account does not come back here; the host has to pass the task to
                // handleSignInResult.
                new DriveQuickstart(act).signIn(act);
            }
        });

        // An existing Google account is applied at once; if this throws, the trace is printed and
        // the views keep their inflated visibility.
        try {
            GoogleSignInAccount alreadySignedAccount = GoogleSignIn.getLastSignedInAccount(act);
            updateUI(alreadySignedAccount, act);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // check for app update
        checkForUpdate(act);
    }

    /**
     * INVISIBLE keeps the button's layout space. The upload and download buttons appear only after
     * the anonymous Firebase sign-in started by handleEmail succeeds.
     */
    private void updateUI(GoogleSignInAccount account, Activity activity) {
        if (account == null) {
            signInButton.setVisibility(View.VISIBLE);
        } else {
            signInButton.setVisibility(View.INVISIBLE);
            email = account.getEmail();
            handleEmail(activity);
        }
    }

    private void checkForUpdate(final Activity act) {
        FirebaseDatabase.getInstance().getReference("update").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // value is versionCode|updateFlag|message|link
                try {
                    String status = dataSnapshot.getValue(String.class);
                    // The pipe is escaped because split takes a regex. For example, "12|1|msg|url"
                    // with installed versionCode 10 shows a dialog with "msg" and "url".
                    String[] outputSplit = status.split("\\|");
                    int versionCode = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
                    int versionFlagCurrent = Integer.parseInt(outputSplit[0]);
                    String updateBoolean = outputSplit[1];

                    // An update prompt needs both an older installed build and a flag of exactly
                    // "1". A value with fewer than two fields throws before this check; fewer than
                    // four throws only when the dialog would be shown.
                    if (versionCode < versionFlagCurrent && "1".equals(updateBoolean)) {
                        createUpdateAlert(act, outputSplit[2], outputSplit[3]);
                    }
                } catch (Exception ex) {
                    // ignore missing or malformed update info
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * The positive button opens the link via YoutubeUtils.openAppPage; because the dialog is
     * cancelable, dismissing it any other way opens nothing.
     */
    public void createUpdateAlert(final Context context, String message, final String link) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title)
                .setCancelable(true)
                .setIcon(R.drawable.ic_dialog_warning)
                .setPositiveButton(R.string.dialog_action_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        YoutubeUtils.openAppPage(context, link);
                    }
                })
                .setMessage(message);
        b.create().show();
    }

    /**
     * Replaces whatever is stored for this email with the full TrayUtils state map. The listener
     * gets the outcome once the write completes, or false immediately if encoding or serialization
     * throws.
     */
    private void saveData() {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("!child");
        if (TextUtils.isEmpty(email)) {
            return;
        }

        try {
            // This is the same key derivation as in restoreData; the two must stay in step or
            // restores will miss saved data.
            myRef = myRef.child(StringUtils.encodeBase64(email));
            Map<String, Integer> stateMap = TrayUtils.INSTANCE.getAllStates();
            Gson gson = new Gson();
            // Stored as a single string: for a map {a=1}, the value is the Base64 of {"a":1}.
            myRef.setValue(StringUtils.encodeBase64(gson.toJson(stateMap)))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            listener.onSaveFirebase(task.isSuccessful());
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onSaveFirebase(false);
        }
    }

    /**
     * Reads the stored string once, reverses the encoding used by saveData and hands the map to
     * TrayUtils.setAllStates. Any decode or parse exception, or a cancelled read, reports false.
     */
    private void restoreData() {
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("!child");
        if (TextUtils.isEmpty(email)) {
            return;
        }
        myRef = myRef.child(StringUtils.encodeBase64(email));

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // This method is called once, with the value stored now.
                    String value = dataSnapshot.getValue(String.class);
                    value = StringUtils.decodeBase64(value);
                    // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson
                    // produces Integer values; a raw Map would parse the numbers as Double.
                    Type statesType = new TypeToken<HashMap<String, Integer>>() {
                    }.getType();
                    Gson gson = new Gson();
                    HashMap<String, Integer> states = gson.fromJson(value, statesType);
                    TrayUtils.INSTANCE.setAllStates(states);
                    listener.onRestoreFirebase(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onRestoreFirebase(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onRestoreFirebase(false);
            }
        });
    }

    /**
     * This is the only path for a new sign-in result. getResult throws ApiException when sign-in
     * failed, which falls back to showing the sign-in button.
     */
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask, Activity activity) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUI(account, activity);
        } catch (ApiException e) {
            updateUI(null, activity);
        }
    }

    /**
     * The anonymous Firebase user is unrelated to the email, which only chooses the database key.
     * Binding the listener to act drops the callback if the activity stops first.
     */
    private void handleEmail(final Activity act) {
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        mAuth.signInAnonymously()
                .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, show upload and download buttons
                            Log.d(TAG, "signInAnonymously:success");
                            showUploadDownloadButtons();
                            listener.onSignInFirebase(true);
                        } else {
                            // Sign in failed, notify the listener
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            listener.onSignInFirebase(false);
                        }
                    }
                });
    }

    private void showUploadDownloadButtons() {
        buttonUpload.setVisibility(View.VISIBLE);
        buttonDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Each method receives true on success and false on failure. They are called from Firebase
     * callbacks, or directly when saveData fails before writing.
     */
    public interface IFirebaseCallback {
        void onSignInFirebase(boolean success);

        void onSaveFirebase(boolean success);

        void onRestoreFirebase(boolean success);
    }
}
