package immersive.duna.com.immersivemode.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's stored settings. General settings live in one preferences file and the per-app
 * immersive states in a second one, so getAllStates returns packages only.
 * init must run first (the Application class does it).
 */
public enum TrayUtils {
    INSTANCE;

    private static final String PREFS_NAME = "immersive_settings";
    private static final String APPS_PREFS_NAME = "immersive_app_states";

    private static final String KEY_SERVICE_MODE = "service_mode";
    private static final String KEY_SERVICE_RUNNING = "service_running";
    private static final String KEY_APP_FILTER = "app_filter_active";
    private static final String KEY_PRO_PURCHASED = "pro_purchased";
    private static final String KEY_PRO_MODE = "pro_mode";
    private static final String KEY_AGREE_SHOWN = "agree_shown";
    private static final String KEY_RATING_SHOWN = "rating_shown";
    private static final String KEY_MAIN_SHOWN = "main_activity_shown";
    private static final String KEY_FIRST_DATE = "first_date";
    private static final String KEY_ANIMATION_PREFIX = "animation_";
    private static final String KEY_SYSTEM_UI_EXCLUDE = "system_ui_exclude";

    private static final long THREE_DAYS = TimeUnit.DAYS.toMillis(3);

    /**
     * Upgrade level. getValue is the matching ProFragment tab position.
     */
    public enum ProMode {
        BASIC(0), PRO(1), ULTRA(2);

        private final int value;

        ProMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What an app hides: NONE, BOTTOM (navigation), BOTH, TOP (status bar). The stored number is
     * the ordinal.
     */
    public enum AppImmersiveState {
        NONE, BOTTOM, BOTH, TOP;

        /**
         * NONE -> BOTTOM -> BOTH -> TOP -> NONE.
         */
        public AppImmersiveState next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private Context context;

    /**
     * Keeps the application context. Calling it again only replaces that context.
     */
    public void init(Context context) {
        final Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences appPrefs() {
        return context.getSharedPreferences(APPS_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServiceMode() {
        return prefs().getString(KEY_SERVICE_MODE, "ID_NONE");
    }

    public void setServiceMode(String mode) {
        prefs().edit().putString(KEY_SERVICE_MODE, mode).commit();
    }

    public boolean getServiceRunning() {
        return prefs().getBoolean(KEY_SERVICE_RUNNING, false);
    }

    public void setServiceRunning(boolean running) {
        prefs().edit().putBoolean(KEY_SERVICE_RUNNING, running).commit();
    }

    public boolean isAppFilterActive() {
        return prefs().getBoolean(KEY_APP_FILTER, false);
    }

    public void setAppFilterActiveState(boolean active) {
        prefs().edit().putBoolean(KEY_APP_FILTER, active).commit();
    }

    public boolean isProPurchased() {
        return prefs().getBoolean(KEY_PRO_PURCHASED, false);
    }

    public void setProPurchased(boolean purchased) {
        prefs().edit().putBoolean(KEY_PRO_PURCHASED, purchased).commit();
    }

    public ProMode getProMode() {
        final int value = prefs().getInt(KEY_PRO_MODE, ProMode.BASIC.getValue());
        for (ProMode mode : ProMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return ProMode.BASIC;
    }

    public void setProMode(ProMode mode) {
        prefs().edit().putInt(KEY_PRO_MODE, mode.getValue()).commit();
    }

    public boolean isAgreeShown() {
        return prefs().getBoolean(KEY_AGREE_SHOWN, false);
    }

    public void setIAgreeShown() {
        prefs().edit().putBoolean(KEY_AGREE_SHOWN, true).commit();
    }

    public boolean isRatingShown() {
        return prefs().getBoolean(KEY_RATING_SHOWN, false);
    }

    public void lockRatingShow() {
        prefs().edit().putBoolean(KEY_RATING_SHOWN, true).commit();
    }

    public void increaseMainActivityShown() {
        prefs().edit().putInt(KEY_MAIN_SHOWN, getMainActivytyShownTimes() + 1).commit();
    }

    public int getMainActivytyShownTimes() {
        return prefs().getInt(KEY_MAIN_SHOWN, 0);
    }

    /**
     * Stores the date only when none is stored yet, so the first launch's date is kept.
     */
    public void setCurrentDate(long date) {
        if (!prefs().contains(KEY_FIRST_DATE)) {
            prefs().edit().putLong(KEY_FIRST_DATE, date).commit();
        }
    }

    /**
     * True once at least three days have passed since the stored first date; false with none.
     */
    public boolean took3Days() {
        if (!prefs().contains(KEY_FIRST_DATE)) {
            return false;
        }
        return System.currentTimeMillis() - prefs().getLong(KEY_FIRST_DATE, 0L) >= THREE_DAYS;
    }

    /**
     * App-type switches of the filter dialog (key_system, key_system_signed, key_privileged).
     */
    public boolean getAppType(String key) {
        return prefs().getBoolean(key, false);
    }

    public void setAppType(String key, boolean enabled) {
        prefs().edit().putBoolean(key, enabled).commit();
    }

    public boolean didAnimation(String key) {
        return prefs().getBoolean(KEY_ANIMATION_PREFIX + key, false);
    }

    public void setDidAnimation(String key) {
        prefs().edit().putBoolean(KEY_ANIMATION_PREFIX + key, true).commit();
    }

    /**
     * Whether SystemUI is excluded from the policy_control value; nothing in the app sets it.
     */
    public boolean isSystemUIExclude() {
        return prefs().getBoolean(KEY_SYSTEM_UI_EXCLUDE, false);
    }

    /**
     * The stored state of a package, NONE when the package is null or unknown.
     */
    public AppImmersiveState getAppKey(String packageName) {
        if (packageName == null) {
            return AppImmersiveState.NONE;
        }
        final int value = appPrefs().getInt(packageName, AppImmersiveState.NONE.ordinal());
        if (value < 0 || value >= AppImmersiveState.values().length) {
            return AppImmersiveState.NONE;
        }
        return AppImmersiveState.values()[value];
    }

    /**
     * Stores NONE for a package that has no state yet; an existing state is kept.
     */
    public void initAppKey(String packageName) {
        if (packageName != null && !appPrefs().contains(packageName)) {
            appPrefs().edit().putInt(packageName, AppImmersiveState.NONE.ordinal()).commit();
        }
    }

    /**
     * Advances the package's state the way the grid shows it: TOP is skipped unless ULTRA is
     * active and the write permission is granted.
     */
    public void writeAppKeyNextState(String packageName) {
        if (packageName == null) {
            return;
        }
        AppImmersiveState state = getAppKey(packageName).next();
        if (state == AppImmersiveState.TOP
                && (!Utils.checkWriteEnabled(context) || getProMode() != ProMode.ULTRA)) {
            state = state.next();
        }
        appPrefs().edit().putInt(packageName, state.ordinal()).commit();
    }

    /**
     * Every stored package with its state number (the ordinal).
     */
    public Map<String, Integer> getAllStates() {
        final Map<String, Integer> states = new HashMap<>();
        for (Map.Entry<String, ?> entry : appPrefs().getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                states.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return states;
    }

    /**
     * Writes each package's state number.
     */
    public void setAllStates(Map<String, Integer> states) {
        final SharedPreferences.Editor editor = appPrefs().edit();
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                editor.putInt(entry.getKey(), entry.getValue());
            }
        }
        editor.commit();
    }
}
