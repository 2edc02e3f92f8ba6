/*
 * Handles widget taps: after an overlay-permission check it makes sure ImmersiveService runs,
 * then, for pro users only, maps the id extra to a mode, stores it in TrayUtils and broadcasts it
 * under ImmersiveService.TAG. Lacking pro, it stops the service it may have just started.
 */
package immersive.duna.com.immersivemode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

public class TokenBroadcastReceiver extends BroadcastReceiver {

    private int id = -1;
    @Override
    public void onReceive(Context context, Intent intent) {

        //check permission
        if (!Utils.canDrawOverlays(context)){
            showToast(context, R.string.overdraw_permission, true);
            return;
        }

        if (intent != null) {

            /* start service*/
            Intent myIntent = new Intent(context, ImmersiveService.class);
            // The stored mode is reset to ID_NONE before the pro check, so a tap by a non-pro user
            // still leaves ID_NONE stored.
            TrayUtils.INSTANCE.setServiceMode("ID_NONE");

            //start service
            if (!ImmersiveService.isInstanceCreated()) {
                // From API 26 a service started from the background must use
                // startForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(myIntent);
                } else {
                    context.startService(myIntent);
                }
            }


            /* Check pro purchase */
            if (!TrayUtils.INSTANCE.isProPurchased()) {
                showToast(context, R.string.pro_widget, false);
                context.stopService(myIntent);
                return;
            }

            // A missing extra reads as -1; it and any id other than 1, 2 or 3 match no case, so
            // nothing is broadcast.
            id = intent.getIntExtra("id", -1);
            switch (id) {
                case 1:
                    sendImmersiveState(context, "ID_NAV");
                    break;
                case 2:
                    sendImmersiveState(context, "ID_FULL");
                    break;
                case 3:
                    sendImmersiveState(context, "ID_NONE");
                    break;
            }
        }

    }

    /**
     * Stores the mode first, then broadcasts it as the TAG extra on the TAG action, the same shape
     * ScreenReceiver uses.
     */
    public void sendImmersiveState(Context context, String mode){
        TrayUtils.INSTANCE.setServiceMode(mode);
        Intent intent = new Intent();
        intent.setAction(ImmersiveService.TAG);
        intent.putExtra(ImmersiveService.TAG, mode);
        context.sendBroadcast(intent);
    }

    private void showToast(Context context, int stringId, boolean shortMode) {

        // Failures from string lookup or toast display are caught so they do not propagate out of
        // onReceive.
        try{
            String message = context.getString(stringId);
            int duration = shortMode ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            Toast.makeText(context.getApplicationContext(), message, duration).show();

        }catch (Exception e){
        }

    }
}
