/*
 * Tests the immersive service's mode handling under Robolectric. Commands arrive through
 * broadcasts, radio buttons, notification and widget buttons, and screen events. Each test checks
 * the result on the overlay's system UI flags, the stored service mode, or the global
 * policy_control setting. The helpers start the service with overlays allowed, take the next
 * started-service intent, and click or broadcast and then idle 600 ms, so posted work is done
 * before the asserts. Further tests check the restart alarm after a kill, and a table test maps
 * each mode to flags and policies for BASIC and ULTRA.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.activity.TransparentActivity;
import immersive.duna.com.immersivemode.receiver.MyAppWidgetProvider;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.AppsManager;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mode changes from the radios, notification, widget, screen events, and the service's restart. */
public class ServiceJobsTest extends AppTestBase {
    /**
     * NAV is what the overlay gets for ID_NAV, and FULL adds the status bar for ID_FULL.
     */
    static final int NAV = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    static final int FULL = NAV | View.SYSTEM_UI_FLAG_FULLSCREEN;
    final Application app = RuntimeEnvironment.getApplication();

    ServiceController<ImmersiveService> startService(Intent intent) {
        // Overlay drawing is allowed before the service is created, because the service adds the
        // window views the tests read.
        ShadowSettings.setCanDrawOverlays(true);
        // The intent may be null: several tests build the service without one.
        ServiceController<ImmersiveService> sc = Robolectric.buildService(ImmersiveService.class, intent).create().startCommand(0, 1);
        // Idles long enough for posted mode changes to land before any assert.
        idleFor(600);
        return sc;
    }

    Intent started() {
        // Takes the next intent from the shadow's queue of started services, so each call checks a
        // different start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ImmersiveService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void send(String command) {
        // The broadcast's action and its extra key are both ImmersiveService.TAG, and the extra
        // holds the command name.
        app.sendBroadcast(new Intent(ImmersiveService.TAG).putExtra(ImmersiveService.TAG, command));
        idleFor(600);
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        idleFor(600);
    }

    String policy() {
        // Null when nothing has written the setting.
        return Settings.Global.getString(app.getContentResolver(), "policy_control");
    }

    String mode() {
        return TrayUtils.INSTANCE.getServiceMode();
    }

    /** Job 3: MANUAL radios → RadioButtonsEvent → service mode and overlay flags; SWITCH_STATE moves the radios. */
    @Test
    public void manualRadiosSetTheMode() {
        ShadowSettings.setCanDrawOverlays(true);
        TrayUtils.INSTANCE.setIAgreeShown();
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        // Turning the switch on only records a service start; that intent is then used to build
        // the service for real.
        a.findViewById(R.id.switchForActionBar).performClick();
        ServiceController<ImmersiveService> sc = startService(started());
        click(a.getWindow().getDecorView(), R.id.radio_hide_nav_bar);
        assertEquals("ID_NAV", mode());
        assertEquals(NAV, overlay().getSystemUiVisibility());
        // Hide-top is refused in this mode, so the radios fall back to none and the mode becomes
        // ID_NONE with no flags.
        click(a.getWindow().getDecorView(), R.id.radio_hide_top);
        assertTrue(((Checkable) a.findViewById(R.id.radio_none)).isChecked());
        assertEquals("ID_NONE", mode());
        assertEquals(0, overlay().getSystemUiVisibility());
        // SWITCH_STATE with a MODE extra changes the service mode and also moves the radio to
        // match.
        app.sendBroadcast(new Intent("SWITCH_STATE").putExtra("MODE", "ID_FULL"));
        idleFor(600);
        assertTrue(((Checkable) a.findViewById(R.id.radio_hide_all)).isChecked());
        assertEquals("ID_FULL", mode());
        assertEquals(FULL, overlay().getSystemUiVisibility());
        sc.destroy();
        ac.destroy();
    }

