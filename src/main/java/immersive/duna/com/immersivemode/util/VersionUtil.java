/*
 * Answers questions about the running platform from Build fields and keeps a premium flag, cached
 * in a volatile field and stored in the default shared preferences under immersivePremium. The
 * getter loads the stored value on first use, and the setter refreshes both the cache and the
 * stored value, so later reads skip the preference lookup. The ROM checks match prefixes of
 * Build.DISPLAY.
 */
package immersive.duna.com.immersivemode.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

public class VersionUtil {
    public static int getSdk(){
        return Build.VERSION.SDK_INT;
    }
    public static boolean isIcs(){
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    private static final String SYS_PROP_MOD_VERSION = "ro.modversion";
    /**
     * Null means the value has not yet been read from preferences.
     */
    private static volatile Boolean immersivePremium = null;
    private static volatile Boolean debuggable = null;
    public static void setImmersivePremium(final Context context, final boolean b){
        immersivePremium = b;
        // commit() writes synchronously, so the value is stored before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("immersivePremium", immersivePremium).commit();
    }
    public static boolean isDebuggable(Context context){
        if(debuggable == null){
            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return false;
    }
    public static boolean isImmersivePremium(final Context context){
        if (immersivePremium == null) {
            immersivePremium = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("immersivePremium", false);
        }
    	return immersivePremium || isDebuggable(context);
    }
    public static boolean isParanoidAndroid(Context context){
        if(Build.DISPLAY != null){
            return Build.DISPLAY.startsWith("pa_");
        }
        return false;
    }
    /**
     * This is also true for builds whose display string begins with pac_, so such a build matches
     * both this check and isPacRom.
     */
    public static boolean isCyanogenMod(Context context){
        if(Build.DISPLAY != null){
            return Build.DISPLAY.startsWith("cm_") || Build.DISPLAY.startsWith("pac_");
        }
        return false;
    }
    public static boolean isPacRom(Context context){
        if(Build.DISPLAY != null){
            return Build.DISPLAY.startsWith("pac_");
        }
        return false;
    }
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasSELinux() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean useImmersiveMode(Context context) {
        // With no stored mode, the default empty string makes this false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("navigation_mode", "").startsWith("IMMERSIVE");
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
