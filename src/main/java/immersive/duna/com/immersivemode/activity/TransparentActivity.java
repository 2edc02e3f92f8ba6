/*
 * Shows the purchase and subscription options, each option view starting one of the purchase
 * methods inherited from BaseActivity. Price labels start with placeholder text and are updated
 * when a SkuDetailsEvent arrives over EventBus, matched by SKU. EventBus and an EXIT_ACTIVITY
 * receiver are registered in onCreate and released in onDestroy, so the same broadcast that closes
 * MainActivity closes this screen too.
 */
package immersive.duna.com.immersivemode.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.events.SkuDetailsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransparentActivity extends BaseActivity {
    /**
     * Price labels for the one-time purchases, filled in by onMessageEvent.
     */
    private TextView one, ten, five;
    private TextView sub_one;
    private TextView textSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_activity_layout);
        EventBus.getDefault().register(this);

        one = findViewById(R.id.text_one);
        sub_one = findViewById(R.id.text_sub_one);
        // Placeholder monthly price shown until the subscription SKU details arrive.
        sub_one.setText("\u00a3" + 1 + getString(R.string.per_month));
        ten = findViewById(R.id.text_ten);
        five = findViewById(R.id.text_five);
        textSubscription = findViewById(R.id.text_sub_howto);
        // Lets the subscription how-to text scroll inside its view.
        textSubscription.setMovementMethod(new ScrollingMovementMethod());
        final Button button = findViewById(R.id.button_manage);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store's subscription management page through ACTION_VIEW; if no app
                // can handle it, the exception is only printed.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=subscription_one&package=immersive.duna.com.immersivemode")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // This local view is the click target for the five purchase and shadows the field of the
        // same name, which stays the price label.
        View five = findViewById(R.id.ads_five);
        View intro = findViewById(R.id.ads_intro);
        View monthly = findViewById(R.id.ads_monthly);
        View premier = findViewById(R.id.ads_premier);

        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseFive();
            }
        });
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseIntro();
            }
        });
        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeOne();
            }
        });
        premier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseTen();
            }
        });

        // Lets other components close this screen with the EXIT_ACTIVITY broadcast.
        registerReceiver(mMessageReceiver, new IntentFilter("EXIT_ACTIVITY"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SkuDetailsEvent skuDetailsEvent) {
        // Each known SKU updates its own label and other SKUs are ignored; only the subscription
        // gets the per-month suffix, e.g. an "intro_ten" event writes its price unchanged into the
        // ten label.
        switch (skuDetailsEvent.sku) {
            case "subscription_one":
                CharSequence perMont = getResources().getText(R.string.per_month);
                sub_one.setText(skuDetailsEvent.price + perMont);
                break;
            case "intro_one":
                one.setText(skuDetailsEvent.price);
                break;
            case "intro_ten":
                ten.setText(skuDetailsEvent.price);
                break;
            case "sku_five":
                five.setText(skuDetailsEvent.price);
                break;
        }
    }
}
