/*
 * Checks the stored state cycle, the applications adapter's filters, AppsManager's foreground
 * listener and StringUtils' base64 against the Robolectric application. Asynchronous results, such
 * as adapter filtering and listener callbacks, are awaited with AutomaticTest.waitUntil. The
 * listener is stopped after each test, so its polling does not carry into the next one.
 */
package immersive.duna.com.immersivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import immersive.duna.com.immersivemode.adapter.ApplicationsAdapter;
import immersive.duna.com.immersivemode.listeners.QueryApps.AppType;
import immersive.duna.com.immersivemode.model.AppModel;
import immersive.duna.com.immersivemode.util.AppsManager;
import immersive.duna.com.immersivemode.util.StringUtils;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.TrayUtils.AppImmersiveState;
import immersive.duna.com.immersivemode.util.TrayUtils.ProMode;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rules behind jobs 4 and 5: state cycle, adapter filters, foreground detection, base64. */
public class AutomaticRulesTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        AppsManager.stopListener();
    }

    // State cycle NONE -> BOTTOM -> BOTH -> TOP -> NONE; stored cycle skips TOP unless ULTRA with write permission.
    @Test
    public void stateCycleAndTopRule() {
        assertEquals(AppImmersiveState.NONE, AppImmersiveState.TOP.next());
        TrayUtils t = TrayUtils.INSTANCE;
        // ULTRA without the write permission: BOTH advances to TOP, which is skipped, so the third
        // step lands on NONE.
        t.setProMode(ProMode.ULTRA);
        for (AppImmersiveState s : new AppImmersiveState[] {AppImmersiveState.BOTTOM, AppImmersiveState.BOTH, AppImmersiveState.NONE}) {
            t.writeAppKeyNextState("com.x");
            assertEquals(s, t.getAppKey("com.x"));
        }
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // setAllStates puts the package straight back on BOTH, so the next step reaches TOP.
        t.setAllStates(Map.of("com.x", AppImmersiveState.BOTH.ordinal()));
        t.writeAppKeyNextState("com.x");
        assertEquals(AppImmersiveState.TOP, t.getAppKey("com.x"));
        // With the permission but only PRO, TOP is skipped again, and BOTH goes to NONE.
        t.setProMode(ProMode.PRO);
        t.setAllStates(Map.of("com.x", AppImmersiveState.BOTH.ordinal()));
        t.writeAppKeyNextState("com.x");
        assertEquals(AppImmersiveState.NONE, t.getAppKey("com.x"));
        // A null package is ignored, and getAppKey(null) reports NONE.
        t.writeAppKeyNextState(null);
        assertEquals(AppImmersiveState.NONE, t.getAppKey(null));
    }

    private static int filter(ApplicationsAdapter adapter, String query) throws InterruptedException {
        boolean[] done = new boolean[1];
        // Filtering finishes asynchronously; the one-element array lets the lambda flag
        // completion.
        adapter.getFilter().filter(query, count -> done[0] = true);
        AutomaticTest.waitUntil(() -> done[0]);
        return adapter.getItemCount();
    }

    // App-type filter (USER always, others by their switch) and search by name or package.
    @Test
    public void adapterTypeAndSearchFilters() throws Exception {
        ApplicationsAdapter adapter = new ApplicationsAdapter(app);
        assertEquals(0, filter(adapter, ""));
        adapter.addItem(new AppModel("Alpha", "com.alpha", null, AppType.USER));
        adapter.addItem(new AppModel("Beta", "com.beta", null, AppType.SYSTEM));
        adapter.addItem(new AppModel("Gamma", "com.gamma", null, AppType.SIGNED_SYSTEM));
        adapter.addItem(new AppModel("Delta", "com.delta", null, AppType.PRIVILEGED));
        adapter.onComplete();
        // Only the USER app passes while every type switch is off.
        assertEquals(1, adapter.getItemCount());
        String[] keys = {"key_system", "key_system_signed", "key_privileged"};
        for (int i = 0; i < keys.length; i++) {
            TrayUtils.INSTANCE.setAppType(keys[i], true);
            adapter.onComplete();
            // Each switch turned on adds one type, giving 2, 3 and then 4 items.
            assertEquals(i + 2, adapter.getItemCount());
        }
        TrayUtils.INSTANCE.setAppType("key_system_signed", false);
        // Search ignores case and matches names (gAMm) as well as package names (COM.DELTA).
        assertEquals(1, filter(adapter, "gAMm"));
        assertEquals(1, filter(adapter, "COM.DELTA"));
        assertEquals(0, filter(adapter, "zeta"));
        // An empty query returns to the type-filtered list: with key_system_signed now off, that
        // is Alpha, Beta and Delta.
        assertEquals(3, filter(adapter, ""));
    }

    /**
     * First, last and last-used times are all set to used, so the package counts as the newest one
     * at that time.
     */
    private static void front(String pkg, long used) {
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(used).setLastTimeStamp(used).setLastTimeUsed(used).build());
    }

    // Foreground polling: newest used app reported with its state; "android" ignored; System UI -> recents, NONE.
    @Test
    public void foregroundDetection() throws Exception {
        // Ordinal 1 is BOTTOM for com.epsilon, and 2 is BOTH for System UI.
        TrayUtils.INSTANCE.setAllStates(Map.of("com.epsilon", 1, "com.android.systemui", 2));
        List<String> seen = new CopyOnWriteArrayList<>();
        long now = System.currentTimeMillis();
        front("com.epsilon", now - 3000);
        AppsManager.startListener((state, pkg) -> seen.add(state + " " + pkg), app);
        AutomaticTest.waitUntil(() -> seen.size() == 1);
        front("android", now - 2000);
        // Gives the poller time to see the newer "android" entry, so the later single callback
        // shows it was ignored.
        Thread.sleep(1500);
        // System UI is reported as its recents activity with NONE, even though its stored number
        // is 2.
        front("com.android.systemui", now - 1000);
        AutomaticTest.waitUntil(() -> seen.size() == 2);
        assertEquals(List.of("BOTTOM com.epsilon", "NONE com.android.systemui.recent.RecentsActivity"), seen);
    }

    // Base64 for the cloud keys: URL-safe, no padding, round trip; malformed input throws.
    @Test
    public void base64RoundTrip() {
        // "??>?" encodes in standard base64 to Pz8+Pw==; the URL-safe alphabet turns + into -, and
        // the padding is dropped.
        assertEquals("Pz8-Pw", StringUtils.encodeBase64("??>?"));
        assertEquals("??>?", StringUtils.decodeBase64("Pz8-Pw"));
        // '$' is outside the base64 alphabet.
        assertThrows(IllegalArgumentException.class, () -> StringUtils.decodeBase64("a$"));
    }
}
