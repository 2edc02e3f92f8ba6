/*
 * Handles voice search launches: only the search action is processed, and its "query" extra is
 * matched against fullscreen on/off phrases. A match broadcasts ID_FULL or ID_NONE to
 * ImmersiveService using the same action/extra convention as MainActivity; the activity then
 * finishes without showing anything.
 */
package immersive.duna.com.immersivemode.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import immersive.duna.com.immersivemode.service.ImmersiveService;

public class VoiceActions extends Activity {
    private static final String TAG = VoiceActions.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Voice message: ");
        final Intent intent = getIntent();

        // Any other launch finishes immediately without sending a command.
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            doAction(query);
        } else {
            finish();
        }
    }

    private void doAction(String query) {

        // Lower-casing makes matching case-insensitive, so "Full Screen On" sends ID_FULL; phrases
        // that match no case are only logged.
        switch (query.toLowerCase()) {
            case "full screen on":
            case "fullscreen on":
                Log.d(TAG, "Voice on");
                final Intent intent = new Intent();
                intent.setAction(ImmersiveService.TAG);
                intent.putExtra(ImmersiveService.TAG, "ID_FULL");
                sendBroadcast(intent);
                break;
            case "fullscreen off":
            case "full screen off":
                Log.d(TAG, "Voice off");
                final Intent intentoff = new Intent();
                intentoff.setAction(ImmersiveService.TAG);
                intentoff.putExtra(ImmersiveService.TAG, "ID_NONE");
                sendBroadcast(intentoff);
                break;
            default:
                Log.d(TAG, "Voice message: " + query);
                break;
        }
        // Reached for every query so this screen-less activity always closes after handling it.
        finish();
    }
}
