/*
 * Robolectric tests drive MainActivity's second tab through usage-access granting, the app grid,
 * ImmersiveService applying a stored state, cloud backup and the update notice. Each test opens
 * its own MainActivity through openAutomatic. openGrid also grants usage access and installs one
 * plain and one system package, so the grid has known rows. waitUntil polls a condition while
 * idling the main looper, because the app list fills in asynchronously. TrayUtils.INSTANCE holds
 * the stored settings that most assertions read, and stop ends the listener, service and activity
 * after each test.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.custom.CustomImageView;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.AppsManager;
import immersive.duna.com.immersivemode.util.StringUtils;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.TrayUtils.AppImmersiveState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Jobs 4 (automatic, per app), 5 (cloud backup) and 6 (update notice), each from the AUTOMATIC tab. */
public class AutomaticTest extends AppTestBase {
    /**
     * The Robolectric application whose package manager, app-ops and system services each test
     * sets up before the activity is opened.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until openAutomatic runs; every test calls it, directly or through openGrid.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Only built by serviceAppliesStateOfAppInFront, so it stays null in the other tests.
     */
    private ServiceController<ImmersiveService> service;
    private MainActivity activity;

    /**
     * Runs after each test; the null checks cover tests that never built the service.
     */
    @After
    public void stop() {
        AppsManager.stopListener();
        if (service != null) service.destroy();
        if (controller != null) controller.destroy();
    }

