package immersive.duna.com.immersivemode.util;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Contains util methods to retrieve the current visible app on the screen and the app settings of that app.
 */
public class AppsManager {

    /**
     * Called on the background checking thread, not the main thread, each time the foreground
     * package changes.
     */
    public interface SettingsManagerListener {
        void onApplicationChanged(TrayUtils.AppImmersiveState settings, String packageName);
    }

    private static final String TAG = AppsManager.class.getSimpleName();
    private static Thread checkingThread;
    private static volatile boolean runThread;
    private static volatile boolean pauseThread;
    /**
     * Placeholder until an app is seen. getActiveApp filters it out, so it is never reported to
     * the listener.
     */
    private static String activeApp = "noapp";

    private static final String RECENT_APPS =
            "com.android.systemui.recent.RecentsActivity";

    public static String getLatestActiveApp() {
        return activeApp;
    }

    /**
     * Gets the current active app on the screen.
     * @param mContext Activity context.
     * @return Package name of the current app or null.
     */
    private static String getActiveApp(Context mContext) {
        if (VersionUtil.isAtLeastLollipop()) {
            try {
                UsageStatsManager mUsageStatsManager =
                        (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // Starts from the last known app, so an empty package name on the newest entry
                // keeps the previous value.
                String topPackageName = AppsManager.activeApp;

                /*
                * If no usage stats are returned, keep the last known app.
                * */
                List<UsageStats> stats =
                        mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                                time - TimeUnit.SECONDS.toMillis(10), time);
                // Only the last 10 seconds are queried. An empty list means nothing was used in
                // that window, so the last known app is returned and checkActivity sees no change.
                if (stats!= null && stats.size() == 0) {
                    return AppsManager.activeApp;
                }
                if (stats != null) {
                    // Keyed by last-used time, so lastKey is the most recently used package.
                    // Entries with equal times overwrite each other, and the later one in list
                    // order wins.
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        Log.d("Executed app",
                                "usage stats executed : " + usageStats.getPackageName() +
                                        "\t\t ID: ");
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!mySortedMap.isEmpty()) {
                        topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        if (TextUtils.isEmpty(topPackageName)) {
                            topPackageName = AppsManager.activeApp;
                        }
                    }
                }


                // The placeholder and these system packages produce null, which checkActivity
                // treats as no change.
                if (topPackageName != null &&
                        !topPackageName.equals("noapp") &&
                        !topPackageName.equals("android") &&
                        !topPackageName.equals("com.google.android.partenersetup")) {
                    // System UI in front is mapped to the recents marker, so getAppSettings gives
                    // NONE for it.
                    if (topPackageName.equals("com.android.systemui")) {
                        return RECENT_APPS;
                    }
                    return topPackageName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reached when the usage stats query throws.
            return null;
        } else {
            try {
                ComponentName taskInfo = getActiveAppInfo(mContext);
                if (taskInfo == null) {
                    return null;
                }

                if (!taskInfo.getClassName().equals(RECENT_APPS)) {
                    return taskInfo.getPackageName();
                } else {
                    return RECENT_APPS;
                }

            } catch (java.lang.Error ignored) {
                return null;
            }
        }
    }

    /**
     * Get the current package name of the running app.
     * @param mContext activity context.
     * @return package name in ComponentName format.
     */
    public static ComponentName getActiveAppInfo(Context mContext) {
        try {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Tasks come most recent first, so the first entry's base activity is returned. An
            // empty list gives null.
            List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(3);
            Iterator i = taskInfo.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) i.next();

                return task.baseActivity;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Run a thread to check the current active app.
     * @param listener {@link SettingsManagerListener}
     * @param ctx mContext activity context.
     */
    public static synchronized void startListener(final SettingsManagerListener listener,
                                                  final Context ctx) {
        // Any earlier checker is stopped first, so only one polling thread runs at a time.
        stopListener();
        runThread = true;
        pauseThread = false;

        checkingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runThread) {
                    try {
                        // While paused the thread sleeps with no real end, until resumeListener or
                        // stopListener interrupts it.
                        if (pauseThread) {
                            Log.d("topActivity", "paused");
                            Thread.sleep(Long.MAX_VALUE);
                        } else {
                            // Polls about once every 1.1 seconds.
                            Thread.sleep(1100);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // After an interrupt this still runs once before the loop condition is checked
                    // again, including right after stopListener.
                    checkActivity(listener, ctx);
                }
            }
        });
        checkingThread.start();
    }

    /**
     * Tell the thread to stop. It will wait till the thread is interrupted.
     */
    public static synchronized void stopListener() {
        runThread = false;

        if (checkingThread != null && checkingThread.isAlive()) {
            int i = 0;

            checkingThread.interrupt();
            // Waits through at most four one-second sleeps, then returns even if the thread is
            // still alive. The caller is blocked while holding the class lock.
            while (checkingThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                    if (i > 2) {
                        break;
                    }
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void pauseListener() {
        // Takes effect on the next loop pass, after the current 1.1 second sleep ends.
        pauseThread = true;
    }

    public static synchronized void resumeListener() {
        if (checkingThread != null && checkingThread.isAlive()) {
            pauseThread = false;
            // The interrupt ends the long pause sleep so polling resumes at once.
            checkingThread.interrupt();
        }
    }

    /**
     * Check the current app. Compare with the latest running app. If is different, notify
     * the listener with the new app {@link SettingsManagerListener#onApplicationChanged(TrayUtils.AppImmersiveState, String)}.
     */
    private static void checkActivity(final SettingsManagerListener listener, Context context) {
        String topApp = getActiveApp(context);

        // The upfront app is not null and is different from the currently used one
        Log.d(TAG, "Upfront app: " + topApp);
        // activeApp is updated before the listener runs, so a repeat of the same package triggers
        // no second notification.
        if (topApp != null && !AppsManager.activeApp.equals(topApp)) {
            AppsManager.activeApp = topApp;

            // Notify the listener so it can apply the new app settings
            listener.onApplicationChanged(getAppSettings(topApp), activeApp);
        }
    }

    /**
     * Returns the package saved settings.
     * @param packageName pack
     * @return The proper saved settings for the given app.
     */
    public static TrayUtils.AppImmersiveState getAppSettings(String packageName) {
        // The recents marker has no saved settings and always maps to NONE.
        if (packageName != null && packageName.equals(RECENT_APPS)) {
            return TrayUtils.AppImmersiveState.NONE;
        }

        return TrayUtils.INSTANCE.getAppKey(packageName);
    }
}
