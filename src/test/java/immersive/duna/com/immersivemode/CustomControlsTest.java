/*
 * Unit tests of two custom views. One test covers CustomImageButton's touch handling: a drag moves
 * it together with a follower view, while taps report clicks and a run of quick taps reports a
 * triple. The other covers TintedImageButton's colour filter as it is pressed and released inside
 * MainActivity.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.custom.CustomImageButton;
import immersive.duna.com.immersivemode.custom.TintedImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CustomControlsTest extends AppTestBase {

    /**
     * Delivers one synthetic event straight to onTouchEvent without view dispatch; down time is 0
     * and the event time comes from the Robolectric uptime clock.
     */
    private static void touch(CustomImageButton b, int action, float x, float y) {
        b.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Job 18: a drag moves the button and its follower without a click; taps click; the third quick tap is a triple; a slow press restarts the count. */
    @Test
    // Instrumented so that its System.currentTimeMillis follows the Robolectric clock.
    @Config(instrumentedPackages = "immersive.duna.com.immersivemode.custom")
    public void dragTapAndTripleTap() {
        CustomImageButton b = new CustomImageButton(RuntimeEnvironment.getApplication());
        ImageView follower = new ImageView(RuntimeEnvironment.getApplication());
        // The follower is given a 40 by 20 size at the origin before the drag.
        follower.layout(0, 0, 40, 20);
        b.setViewListener(follower);
        List<Boolean> clicks = new ArrayList<>();
        b.setListener(clicks::add);
        touch(b, MotionEvent.ACTION_DOWN, 10, 10);
        touch(b, MotionEvent.ACTION_MOVE, 110, 210);
        // The drag moves the finger by 100 and 200 from the down point. The button ends at (100,
        // 200), the follower at (60, 210), and no click is reported.
        touch(b, MotionEvent.ACTION_UP, 110, 210);
        idle();
        assertEquals(100f, b.getX(), 0);
        assertEquals(200f, b.getY(), 0);
        assertEquals(60f, follower.getX(), 0);
        assertEquals(210f, follower.getY(), 0);
        assertTrue(clicks.isEmpty());

        // The first press is held 500 ms and later presses are released at once, with 50 ms
        // between taps.
        for (int i = 0; i < 3; i++) {
            touch(b, MotionEvent.ACTION_DOWN, 0, 0);
            ShadowSystemClock.advanceBy(Duration.ofMillis(i == 0 ? 500 : 0));
            touch(b, MotionEvent.ACTION_UP, 0, 0);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        // The slow first press restarts the count, so these three taps report only single clicks.
        assertEquals(List.of(false, false, false), clicks);
        touch(b, MotionEvent.ACTION_DOWN, 0, 0);
        touch(b, MotionEvent.ACTION_UP, 0, 0);
        // The fourth tap is the third quick one in a row: it reports false like the others and
        // then true for the triple.
        assertEquals(List.of(false, false, false, false, true), clicks);
    }

    /** Job 18: the donate button's XML tint is its colour filter, the pressed colour while pressed. */
    @Test
    public void tintPerState() {
        // The donate button takes accent as its normal colour and colorPrimaryDark while pressed,
        // both with SRC_ATOP. PorterDuffColorFilter compares by colour and mode, so new instances
        // can be compared with assertEquals.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TintedImageButton b = c.get().findViewById(R.id.image_donate);
        int accent = c.get().getColor(R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), b.getColorFilter());
        b.setPressed(true);
        assertEquals(new PorterDuffColorFilter(c.get().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP),
                b.getColorFilter());
        b.setPressed(false);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), b.getColorFilter());
        c.destroy();
    }
}
