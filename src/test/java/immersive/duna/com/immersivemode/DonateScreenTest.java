/*
 * Robolectric tests of TransparentActivity, the donate screen. The first test captures the intent
 * that MainActivity's donate image starts and reopens the screen with it. It checks the prices
 * taken from the TestStore billing double and that each area buys its own product. The second test
 * opens the screen with no prices, so the placeholder texts stay and nothing can be bought.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.activity.TransparentActivity;
import immersive.duna.com.immersivemode.util.TrayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DonateScreenTest extends AppTestBase {

    private static String text(TransparentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Job 13: opened from the main screen; prices shown; each product area buys its own product; manage link; EXIT_ACTIVITY closes. */
    @Test
    public void donateScreen() {
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        m.get().findViewById(R.id.image_donate).performClick();
        Intent open = shadowOf(m.get()).getNextStartedActivity();
        // The main screen is destroyed once its intent is captured, so only the donate screen runs
        // next.
        m.destroy();
        // Each entry is product type, product id and price; index i matches areas[i] below.
        String[][] products = {{"inapp", "intro_one", "£2"}, {"inapp", "intro_ten", "£20"},
                {"inapp", "sku_five", "£9"}, {"subs", "subscription_one", "£3"}};
        for (String[] p : products) {
            TestStore.setPrice(p[0], p[1], p[2]);
        }
        ActivityController<TransparentActivity> c = Robolectric.buildActivity(TransparentActivity.class, open).setup();
        TransparentActivity a = c.get();
        idle();
        assertEquals("£2", text(a, R.id.text_one));
        assertEquals("£20", text(a, R.id.text_ten));
        assertEquals("£9", text(a, R.id.text_five));
        // The subscription's price gets the per-month suffix.
        assertEquals("£3" + a.getString(R.string.per_month), text(a, R.id.text_sub_one));
        int[] areas = {R.id.ads_intro, R.id.ads_premier, R.id.ads_five, R.id.ads_monthly};
        // Each round clears the store and prices and buys only the product of that area, after
        // resetting the purchase flag, so a set flag proves that area bought it. The message names
        // the product that failed.
        for (int i = 0; i < 4; i++) {
            TestStore.reset();
            TestStore.setPrice(products[i][0], products[i][1], "£1");
            TestStore.setBought(products[i][0], products[i][1]);
            TrayUtils.INSTANCE.setProPurchased(false);
            a.findViewById(areas[i]).performClick();
            idle();
            assertTrue(products[i][1], TrayUtils.INSTANCE.isProPurchased());
        }
        a.findViewById(R.id.button_manage).performClick();
        // The manage link carries the subscription's product id as its sku parameter.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("sku=subscription_one"));
        // The EXIT_ACTIVITY broadcast makes the screen finish.
        a.sendBroadcast(new Intent("EXIT_ACTIVITY"));
        idle();
        assertTrue(a.isFinishing());
        c.destroy();
    }

    /** Job 13, harmless case: no prices from the store, the placeholders stay and a tap buys nothing. */
    @Test
    public void unpricedKeepsPlaceholders() {
        ActivityController<TransparentActivity> c = Robolectric.buildActivity(TransparentActivity.class).setup();
        TransparentActivity a = c.get();
        idle();
        assertEquals(a.getString(R.string.price_one), text(a, R.id.text_one));
        // Unpriced, the texts keep their resource placeholders, here "£1" with the monthly suffix.
        assertEquals("£1" + a.getString(R.string.per_month), text(a, R.id.text_sub_one));
        // With no price known, tapping the monthly area buys nothing.
        a.findViewById(R.id.ads_monthly).performClick();
        idle();
        assertFalse(TrayUtils.INSTANCE.isProPurchased());
        c.destroy();
    }
}
