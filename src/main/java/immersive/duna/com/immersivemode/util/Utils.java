package immersive.duna.com.immersivemode.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import immersive.duna.com.immersivemode.factory.WritePermissionFullscreen;

/**
 * Permission checks and the code that applies a service mode.
 */
public final class Utils {

    private static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";

    private Utils() {
    }

    /**
     * An Activity counts while it is neither finishing nor destroyed; any other context while it
     * is not null.
     */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    /**
     * The overlay permission; always granted before API 23.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Whether the usage-stats app op is allowed for this app.
     */
    public static boolean hasUsageAccess(Context context) {
        if (context == null) {
            return false;
        }
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        final int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
        } else {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Whether WRITE_SECURE_SETTINGS was granted (by adb) to the app, needed by the ULTRA mode.
     */
    public static boolean checkWriteEnabled(Context context) {
        return context != null
                && context.checkCallingOrSelfPermission(WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After delayMs on the handler, applies mode (ID_NONE, ID_NAV, ID_FULL, ID_NOTIFICATION):
     * through Settings.Global in ULTRA with the write permission, otherwise as the overlay view's
     * system-UI flags. With no overlay view there is nothing to set.
     */
    public static void updateState(final Context context, Handler handler, long delayMs,
                                   final View overlayView, final String mode) {
        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyState(context, overlayView, mode);
            }
        }, delayMs);
    }

    private static void applyState(Context context, View overlayView, String mode) {
        if (TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA && checkWriteEnabled(context)) {
            if ("ID_NONE".equals(mode)) {
                WritePermissionFullscreen.hideDisable();
            } else if ("ID_NAV".equals(mode)) {
                WritePermissionFullscreen.hideNavBar();
            } else if ("ID_FULL".equals(mode)) {
                WritePermissionFullscreen.hideBoth();
            } else if ("ID_NOTIFICATION".equals(mode)) {
                WritePermissionFullscreen.hideStatusBar();
            }
            return;
        }

        if (overlayView == null) {
            return;
        }
        if ("ID_NONE".equals(mode)) {
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if ("ID_NAV".equals(mode)) {
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if ("ID_FULL".equals(mode)) {
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if ("ID_NOTIFICATION".equals(mode)) {
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