    /**
     * Sets the usage-stats app-op for this app's own uid and package. MODE_ALLOWED stands for
     * access granted in settings and MODE_IGNORED for access denied. It is static so other tests
     * can reuse it.
     */
    static void usage(Context context, int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /**
     * Registers a package with the shadow package manager. The label is the text a grid row shows,
     * and the flags decide system status: Beta, installed with FLAG_SYSTEM, is hidden until the
     * filter dialog shows system apps.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The launcher intent starts the activity as a real launch would; the first idle lets setup's
     * posted work finish before the tab exists to be selected.
     */
    private void openAutomatic() {
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        idle();
        ((TabLayout) activity.findViewById(R.id.tabLayoutMain)).getTabAt(1).select();
        // the host stalls the pager's smooth scroll after an earlier test in the run: end it
        ((ViewPager2) activity.findViewById(R.id.view_pager_pro_main)).setCurrentItem(1, false);
        // Lets the page of the selected tab attach and start its work.
        idle();
    }

    /**
     * Polls at most 500 rounds of a 10 ms sleep plus a looper idle, about 5 s of wall time. The
     * sleep gives background threads time to post their results, and idle delivers them. The
     * condition is checked once more in the assertion, so it fails the test if it never came true.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.my_recycler_view);
    }

    /**
     * The label's parent is the clickable row; if the name is not shown, findText gives null and
     * getParent throws.
     */
    private View row(String name) {
        return (View) findText(grid(), name).getParent();
    }

    /** Opens the page with usage access and waits until the query completed. */
    private void openGrid() throws InterruptedException {
        // Access is allowed before the activity opens, so the grid queries at once instead of
        // showing the grant button.
        usage(app, AppOpsManager.MODE_ALLOWED);
        install("com.alpha", "Alpha", 0);
        install("com.beta.sys", "Beta", ApplicationInfo.FLAG_SYSTEM);
        openAutomatic();
        // The adapter being set and the progress bar turning INVISIBLE together mark the end of
        // the app query.
        waitUntil(() -> grid().getAdapter() != null
                && activity.findViewById(R.id.progress_apps).getVisibility() == View.INVISIBLE);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // Job 4: the tab turns the filter on; no usage access -> grant dialog -> settings (2) -> result -> grid fills.
    @Test
    public void usageAccessGrantFillsGrid() throws Exception {
        // Set to ID_FULL first so the later assertion proves that opening the tab resets the mode
        // to ID_NONE.
        TrayUtils.INSTANCE.setServiceMode("ID_FULL");
        // Denied access makes the page offer the grant button instead of the grid.
        usage(app, AppOpsManager.MODE_IGNORED);
        install("com.alpha", "Alpha", 0);
        openAutomatic();
        assertTrue(TrayUtils.INSTANCE.isAppFilterActive());
        assertEquals("ID_NONE", TrayUtils.INSTANCE.getServiceMode());
        assertEquals(View.INVISIBLE, shown(R.id.search_view));

        activity.findViewById(R.id.button_usage_access).performClick();
        clickDialogButton(activity.getString(R.string.grant));
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        // Request code 2 identifies the usage-access result.
        assertEquals(2, settings.requestCode);

        // Access is allowed before the result is delivered, so the check made on that result finds
        // it granted.
        usage(app, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitUntil(() -> findText(grid(), "Alpha") != null);
        assertEquals(View.INVISIBLE, shown(R.id.button_usage_access));
        assertEquals(View.VISIBLE, shown(R.id.search_view));
    }

    // Job 4: a tap cycles the app's state (TOP skipped outside ULTRA), search and the filter dialog.
    @Test
    public void gridTapSearchAndFilter() throws Exception {
        openGrid();
        // The system package stays hidden under the default filter.
        assertNull(findText(grid(), "Beta"));
        // From no stored state, three taps step through BOTTOM, BOTH and NONE, so the row ends in
        // its starting state.
        AppImmersiveState[] cycle = {AppImmersiveState.BOTTOM, AppImmersiveState.BOTH, AppImmersiveState.NONE};
        for (AppImmersiveState state : cycle) {
            row("Alpha").performClick();
            assertEquals(state, TrayUtils.INSTANCE.getAppKey("com.alpha"));
        }

        SearchView search = activity.findViewById(R.id.search_view);
        // An upper-case fragment of the package name still leaves Alpha as the only row, so
        // matching ignores case and looks at package names.
        search.setQuery("COM.ALP", false);
        waitUntil(() -> grid().getAdapter().getItemCount() == 1 && findText(grid(), "Alpha") != null);
        search.setQuery("", false);
        // Clearing the query brings back 2 rows, with Beta still filtered out.
        waitUntil(() -> grid().getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.filter_apps).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_system)).setChecked(true);
        dialog.findViewById(R.id.filter_ok).performClick();
        idle();
        assertNotNull(findText(grid(), "Beta"));
        assertFalse(dialog.isShowing());

        // the page's view made again while the fragment stays: its new grid gets the apps once
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f1");
        // commitNow runs each step at once; the detach and attach destroy the page's view and
        // build a new one while the same fragment instance is kept.
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        RecyclerView again = page.requireView().findViewById(R.id.my_recycler_view);
        waitUntil(() -> again.getAdapter() != null
                && page.requireView().findViewById(R.id.progress_apps).getVisibility() == View.INVISIBLE);
        // Three rows, as after the system switch, so the filter choice survives the new view and
        // no row is added twice.
        assertEquals(3, again.getAdapter().getItemCount());
    }

    // Job 4: the running service polls the app in front and applies its stored state.
    @Test
    public void serviceAppliesStateOfAppInFront() throws Exception {
        // Stores BOTH for com.gamma by its ordinal, as the state map keeps it.
        TrayUtils.INSTANCE.setAllStates(Map.of("com.gamma", AppImmersiveState.BOTH.ordinal()));
        long now = System.currentTimeMillis();
        // A daily usage entry last used now makes com.gamma the most recently active package.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.gamma")
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // Flags 0 and start id 1 start the service as a plain startService would.
        service = Robolectric.buildService(ImmersiveService.class).create().startCommand(0, 1);
        openAutomatic();
        waitUntil(() -> "com.gamma".equals(AppsManager.getLatestActiveApp()));
        // The real sleep and then 1.1 s of looper time let the service's delayed work apply the
        // state to its overlay.
        Thread.sleep(100);
        idleFor(1100);
        View overlay = null;
        // Keeps the last CustomImageView among the views added to the window manager, which is the
        // service's overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof CustomImageView) overlay = view;
        }
        // BOTH is expected as hidden navigation plus fullscreen, kept sticky.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, overlay.getSystemUiVisibility());
    }

