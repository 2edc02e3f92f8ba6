/*
 * Builds and posts the persistent notification that ImmersiveService runs under, which also serves
 * as its control panel. show wires each button of a custom RemoteViews layout to a broadcast whose
 * action is ImmersiveService.TAG and whose extra, under the same key, names the command, such as
 * EXIT or KEYBOARD. Tapping the body opens MainActivity, and the layout and color follow the pro
 * mode and the night mode. On API 26+ the channel is registered before startForeground; older
 * versions post the notification directly. clear removes it by its fixed ID.
 */
package immersive.duna.com.immersivemode.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;

public class Notifications {

    /**
     * Channel ID shared by show and createNotificationChannel; on API 26+ the two must match for
     * the notification to be shown.
     */
    private static final String CHANNEL_ID = "fullscreen_channel";
    /**
     * Fixed ID used by startForeground, notify and cancel, so a repeated show replaces the
     * previous notification and clear removes it.
     */
    private static final int NOTIFICATION_ID = 154;

    public static void show(Service service) {

        Intent intentButton = new Intent();
        intentButton.setAction(ImmersiveService.TAG);
        intentButton.putExtra(ImmersiveService.TAG, "ID_NONE_NOTIFICATION");
        // Every broadcast intent here has the same action and differs only in extras, which
        // PendingIntent matching ignores, so each needs its own request code; with a shared code
        // FLAG_UPDATE_CURRENT would rewrite one PendingIntent and every button would send the last
        // command.
        PendingIntent noneButton = PendingIntent.getBroadcast(service, 12350, intentButton, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentNButton = new Intent();
        intentNButton.setAction(ImmersiveService.TAG);
        intentNButton.putExtra(ImmersiveService.TAG, "ID_NAV_NOTIFICATION");
        PendingIntent navButton = PendingIntent.getBroadcast(service, 12351, intentNButton, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentFButton = new Intent();
        intentFButton.setAction(ImmersiveService.TAG);
        intentFButton.putExtra(ImmersiveService.TAG, "ID_FULL_NOTIFICATION");
        PendingIntent fullButton = PendingIntent.getBroadcast(service, 12352, intentFButton, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notIntent = new Intent();
        notIntent.setAction(ImmersiveService.TAG);
        notIntent.putExtra(ImmersiveService.TAG, "ID_NOTIFICATION_NOTIFICATION");
        PendingIntent topButton = PendingIntent.getBroadcast(service, 12362, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create intent that will bring our app to the front
        Intent showTaskIntent = new Intent(service, MainActivity.class);

        TaskStackBuilder taskPendingIntentBuilder = TaskStackBuilder.create(service);
        taskPendingIntentBuilder.addNextIntentWithParentStack(showTaskIntent);
        // Because the parent stack was added above, back navigation from MainActivity opened this
        // way follows its declared parent chain.
        PendingIntent taskPendingIntent = taskPendingIntentBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent kbIntent = new Intent();
        kbIntent.setAction(ImmersiveService.TAG);
        kbIntent.putExtra(ImmersiveService.TAG, "KEYBOARD");
        PendingIntent showKeyboard = PendingIntent.getBroadcast(service, 12346, kbIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentDonate = new Intent();
        intentDonate.setAction(ImmersiveService.TAG);
        intentDonate.putExtra(ImmersiveService.TAG, "DONATE");
        PendingIntent donate = PendingIntent.getBroadcast(service, 12347, intentDonate, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentStop = new Intent();
        intentStop.setAction(ImmersiveService.TAG);
        intentStop.putExtra(ImmersiveService.TAG, "EXIT");
        PendingIntent exit = PendingIntent.getBroadcast(service, 12348, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent(service, ImmersiveService.class);
        intent2.putExtra(ImmersiveService.TAG, NOTIFICATION_ID);
        // This service intent carries NOTIFICATION_ID as an int extra, unlike the string commands
        // above; FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code before
        // creating this one.
        PendingIntent pIntent = PendingIntent.getService(service, NOTIFICATION_ID, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

        // ULTRA pro mode gets its own layout; both layouts receive the same seven click targets
        // below.
        int layout = TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA ? R.layout.notification_small_ultra : R.layout.notification_small;
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), layout);

        remoteViews.setOnClickPendingIntent(R.id.keyboard, showKeyboard);
        remoteViews.setOnClickPendingIntent(R.id.donate, donate);
        remoteViews.setOnClickPendingIntent(R.id.exit, exit);
        remoteViews.setOnClickPendingIntent(R.id.id_none, noneButton);
        remoteViews.setOnClickPendingIntent(R.id.id_nav, navButton);
        remoteViews.setOnClickPendingIntent(R.id.id_full, fullButton);
        remoteViews.setOnClickPendingIntent(R.id.id_top, topButton);

        // Resource URI of the raw sound; below API 26 the builder's sound is used, while on API
        // 26+ sound comes from the channel settings.
        Uri alarmSound = Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.matter);

        // Ongoing and non-auto-cancel keep the notification in the shade after taps; the color is
        // the dark primary in night mode and white otherwise.
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_immersive_launcher)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
                .setDeleteIntent(exit)
                .setSound(alarmSound)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setColorized(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(ContextCompat.getColor(service, isDarkTheme(service) ? R.color.colorPrimaryDarkDark : R.color.white))
                .setContentIntent(taskPendingIntent)
                .setDeleteIntent(pIntent)
                .build();

        // Below API 26 the service is not promoted with startForeground; the notification is only
        // posted, with FLAG_ONGOING_EVENT also set on the built object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel, only on API 26+
            createNotificationChannel(service);

            // startForeground both posts the notification and marks the service foreground; the
            // channel is created just before so the notification has a channel to post to.
            service.startForeground(NOTIFICATION_ID, notification);

        } else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, notification);
        }
    }

    private static boolean isDarkTheme(Context context) {
        try {
            // Masks uiMode to its night bits: UI_MODE_NIGHT_YES gives true, while NO or UNDEFINED
            // give false, as does any exception.
            int nightModeFlags = context.getResources()
                    .getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        } catch (Exception e) {
        }
        return false;
    }

    public static void clear(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            // Removes whatever show posted under NOTIFICATION_ID; if nothing is shown, nothing
            // happens.
            notifManager.cancel(NOTIFICATION_ID);
        }
    }

    public static void createNotificationChannel(Context context) {
        // The guard repeats the caller's check, so this method can also be called directly on
        // older versions without touching NotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = "Notification for running the foreground service";
            // IMPORTANCE_MIN marks the channel as the lowest level, with no sound and no status
            // bar icon; the later setImportance sets the same value.
            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Fullscreen Immersive", importance);
            channel.setDescription(description);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // The channel sound uses the same raw resource as show, tagged with notification usage
            // attributes.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.matter), att);
            channel.enableVibration(false);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
