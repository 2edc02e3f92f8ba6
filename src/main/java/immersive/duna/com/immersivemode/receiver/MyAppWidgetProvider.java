/*
 * Builds the home-screen widget's four buttons so that each tap sends a broadcast to
 * TokenBroadcastReceiver carrying an integer id extra, which that receiver turns into an immersive
 * mode change. onUpdate rebuilds the same RemoteViews for every widget instance the system passes
 * in.
 */
package immersive.duna.com.immersivemode.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import immersive.duna.com.immersivemode.R;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each intent gets its own action because PendingIntent identity ignores extras: with
            // request code 0 shared by all four, identical actions would collapse them into one
            // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its id with the last one set,
            // so every button would send 4.
            Intent intent1 = new Intent(context, TokenBroadcastReceiver.class);
            intent1.putExtra("id", 1);
            intent1.setAction("one");
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intent2 = new Intent(context, TokenBroadcastReceiver.class);
            intent2.putExtra("id", 2);
            intent2.setAction("two");
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent3 = new Intent(context, TokenBroadcastReceiver.class);
            intent3.putExtra("id", 3);
            intent3.setAction("reset");
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intent4 = new Intent(context, TokenBroadcastReceiver.class);
            intent4.putExtra("id", 4);
            intent4.setAction("status");
            PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 0, intent4, PendingIntent.FLAG_UPDATE_CURRENT);


            // The view ids nav, both, reset and status pair with ids 1, 2, 3 and 4 in that order.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout);
            views.setOnClickPendingIntent(R.id.nav, pendingIntent1);
            views.setOnClickPendingIntent(R.id.both, pendingIntent2);
            views.setOnClickPendingIntent(R.id.reset, pendingIntent3);
            views.setOnClickPendingIntent(R.id.status, pendingIntent4);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
