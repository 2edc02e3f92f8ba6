/*
 * Translates the system screen-off and screen-on broadcasts into the app's own broadcast, which
 * uses ImmersiveService.TAG as both action and extra key, with value SCREEN_OFF or SCREEN_ON; any
 * other action is ignored.
 */
package immersive.duna.com.immersivemode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import immersive.duna.com.immersivemode.service.ImmersiveService;

public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // No component is set, so any receiver registered for the TAG action gets this.
                Intent intent1 = new Intent();
                intent1.setAction(ImmersiveService.TAG);
                intent1.putExtra(ImmersiveService.TAG, "SCREEN_OFF");
                context.sendBroadcast(intent1);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Intent intent1 = new Intent();
                intent1.setAction(ImmersiveService.TAG);
                intent1.putExtra(ImmersiveService.TAG, "SCREEN_ON");
                context.sendBroadcast(intent1);
            }
        }
    }

}
