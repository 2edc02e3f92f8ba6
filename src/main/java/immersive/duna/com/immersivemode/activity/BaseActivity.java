/*
 * Gives every screen one billing connection, opened in onCreate and ended in onDestroy, next to
 * small analytics and toast helpers. Setup is asynchronous, so all price and owned-purchase
 * queries start only from its success callback. Each purchase method first asks the store for that
 * one product's details, then launches the store flow, whose outcome returns to
 * onPurchasesUpdated. Both that path and the owned-purchases query feed handlePurchases, and every
 * result that reaches the app goes through mainHandler.
 */
package immersive.duna.com.immersivemode.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import immersive.duna.com.immersivemode.events.PurchasePro;
import immersive.duna.com.immersivemode.events.SkuDetailsEvent;
import immersive.duna.com.immersivemode.util.TrayUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: analytics events, toasts and billing. Billing connects in onCreate,
 * posts a SkuDetailsEvent per product the store describes, and stores pro (posting PurchasePro)
 * for every bought purchase, whether from a purchase flow or from the owned purchases.
 */
public class BaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Store product ids; launchPurchase only starts a flow when the store returns details with
     * exactly this id.
     */
    private static final String SKU_INTRO = "intro_one";
    private static final String SKU_TEN = "intro_ten";
    private static final String SKU_FIVE = "sku_five";
    private static final String SKU_SUBSCRIPTION = "subscription_one";

    /**
     * Set in onCreate; sendEvent checks it for null, so a call before onCreate logs nothing.
     */
    private FirebaseAnalytics fb;
    /**
     * Built in onCreate with this activity as the purchase listener; every query and flow goes
     * through it until onDestroy ends the connection.
     */
    private BillingClient billingClient;
    /** Billing callbacks may come on any thread; events are posted from the main thread. */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fb = FirebaseAnalytics.getInstance(this);
        // Created before startConnection because every billing callback posts through it.
        mainHandler = new Handler(Looper.getMainLooper());

        // The billing library does not build a client without enablePendingPurchases; a pending
        // purchase then arrives in a state other than PURCHASED, which handlePurchases skips.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The product type is fixed per query, so one-time products and the
                    // subscription are asked for separately.
                    queryPrices(BillingClient.SkuType.INAPP, Arrays.asList(SKU_INTRO, SKU_TEN, SKU_FIVE));
                    queryPrices(BillingClient.SkuType.SUBS, Collections.singletonList(SKU_SUBSCRIPTION));
                    // Replays purchases already owned through the same handler, so pro is stored
                    // again for purchases not made in this session.
                    queryOwned(BillingClient.SkuType.INAPP);
                    queryOwned(BillingClient.SkuType.SUBS);
                } else {
                    // On failure no prices are posted and pro is not restored.
                    Log.w(TAG, "billing setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "billing service disconnected");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ended before super.onDestroy, while the client is still this activity's.
        billingClient.endConnection();
        super.onDestroy();
    }

    protected void sendEvent(String name, boolean isCrash) {
        if (fb != null) {
            Bundle bundle = new Bundle();
            // Each event carries this single boolean parameter.
            bundle.putBoolean("isCrash", isCrash);
            fb.logEvent(name, bundle);
        }
    }

    protected void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Launches the same intro product as purchaseIntro.
     */
    protected void purchasePro() {
        launchPurchase(BillingClient.SkuType.INAPP, SKU_INTRO);
    }

    protected void purchaseIntro() {
        launchPurchase(BillingClient.SkuType.INAPP, SKU_INTRO);
    }

    protected void purchaseTen() {
        launchPurchase(BillingClient.SkuType.INAPP, SKU_TEN);
    }

    protected void purchaseFive() {
        launchPurchase(BillingClient.SkuType.INAPP, SKU_FIVE);
    }

    /**
     * Uses the SUBS type; asking with the wrong type would return no matching details, and nothing
     * would launch.
     */
    protected void subscribeOne() {
        launchPurchase(BillingClient.SkuType.SUBS, SKU_SUBSCRIPTION);
    }

    /** Posts a SkuDetailsEvent with the price of each product the store returns. */
    private void queryPrices(String skuType, List<String> skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // An error or a null list posts no events at all.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null) {
                    return;
                }
                for (final SkuDetails details : skuDetailsList) {
                    // One post per product, so three described one-time products give three
                    // SkuDetailsEvents.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(
                                    new SkuDetailsEvent(details.getSku(), details.getPrice()));
                        }
                    });
                }
            }
        });
    }

    private void queryOwned(String skuType) {
        billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A non-OK result is dropped without logging.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(purchases);
                }
            }
        });
    }

    /**
     * The flow needs the product's details, so they are asked for first. A product the store does
     * not describe cannot be bought, and nothing is launched.
     */
    private void launchPurchase(String skuType, final String sku) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        // The store may answer with other ids, so only an exact match launches the
                        // flow.
                        if (sku.equals(details.getSku())) {
                            billingClient.launchBillingFlow(BaseActivity.this,
                                    BillingFlowParams.newBuilder().setSkuDetails(details).build());
                            // Returning here skips the warning below.
                            return;
                        }
                    }
                }
                // Reached on an error, a null list or no matching id.
                Log.w(TAG, "product not available: " + sku);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellations and errors only log; stored pro is never cleared here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchases);
        } else {
            Log.i(TAG, "purchase not completed: " + billingResult.getResponseCode());
        }
    }

    /** Any bought purchase stores pro and posts PurchasePro, on the main thread. */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending or unspecified purchases are skipped until they arrive as PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.i(TAG, "bought " + purchase.getSkus());
                // One post per purchase: two bought purchases write pro twice and post PurchasePro
                // twice.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TrayUtils.INSTANCE.setProPurchased(true);
                        EventBus.getDefault().post(new PurchasePro());
                    }
                });
            }
        }
    }
}