    /** Job 7: the notification's buttons. */
    @Test
    public void notificationButtons() {
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<ImmersiveService> sc = startService(null);
        // Inflates the foreground notification's RemoteViews into a spare parent, so its buttons
        // can be clicked like normal views.
        View n = shadowOf(sc.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        click(n, R.id.id_nav);
        assertEquals(NAV, overlay().getSystemUiVisibility());
        click(n, R.id.id_full);
        assertEquals(FULL, overlay().getSystemUiVisibility());
        // Top needs ULTRA: here it only shows a toast, and the mode stays ID_FULL.
        click(n, R.id.id_top);
        assertEquals(app.getString(R.string.ultra_only), ShadowToast.getTextOfLatestToast());
        assertEquals("ID_FULL", mode());
        // The keyboard button clears the flags for a while. They are still clear 4600 ms after the
        // click (600 + 4000) and back to FULL by 5600 ms.
        click(n, R.id.keyboard);
        assertEquals(0, overlay().getSystemUiVisibility());
        idleFor(4000);
        assertEquals(0, overlay().getSystemUiVisibility());
        idleFor(1000);
        assertEquals(FULL, overlay().getSystemUiVisibility());
        click(n, R.id.id_none);
        assertEquals("ID_NONE", mode());
        click(n, R.id.donate);
        assertEquals(TransparentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exit stops the service and finishes the main screen, and destroying the service then
        // leaves no restart alarm.
        click(n, R.id.exit);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(ac.get().isFinishing());
        sc.destroy();
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** Rule: ULTRA-only top mode, missing write permission, EXIT_ACT stops without closing screens. */
    @Test
    public void serviceCommandRules() {
        TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.ULTRA);
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<ImmersiveService> sc = startService(null);
        // In ULTRA without WRITE_SECURE_SETTINGS this command shows the missing-permission toast
        // and leaves the mode ID_NONE.
        send("ID_NOTIFICATION_NOTIFICATION");
        assertEquals(app.getString(R.string.secure_settings_missing), ShadowToast.getTextOfLatestToast());
        assertEquals("ID_NONE", mode());
        // With the permission held, ULTRA writes each mode to policy_control instead.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        send("ID_NOTIFICATION");
        assertEquals("immersive.status=*", policy());
        send("ID_NAV_NOTIFICATION");
        assertEquals("immersive.navigation=*", policy());
        // EXIT_ACT stops the service but leaves the activity open, and the destroy that follows
        // resets the policy to none and sets no restart alarm.
        send("EXIT_ACT");
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(ac.get().isFinishing());
        sc.destroy();
        assertEquals("immersive.none=*", policy());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        ac.destroy();
    }

    /** Job 15: screen off shows the bars and pauses polling; screen on restores, after unlock if secure. */
    @Test
    public void screenOffAndOn() {
        TrayUtils.INSTANCE.setServiceMode("ID_FULL");
        // With the app filter on, screen off also pauses AppsManager's polling, which is read
        // through its private static pauseThread field.
        TrayUtils.INSTANCE.setAppFilterActiveState(true);
        ServiceController<ImmersiveService> sc = startService(null);
        assertEquals(FULL, overlay().getSystemUiVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(600);
        assertEquals(0, overlay().getSystemUiVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(AppsManager.class, "pauseThread"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(600);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(AppsManager.class, "pauseThread"));
        // Second round: filter off and a secure keyguard, so screen on alone must not restore the
        // flags; only ACTION_USER_PRESENT does.
        TrayUtils.INSTANCE.setAppFilterActiveState(false);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(600);
        assertEquals(0, overlay().getSystemUiVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(600);
        assertEquals(FULL, overlay().getSystemUiVisibility());
        sc.destroy();
    }

    /** Job 16: task removed or destroyed without exit → restart alarm for the service in 2 s. */
    @Test
    public void restartAfterKill() {
        ServiceController<ImmersiveService> sc = startService(null);
        // Called directly, since there is no real task to remove.
        sc.get().onTaskRemoved(new Intent());
        assertRestartAlarm();
        // A destroy without an exit command must schedule the alarm as well.
        sc.destroy();
        assertRestartAlarm();
    }

    void assertRestartAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm must fire about 2000 ms from now, with 500 ms of slack for the time the test
        // itself takes.
        assertEquals(System.currentTimeMillis() + 2000, alarm.triggerAtTime, 500);
        // The alarm's PendingIntent must point at ImmersiveService.
        assertEquals(ImmersiveService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Job 8: widget nav button → TokenBroadcastReceiver: overlay permission, PRO, mode. */
    @Test
    public void widgetNavButton() {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget from the provider's layout and takes its inflated view, so the nav
        // button can be clicked.
        View w = wm.getViewFor(wm.createWidget(MyAppWidgetProvider.class, R.layout.appwidget_provider_layout));
        click(w, R.id.nav);
        // Without the overlay permission the click only shows a toast and starts nothing.
        assertEquals(app.getString(R.string.overdraw_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        click(w, R.id.nav);
        // Allowed but not PRO: a toast shows, and the service is started and then stopped with the
        // same intent.
        assertEquals(app.getString(R.string.pro_widget), ShadowToast.getTextOfLatestToast());
        assertEquals(started(), shadowOf(app).getNextStoppedService());
        TrayUtils.INSTANCE.setProPurchased(true);
        // With PRO the service starts and is not stopped, the mode becomes ID_NAV, and the last
        // broadcast carries ID_NAV under the TAG extra.
        click(w, R.id.nav);
        started();
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("ID_NAV", mode());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("ID_NAV", sent.getStringExtra(ImmersiveService.TAG));
    }

    /** Rule: Utils.updateState → view flags (BASIC, ULTRA without permission) or policy_control (ULTRA with it). */
    @Test
    public void updateStateMapping() {
        // Parallel arrays: entry i gives the view flags and the policy expected for modes[i].
        // ID_BOGUS maps to 0 and to no policy, and ID_NOTIFICATION is fullscreen plus sticky
        // without hiding navigation.
        String[] modes = {"ID_NONE", "ID_NAV", "ID_FULL", "ID_NOTIFICATION", "ID_BOGUS"};
        int[] flags = {0, NAV, FULL, View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, 0};
        String[] policies = {"immersive.none=*", "immersive.navigation=*", "immersive.full=*", "immersive.status=*", null};
        Handler h = new Handler(Looper.getMainLooper());
        // A static field, so it is set for the loop and reset to null afterwards, keeping it out
        // of later tests.
        ImmersiveService.CONTENT_RESOLVER = app.getContentResolver();
        for (int i = 0; i < modes.length; i++) {
            View v = new View(app);
            TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.BASIC);
            // The delay argument holds the change back: the flags are still 0 at 499 ms and set at
            // 500 ms.
            Utils.updateState(app, h, 500, v, modes[i]);
            idleFor(499);
            assertEquals(0, v.getSystemUiVisibility());
            idleFor(1);
            assertEquals(flags[i], v.getSystemUiVisibility());
            // ULTRA without the permission falls back to view flags, like BASIC.
            TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.ULTRA);
            v = new View(app);
            Utils.updateState(app, h, 10, v, modes[i]);
            idleFor(10);
            assertEquals(flags[i], v.getSystemUiVisibility());
            shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
            // With the permission, the mode goes to policy_control; a fresh view is passed because
            // only the setting is checked.
            Utils.updateState(app, h, 10, new View(app), modes[i]);
            idleFor(10);
            assertEquals(policies[i], policy());
            // The permission is removed and the setting cleared, so each mode starts from a null
            // policy, which ID_BOGUS expects to find unchanged.
            shadowOf(app).denyPermissions("android.permission.WRITE_SECURE_SETTINGS");
            Settings.Global.putString(app.getContentResolver(), "policy_control", null);
        }
        ImmersiveService.CONTENT_RESOLVER = null;
    }
}
