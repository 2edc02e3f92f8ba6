/*
 * Drives the main screen and the immersive service under Robolectric to check the paid modes. The
 * first test walks the mode tabs. Picking a tab stores the mode in TrayUtils and turns the
 * action-bar switch off, the info buttons open a dialog or a video link, and the ULTRA page's
 * grant button steps through its dialogs until the permission is held. The second test starts the
 * service in PRO with the navigation mode stored, then swipes up on its bar and checks that the
 * bars show for a while and hide again. Each test sets the TrayUtils state it needs before
 * building the activity or service.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.tabs.TabLayout;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class ProModesTest extends AppTestBase {

    /** Job 12: tabs store the mode and turn the switch off; swipe info, video (app / web fallback), ULTRA write-permission dialog. */
    @Test
    public void proTabsAndUltraPage() {
        // Pro must be bought and the service marked running before setup, so the switch starts
        // checked and the mode tabs can be picked.
        TrayUtils.INSTANCE.setProPurchased(true);
        TrayUtils.INSTANCE.setServiceRunning(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Lets posted start-up work run before the switch is read.
        idleFor(200);
        CompoundButton sw = a.findViewById(R.id.switchForActionBar);
        assertTrue(sw.isChecked());
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        // Tab 1 stores PRO and tab 2 stores ULTRA, as the asserts after each select show, and
        // picking a mode tab also turns the switch off.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(TrayUtils.ProMode.PRO, TrayUtils.INSTANCE.getProMode());
        assertFalse(sw.isChecked());
        a.findViewById(R.id.info_swipe).performClick();
        // Kept so the assert below can show that this same dialog closed after its button was
        // pressed.
        Dialog d = ShadowDialog.getLatestDialog();
        clickDialogButton(a.getString(R.string.i_understand));
        assertFalse(d.isShowing());
        a.findViewById(R.id.info_youtube2).performClick();
        // No activity check is on yet, so the app form of the link with the vnd.youtube scheme is
        // started as is.
        assertEquals("vnd.youtube:HA6wDFrVz9I", shadowOf(a).getNextStartedActivity().getDataString());

        tabs.getTabAt(2).select();
        idleFor(500);
        assertEquals(TrayUtils.ProMode.ULTRA, TrayUtils.INSTANCE.getProMode());
        // From here on, startActivity fails for an intent no registered activity can resolve,
        // which forces the link's fallback path.
        shadowOf(a.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // A made-up component whose only job is to carry the https filter, so https links resolve
        // and vnd.youtube links do not.
        ComponentName browser = new ComponentName("b", "b.B");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        a.findViewById(R.id.info_youtube2).performClick();
        // The fallback opens the https watch link, with a start time given in its t parameter.
        assertEquals("https://www.youtube.com/watch?v=HA6wDFrVz9I&t=2m24s",
                shadowOf(a).getNextStartedActivity().getDataString());
        View grant = a.findViewById(R.id.button_usage_access);
        grant.performClick();
        d = ShadowDialog.getLatestDialog();
        clickDialogButton(a.getString(R.string.cancel_keyword));
        // Cancel opens nothing new, so the latest dialog is still the same one.
        assertSame(d, ShadowDialog.getLatestDialog());
        grant.performClick();
        d = ShadowDialog.getLatestDialog();
        clickDialogButton(a.getString(R.string.try_again));
        // Try again without the permission replaces the dialog with a new one that is showing.
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton(a.getString(R.string.tutorial_keyword));
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("enable-ultra-mode"));
        grant.performClick();
        d = ShadowDialog.getLatestDialog();
        // Granting before pressing try again lets the check pass, so no new dialog appears and the
        // grant button is hidden.
        shadowOf(a.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        clickDialogButton(a.getString(R.string.try_again));
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, grant.getVisibility());
        // Moves off the ULTRA tab before the activity is destroyed.
        tabs.getTabAt(0).select();
        c.destroy();
        // a fresh start with PRO stored restores its tab and leaves the running service's switch on
        TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.PRO);
        TrayUtils.INSTANCE.setServiceRunning(true);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(200);
        assertTrue(((CompoundButton) c.get().findViewById(R.id.switchForActionBar)).isChecked());
        c.destroy();
    }

    /** Job 12: PRO service adds the swipe-up bar; a fling up shows the bars for 5 s, then the mode is back. */
    @Test
    public void swipeUpBar() {
        TrayUtils.INSTANCE.setProPurchased(true);
        TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.PRO);
        TrayUtils.INSTANCE.setServiceMode("ID_NAV");
        ServiceController<ImmersiveService> s = Robolectric.buildService(ImmersiveService.class).create().startCommand(0, 1);
        idleFor(100);
        // The window manager shadow lists the service's views in the order they were added: index
        // 0 is the overlay that carries the flags, and index 1 holds the swipe bar's toggle.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                s.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        View overlay = views.get(0), toggle = views.get(1).findViewById(R.id.toggle);
        // The flags the overlay must have for ID_NAV.
        int nav = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(nav, overlay.getSystemUiVisibility());
        // Down at y 50, move to y 25, up at y 0, all at x 10 within 20 ms: a fast upward stroke of
        // 50 px.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 25, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 0, 0));
        idleFor(100);
        // After the fling the overlay drops its flags and is hidden, so the bars show.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, overlay.getSystemUiVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        // Once 5000 ms more have passed, the overlay is visible again with the navigation flags.
        idleFor(5000);
        assertEquals(nav, overlay.getSystemUiVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        s.destroy();
    }
}
