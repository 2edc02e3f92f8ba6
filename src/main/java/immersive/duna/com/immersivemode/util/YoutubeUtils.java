/*
 * Every video and link opens through an ACTION_VIEW intent passed to start, which adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, because starting an activity from
 * such a context needs a new task.
 */
package immersive.duna.com.immersivemode.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens videos (YouTube app, else the web page) and links.
 */
public final class YoutubeUtils {

    private YoutubeUtils() {
    }

    public static void watchYoutubeVideo(Context context, String id) {
        watchYoutubeVideo(context, id, null);
    }

    /**
     * Tries the YouTube app; without it opens the web page, starting at time (e.g. "1m23s") when
     * given.
     */
    public static void watchYoutubeVideo(Context context, String id, String time) {
        // The vnd.youtube scheme resolves only when an app handles it; otherwise startActivity
        // throws ActivityNotFoundException and the web page is used.
        final Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        try {
            start(context, appIntent);
        } catch (ActivityNotFoundException e) {
            String url = "https://www.youtube.com/watch?v=" + id;
            if (time != null) {
                url += "&t=" + time;
            }
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void openAppPage(Context context, String link) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