    /**
     * Reads the value right after registering the listener. The result is filled in only if the
     * listener has already run by then; otherwise, or after onCancelled, it is null.
     */
    private static Object dbValue(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            public void onCancelled(DatabaseError error) { }
        });
        return value[0];
    }

    // Job 5: sign-in (no e-mail first) -> Upload stores the states -> change -> Download restores them.
    @Test
    public void cloudBackupUploadAndDownload() throws Exception {
        openGrid();
        // A sign-in result without an e-mail comes first; the loop then signs in again with an
        // address.
        for (String email : new String[] {null, "me@example.org"}) {
            activity.findViewById(R.id.sign_in_button).performClick();
            IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(DriveQuickstart.RC_SIGN_IN, signIn.requestCode);
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email));
            idle();
            // Without an e-mail, upload is GONE and sign-in stays VISIBLE; with one, upload shows
            // and sign-in turns INVISIBLE.
            assertEquals(email == null ? View.GONE : View.VISIBLE, shown(R.id.button_upload));
            assertEquals(email == null ? View.VISIBLE : View.INVISIBLE, shown(R.id.sign_in_button));
        }
        assertEquals(View.VISIBLE, shown(R.id.button_download));

        // One tap sets Alpha to BOTTOM before the upload.
        row("Alpha").performClick();
        activity.findViewById(R.id.button_upload).performClick();
        idle();
        assertEquals(activity.getString(R.string.list_saved), ShadowToast.getTextOfLatestToast());
        // Backups are kept under "!child/" followed by the Base64 of the account e-mail.
        String backup = "!child/" + StringUtils.encodeBase64("me@example.org");
        String stored = (String) dbValue(backup);
        // The stored text is Base64 of a JSON map. Gson reads its numbers as Double, so BOTTOM's
        // stored 1 comes back as 1.0.
        Map<?, ?> states = new Gson().fromJson(StringUtils.decodeBase64(stored), Map.class);
        assertEquals(1.0, states.get("com.alpha"));

        // A second tap moves Alpha to BOTH, so only the download can bring back BOTTOM.
        row("Alpha").performClick();
        activity.findViewById(R.id.button_download).performClick();
        idleFor(1000);
        assertEquals(AppImmersiveState.BOTTOM, TrayUtils.INSTANCE.getAppKey("com.alpha"));
        assertEquals(activity.getString(R.string.list_restored), ShadowToast.getTextOfLatestToast());
        ImageView state = row("Alpha").findViewById(R.id.state_image);
        // The row's image is rebuilt from the restored state, showing the half drawable used for
        // BOTTOM.
        assertEquals(R.drawable.im_nav_holo_half, shadowOf(state.getDrawable()).getCreatedFromResId());
        // a later change of the backup is not restored again
        FirebaseDatabase.getInstance().getReference(backup).setValue(StringUtils.encodeBase64("{\"com.alpha\":2}"));
        assertEquals(AppImmersiveState.BOTTOM, TrayUtils.INSTANCE.getAppKey("com.alpha"));
    }

    // Job 6: a newer version with flag 1 shows the update dialog; its button opens the link.
    @Test
    public void updateNoticeOpensLink() {
        // Fields separated by "|" are the version code, a flag, the message and the link the
        // button opens.
        FirebaseDatabase.getInstance().getReference("update").setValue("2|1|Please update|https://example.org/app");
        openAutomatic();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts an ACTION_VIEW intent carrying the link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/app", open.getDataString());
    }

    // Job 6: malformed value, flag 0 or a code not newer -> no dialog.
    @Test
    public void noUpdateNotice() {
        // A value with only two fields is present when the tab opens and shows nothing.
        FirebaseDatabase.getInstance().getReference("update").setValue("2|1");
        openAutomatic();
        // Then a non-numeric code, flag 0 and a code not newer than the app's are each written
        // while the activity runs.
        for (String value : new String[] {"two|1|m|l", "2|0|m|l", "1|1|m|l"}) {
            FirebaseDatabase.getInstance().getReference("update").setValue(value);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
