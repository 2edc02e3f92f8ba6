/*
 * Answers any broadcast it is registered for by writing one debug log line; the intent is not
 * read.
 */
package immersive.duna.com.immersivemode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d("shuffTest", "Pressed YES");
    }
}
