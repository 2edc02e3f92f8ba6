/*
 * Robolectric tests of MainActivity and what it drives: the main screen, the action-bar switch
 * that starts and stops ImmersiveService, permission results, the rating prompt, restart after
 * boot through AutostartReceiver, and VoiceActions. launch rebuilds the activity from a given
 * intent after destroying any earlier one. destroy ends the activity and the service after each
 * test. usageAccessResult registers the test object itself with EventBus, so on collects each
 * UsageAccessEvent into usage.
 */
package immersive.duna.com.immersivemode;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static java.util.concurrent.TimeUnit.DAYS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.kyleduo.switchbutton.SwitchButton;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.activity.VoiceActions;
import immersive.duna.com.immersivemode.events.UsageAccessEvent;
import immersive.duna.com.immersivemode.fragment.BuyFragment;
import immersive.duna.com.immersivemode.fragment.ProFragment;
import immersive.duna.com.immersivemode.receiver.AutostartReceiver;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * Shared TrayUtils instance whose stored settings tests prepare before launch and read
     * afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrayUtils tray = TrayUtils.INSTANCE;
    /**
     * Permission flags in the order the events arrived; only filled after register.
     */
    private final List<Boolean> usage = new ArrayList<>();
    private ActivityController<MainActivity> c;
    private ServiceController<ImmersiveService> s;

    @After
    public void destroy() {
        if (c != null) c.destroy();
        if (s != null) s.destroy();
    }

    /**
     * Called by EventBus only once usageAccessResult has registered this test object.
     */
    @Subscribe
    public void on(UsageAccessEvent e) {
        usage.add(e.hasUsagePermission);
    }

    /**
     * Destroys any earlier activity first, so at most one MainActivity from this test is alive and
     * destroy later finds only the last one.
     */
    private MainActivity launch(Intent intent) {
        if (c != null) c.destroy();
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c.get();
    }

    private MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The click toggles the switch; idling lets the dialogs, broadcasts and service starts it
     * triggers run.
     */
    private static void flip(Activity a) {
        a.findViewById(R.id.switchForActionBar).performClick();
        idle();
    }

    // Job 1: launcher start shows switch, MANUAL/AUTOMATIC tabs over the pager, BuyFragment (ProFragment once bought); counts the launch.
    @Test
    public void launchShowsMainScreen() {
        MainActivity a = launch();
        assertTrue(a.getSupportActionBar().getCustomView().findViewById(R.id.switchForActionBar) instanceof SwitchButton);
        TabLayout tabs = a.findViewById(R.id.tabLayoutMain);
        assertEquals("MANUAL", tabs.getTabAt(0).getText());
        assertEquals("AUTOMATIC", tabs.getTabAt(1).getText());
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.view_pager_pro_main)).getAdapter().getItemCount());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BuyFragment);
        // This single launch is counted as the first showing.
        assertEquals(1, tray.getMainActivytyShownTimes());
        tray.setProPurchased(true);
        // Stopping and restarting reruns the start path, which now finds the purchase and swaps in
        // ProFragment.
        c.stop().restart();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProFragment);
        tray.setCurrentDate(System.currentTimeMillis() - DAYS.toMillis(3));
        assertFalse(tray.took3Days());
        // without an action bar the screen closes
        c.destroy();
        // Only created, with a theme lacking an action bar set first; the activity finishes at
        // once.
        c = Robolectric.buildActivity(MainActivity.class);
        c.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        assertTrue(c.create().get().isFinishing());
    }

    // Job 2: switch on → agreement → foreground service with notification, checked mode sent and applied; off → EXIT_ACT stops it.
    @Test
    public void switchStartsAndStopsService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch();
        // Hide-all is chosen before switching on, so the mode sent to the service is ID_FULL.
        a.findViewById(R.id.radio_hide_all).performClick();
        flip(a);
        // The agreement dialog also offers an exit button.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.exit)));
        clickDialogButton(a.getString(R.string.i_agree));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ImmersiveService.class.getName(), started.getComponent().getClassName());
        // The checked mode goes out as a broadcast whose action and extra key are both the
        // service's TAG.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                ImmersiveService.TAG.equals(i.getAction()) && "ID_FULL".equals(i.getStringExtra(ImmersiveService.TAG))));
        // The service is built from the very intent the activity started.
        s = Robolectric.buildService(ImmersiveService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(s.get()).getLastForegroundNotification());
        // 600 ms of looper time lets the mode reach the service and its overlay.
        idleFor(600);
        assertEquals("ID_FULL", tray.getServiceMode());
        assertEquals(ServiceJobsTest.FULL, overlay().getSystemUiVisibility());
        flip(a);
        // Switching off makes the service stop itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    // Job 2 rules + job 17 overlay result: no overlay → GRANT → settings (code 1), result toasts; ULTRA without write permission refused.
    @Test
    public void switchRefusedWithoutPermissions() {
        // With the agreement already shown and overlay permission not granted, switching on goes
        // straight to the GRANT dialog.
        tray.setIAgreeShown();
        MainActivity a = launch();
        flip(a);
        assertFalse(((SwitchButton) a.findViewById(R.id.switchForActionBar)).isChecked());
        clickDialogButton("GRANT");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        // Request code 1 marks the overlay-permission result.
        assertEquals(1, r.requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.permission_granted_overlay), ShadowToast.getTextOfLatestToast());
        // ULTRA also needs the write-secure-settings permission, which is missing, so the switch
        // stays off and no service starts.
        tray.setProMode(TrayUtils.ProMode.ULTRA);
        flip(a);
        assertEquals(a.getString(R.string.secure_settings_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchButton) a.findViewById(R.id.switchForActionBar)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Job 17: usage-access result posts UsageAccessEvent; denied toasts, granted shows the hint over the switch after 1 s, only once.
    @Test
    public void usageAccessResult() {
        EventBus.getDefault().register(this);
        usageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity a = launch();
        ((TabLayout) a.findViewById(R.id.tabLayoutMain)).getTabAt(1).select();
        idleFor(1000);
        a.findViewById(R.id.button_usage_access).performClick();
        clickDialogButton(a.getString(R.string.grant));
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled result with access still denied shows the usage-access toast.
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.usage_access_permission)));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
        View decor = a.getWindow().getDecorView();
        String gotIt = a.getString(R.string.got_it);
        // The hint is still missing after 900 ms and appears by 1000 ms.
        idleFor(900);
        assertNull(findText(decor, gotIt));
        idleFor(100);
        findText(decor, gotIt).performClick();
        // A second granted result shows no hint again once it was dismissed.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null);
        idleFor(1000);
        assertNull(findText(decor, gotIt));
        // One event per result: false for the cancel, true for each granted result.
        assertEquals(List.of(false, true, true), usage);
    }

    /**
     * Same app-op setting as AutomaticTest.usage, reached through the typed getSystemService.
     */
    private void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    // Job 14: after 7 launches and 3 days (first date kept by later launches) the prompt shows once; yes → rate → store.
    @Test
    public void ratingPromptOpensStore() {
        // Six counted launches plus this one make seven, with the first date three days back.
        for (int i = 0; i < 6; i++) tray.increaseMainActivityShown();
        tray.setCurrentDate(System.currentTimeMillis() - DAYS.toMillis(3));
        MainActivity a = launch();
        // Yes to "enjoy?" and then OK to rate opens the store page for this package.
        clickDialogButton(a.getString(R.string.yes));
        clickDialogButton(a.getString(R.string.ok_sure));
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    // Job 14 rules: fewer than 7 launches, no prompt; the 7th: enjoy? no → feedback → e-mail chooser; never again.
    @Test
    public void ratingPromptRules() {
        // Five counted plus this launch make six, below the seven needed.
        for (int i = 0; i < 5; i++) tray.increaseMainActivityShown();
        tray.setCurrentDate(System.currentTimeMillis() - DAYS.toMillis(3));
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The seventh launch shows the prompt; "not really" leads to feedback.
        MainActivity a = launch();
        clickDialogButton(a.getString(R.string.not_really));
        clickDialogButton(a.getString(R.string.ok_sure));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND e-mail intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Clearing the dialog record lets the next check see only dialogs from the eighth launch.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Job 10: MainActivity enables the boot receiver; boot brings a running service back via EXTRA_MESSAGE=start, else nothing.
    @Test
    public void bootRestartsRunningService() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // Launching the activity enables the boot receiver.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AutostartReceiver.class)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With no running service recorded, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        tray.setServiceRunning(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Boot then starts MainActivity; launching that intent starts the service and closes the
        // screen.
        MainActivity a = launch(shadowOf(app).getNextStartedActivity());
        assertEquals(ImmersiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Job 9: voice "Fullscreen ON"/"full screen off" reach the running service; other phrases change nothing; other actions finish.
    @Test
    public void voiceCommandsReachService() {
        // Created but not started, so the voice intents reach an existing service.
        s = Robolectric.buildService(ImmersiveService.class).create();
        // Different case and spacing, "Fullscreen ON" versus "full screen off", are both
        // understood.
        voice("Fullscreen ON");
        assertEquals("ID_FULL", tray.getServiceMode());
        voice("full screen off");
        assertEquals("ID_NONE", tray.getServiceMode());
        tray.setServiceMode("ID_NAV");
        // An unknown phrase leaves the stored mode as it was.
        voice("hide everything");
        assertEquals("ID_NAV", tray.getServiceMode());
        // An action other than the search action makes VoiceActions finish right after create.
        assertTrue(Robolectric.buildActivity(VoiceActions.class, new Intent(Intent.ACTION_VIEW)).create().get().isFinishing());
    }

    /**
     * Creates VoiceActions with the search action and the spoken text in the query extra; idling
     * lets the resulting broadcast reach the service.
     */
    private static void voice(String query) {
        Robolectric.buildActivity(VoiceActions.class, new Intent("com.google.android.gms.actions.SEARCH_ACTION")
                .putExtra("query", query)).create();
        idle();
    }
}
