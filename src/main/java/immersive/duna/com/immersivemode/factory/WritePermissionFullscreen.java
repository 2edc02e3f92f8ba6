/*
 * Switches system bar hiding by writing the global "policy_control" setting through a
 * ContentResolver: status bar only, navigation bar only, both, or none. Each call overwrites the
 * whole setting, so the modes do not combine; the last call wins. Every method picks
 * MainActivity's resolver when it is set and otherwise ImmersiveService's, and does nothing at all
 * when both are null. Write failures, such as a SecurityException when the app lacks permission to
 * write secure settings, are caught and only logged at debug level, so callers never learn whether
 * the change took effect.
 */
package immersive.duna.com.immersivemode.factory;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;

public class WritePermissionFullscreen {
    private static final String TAG = WritePermissionFullscreen.class.getSimpleName();

    public static void hideStatusBar() {
        ContentResolver contentResolver = null;
        // The activity's resolver takes priority; the service's is used only when the activity has
        // not set one.
        if (MainActivity.CONTENT_RESOLVER == null) {
            contentResolver = ImmersiveService.CONTENT_RESOLVER;
        } else {
            contentResolver = MainActivity.CONTENT_RESOLVER;
        }
        if (contentResolver != null) {
            try {
                // The value is passed through addTrailling, so it can gain the system UI exclusion
                // suffix.
                Settings.Global.putString(contentResolver, "policy_control", addTrailling("immersive.status=*"));
            } catch (Exception e) {
                Log.d(TAG, "Hide statusbar error. write");
            }
        }
    }

    public static void hideNavBar() {
        ContentResolver contentResolver = null;
        if (MainActivity.CONTENT_RESOLVER == null) {
            contentResolver = ImmersiveService.CONTENT_RESOLVER;
        } else {
            contentResolver = MainActivity.CONTENT_RESOLVER;
        }
        if (contentResolver != null) {
            try {
                Settings.Global.putString(contentResolver, "policy_control", addTrailling("immersive.navigation=*"));
            } catch (Exception e) {
                Log.d(TAG, "Hide navbar error. write");
            }
        }
    }

    public static void hideBoth() {
        ContentResolver contentResolver = null;
        if (MainActivity.CONTENT_RESOLVER == null) {
            contentResolver = ImmersiveService.CONTENT_RESOLVER;
        } else {
            contentResolver = MainActivity.CONTENT_RESOLVER;
        }
        if (contentResolver != null) {
            try {
                Settings.Global.putString(contentResolver, "policy_control", addTrailling("immersive.full=*"));
            } catch (Exception e) {
                Log.d(TAG, "Hide both error. write");
            }
        }
    }

    public static void hideDisable() {
        ContentResolver contentResolver = null;
        if (MainActivity.CONTENT_RESOLVER == null) {
            contentResolver = ImmersiveService.CONTENT_RESOLVER;
        } else {
            contentResolver = MainActivity.CONTENT_RESOLVER;
        }
        if (contentResolver != null) {
            try {
                // Unlike the other three, this value skips addTrailling and is written without the
                // system UI exclusion, whatever the tray flag says.
                Settings.Global.putString(contentResolver, "policy_control", "immersive.none=*");
            } catch (Exception e) {
                Log.d(TAG, "Hide disable error. write");
            }
        }
    }

    /**
     * Appends an exclusion for the system UI package when the tray flag is set, e.g.
     * "immersive.full=*" becomes "immersive.full=*,-com.android.systemui"; otherwise the policy is
     * returned unchanged.
     */
    private static String addTrailling(String policy) {
        return TrayUtils.INSTANCE.isSystemUIExclude() ? policy + ",-com.android.systemui" : policy;
    }
}
