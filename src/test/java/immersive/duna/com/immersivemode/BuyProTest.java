/*
 * Robolectric tests of the buy-pro area in MainActivity's container. They cover the BuyFragment
 * shown until purchase, the one-time scroll demo of its text, and purchase through the TestStore
 * billing double, after which ProFragment takes the area. A purchase needs both a price and a
 * bought product in TestStore, and a device with a permanent menu key gets a toast instead. Each
 * test builds and destroys its own activity.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.android.billingclient.api.TestStore;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.fragment.BuyFragment;
import immersive.duna.com.immersivemode.fragment.ProFragment;
import immersive.duna.com.immersivemode.util.TrayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

public class BuyProTest extends AppTestBase {

    /**
     * Object suffices since callers only test its type with instanceof.
     */
    private Object area(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Job 11: Activate unpaid buys nothing; video link; demo scroll once; paid info-dialog button brings ProFragment. */
    @Test
    public void buyPro() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        assertTrue(area(a) instanceof BuyFragment);
        // The first showing records the PRO demo as done.
        assertTrue(TrayUtils.INSTANCE.didAnimation("PRO"));
        TextView text = a.findViewById(R.id.textViewPro);
        idleFor(1000);
        // After 1 s the demo has scrolled the text down.
        assertTrue(text.getScrollY() > 0);
        // A price without a purchase makes the Activate tap buy nothing, and BuyFragment stays.
        TestStore.setPrice("inapp", "intro_one", "£1");
        a.findViewById(R.id.activate_pro).performClick();
        idle();
        assertFalse(TrayUtils.INSTANCE.isProPurchased());
        assertTrue(area(a) instanceof BuyFragment);
        a.findViewById(R.id.info_youtube).performClick();
        assertEquals("vnd.youtube:aQvD1zFugVA", shadowOf(a).getNextStartedActivity().getDataString());

        // With the product now bought, the info dialog's activate button records the purchase and
        // swaps in ProFragment.
        TestStore.setBought("inapp", "intro_one");
        a.findViewById(R.id.info_buy).performClick();
        clickDialogButton(a.getString(R.string.activate_keyword));
        assertTrue(TrayUtils.INSTANCE.isProPurchased());
        assertTrue(area(a) instanceof ProFragment);
        c.destroy();
    }

    /** Job 11 rules: demo scroll not again; a menu-key device gets a toast, no purchase. */
    @Test
    public void menuKeyToastAndDemoOnce() {
        // Marking the demo done before launch keeps the text at scroll 0.
        TrayUtils.INSTANCE.setDidAnimation("PRO");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idleFor(1000);
        assertEquals(0, a.findViewById(R.id.textViewPro).getScrollY());
        // Even with the product priced and bought, a permanent menu key leads to the toast and no
        // purchase.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        TestStore.setPrice("inapp", "intro_one", "£1");
        TestStore.setBought("inapp", "intro_one");
        a.findViewById(R.id.activate_pro).performClick();
        idle();
        assertEquals(a.getString(R.string.pro_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(TrayUtils.INSTANCE.isProPurchased());
        c.destroy();
    }
}
