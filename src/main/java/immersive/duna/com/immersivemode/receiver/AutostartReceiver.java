package immersive.duna.com.immersivemode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.util.TrayUtils;

/**
 * After a reboot, brings the service back when it was running, through MainActivity's
 * EXTRA_MESSAGE "start" path (permission checks, service start, screen closed).
 */
public class AutostartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && TrayUtils.INSTANCE.getServiceRunning()) {
            final Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra("EXTRA_MESSAGE", "start");
            context.startActivity(start);
        }
    }
}
