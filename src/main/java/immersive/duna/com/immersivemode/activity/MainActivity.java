/*
 * Hosts the main screen: a two-page ViewPager2 whose tabs pick manual or automatic mode, an
 * action-bar switch that starts or stops ImmersiveService, and a container that shows ProFragment
 * or BuyFragment by purchase state. Tab selection writes the app-filter flag to TrayUtils and
 * broadcasts an update command to the service, while the switch runs permission and agreement
 * checks before starting the service, or broadcasts an exit command when turned off. EventBus
 * subscriptions and two broadcast receivers are set up in onCreate and released in onDestroy, and
 * onActivityResult turns returns from permission and sign-in screens into toasts or EventBus
 * events.
 */
package immersive.duna.com.immersivemode.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager2.widget.ViewPager2;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeNoticeDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeSuccessDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.kyleduo.switchbutton.SwitchButton;

import immersive.duna.com.immersivemode.DriveQuickstart;
import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.adapter.MainScreenSlidePagerAdapter;
import immersive.duna.com.immersivemode.events.PurchasePro;
import immersive.duna.com.immersivemode.events.PurchaseProNow;
import immersive.duna.com.immersivemode.events.RadioButtonsEvent;
import immersive.duna.com.immersivemode.events.TaskIntentEvent;
import immersive.duna.com.immersivemode.events.UsageAccessEvent;
import immersive.duna.com.immersivemode.fragment.BuyFragment;
import immersive.duna.com.immersivemode.fragment.ProFragment;
import immersive.duna.com.immersivemode.fragment.main.AutomaticFragment;
import immersive.duna.com.immersivemode.receiver.AutostartReceiver;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.RatingsUtil;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult for the overlay settings screen and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1;
    /**
     * Assigned in onCreate and set back to null in onDestroy, so it is null whenever no
     * MainActivity instance is alive.
     */
    public static ContentResolver CONTENT_RESOLVER;
    private SwitchButton serviceSwitch;
    private ImageView iv_donate;
    private TabLayout tabLayout;
    private Handler handler;

    /**
     * Only user-driven selections should reach this listener; onResume detaches it while restoring
     * the saved tab, so the restore sends no broadcast.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Position 1 is the AUTOMATIC tab (see setTab); choosing it turns the app filter on
            // and resets the stored service mode to ID_NONE, while position 0 only turns the
            // filter off.
            final boolean isFilter = tab.getPosition() == 1;
            TrayUtils.INSTANCE.setAppFilterActiveState(isFilter);
            if (isFilter)
                TrayUtils.INSTANCE.setServiceMode("ID_NONE");

            // ImmersiveService.TAG serves as both the action and the extra key; the
            // UPDATE_SERVICE_MODE value asks the service to pick up the mode and filter state just
            // written.
            final Intent intent = new Intent();
            intent.setAction(ImmersiveService.TAG);
            intent.putExtra(ImmersiveService.TAG, "UPDATE_SERVICE_MODE");
            sendBroadcast(intent);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    public void setServiceSwitch(boolean checked) {
        serviceSwitch.setChecked(checked);
    }

    private void showRatingDialog() {
        RatingsUtil.showRating(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Publishes the resolver statically for the lifetime of this activity.
        CONTENT_RESOLVER = getContentResolver();
        handler = new Handler();
        // Registered before the possible early finish below, so the unregister calls in onDestroy
        // always have something to release.
        EventBus.getDefault().register(this);

        // EXIT_ACTIVITY closes this screen; EXIT_AUTOMATIC reruns onResume so the selected tab is
        // re-synced from the stored filter flag.
        registerReceiver(mMessageReceiver, new IntentFilter("EXIT_ACTIVITY"));
        registerReceiver(mManualModeSwitch, new IntentFilter("EXIT_AUTOMATIC"));
        tabLayout = findViewById(R.id.tabLayoutMain);
        final ViewPager2 viewPager = findViewById(R.id.view_pager_pro_main);

        viewPager.setAdapter(new MainScreenSlidePagerAdapter(MainActivity.this));
        // The mediator builds one tab per adapter page and labels it through setTab.
        new TabLayoutMediator(tabLayout, viewPager, this::setTab).attach();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page change is forwarded by name, MANUAL for page 0 and AUTOMATIC
                // otherwise, through sendEvent inherited from BaseActivity.
                sendEvent(position == 0 ? "MANUAL" : "AUTOMATIC", false);
            }
        });

        ActionBar actionBar = getSupportActionBar();

        // The service switch lives in the custom action-bar view, so without an action bar the
        // screen cannot work and is closed.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.switch_layout);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        } else {
            if (Utils.isContextValid(this))
                Toast.makeText(getApplicationContext(), "Your device OS is kind of old, upgrade your hardware", Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        serviceSwitch = findViewById(R.id.switchForActionBar);
        // The stored running state is applied before the listener is attached, so restoring it
        // does not start or stop the service.
        serviceSwitch.setChecked(TrayUtils.INSTANCE.getServiceRunning());
        serviceSwitch.setOnCheckedChangeListener(new onSwitchPress());

        final Intent intent = getIntent();
        // A launch carrying EXTRA_MESSAGE "start" starts the service in ID_NONE mode and finishes
        // right away through startService.
        if (intent != null) {
            if ("start".equals(intent.getStringExtra("EXTRA_MESSAGE")))
                startService();
        }

        // Runs on every creation, making sure AutostartReceiver stays enabled.
        enableOnBootCompleteReceiver();
        iv_donate = findViewById(R.id.image_donate);
        iv_donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent visibleActivity = new Intent(MainActivity.this, TransparentActivity.class);
                visibleActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(visibleActivity);
            }
        });

        // These two stored values feed the rating-dialog check in onStart.
        TrayUtils.INSTANCE.increaseMainActivityShown();
        TrayUtils.INSTANCE.setCurrentDate(System.currentTimeMillis());
    }

    private void setTab(TabLayout.Tab tab, int position) {
        if (position == 0)
            tab.setText("MANUAL");
        else
            tab.setText("AUTOMATIC");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating prompt needs at least 7 main-screen openings plus took3Days(); the lock is
        // written before the dialog so it appears at most once, e.g. the seventh opening after
        // three days shows it and every later start skips it.
        if (TrayUtils.INSTANCE.getMainActivytyShownTimes() >=7)
            if (TrayUtils.INSTANCE.took3Days())
                if (!TrayUtils.INSTANCE.isRatingShown()) {
                    TrayUtils.INSTANCE.lockRatingShow();
                    showRatingDialog();
                }

        // Rechecked on every start, so a purchase made while the screen was hidden swaps
        // BuyFragment for ProFragment.
        handleFragmentArea(TrayUtils.INSTANCE.isProPurchased());
    }

    private void triggerSelectedTab() {
        // An active filter maps to index 1 (AUTOMATIC), otherwise index 0 (MANUAL).
        final TabLayout.Tab tab = tabLayout.getTabAt(TrayUtils.INSTANCE.isAppFilterActive() ? 1 : 0);
        if (tab != null)
            tab.select();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Remove, select, re-add: selecting with the listener attached would resend
        // UPDATE_SERVICE_MODE and reset the service mode on every resume.
        tabLayout.removeOnTabSelectedListener(tabListener);
        triggerSelectedTab();
        tabLayout.addOnTabSelectedListener(tabListener);
    }


    /**
     * replace rather than add keeps a single fragment in the container however often this runs.
     */
    private void handleFragmentArea(boolean isPurchased) {
        if (isPurchased) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ProFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new BuyFragment()).commit();
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver mManualModeSwitch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reuses the onResume tab-restore sequence when the service reports leaving automatic
            // mode.
            onResume();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PurchasePro purchasePro) {
        // Re-reads the purchase flag after a purchase event so the container shows the matching
        // fragment.
        handleFragmentArea(TrayUtils.INSTANCE.isProPurchased());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PurchaseProNow purchaseProNow) {
        // Delegates to the purchase flow inherited from BaseActivity.
        super.purchasePro();
    }

    /**
     * Points a one-time showcase at the service switch after usage access is granted; the
     * singleUse id keeps the library from showing it again, and any failure is only printed.
     */
    private void showSpotlight() {
        try {
            if (!isFinishing())
                new MaterialShowcaseView.Builder(this)
                        .setTarget(serviceSwitch)
                        .setDismissText(getResources().getString(R.string.got_it))
                        .setContentText(getResources().getString(R.string.service_start_text))
                        .setDelay(1000)
                        .singleUse("SHOWCASE_ID").show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the AutostartReceiver component; DONT_KILL_APP keeps the running process alive, and
     * any exception is ignored.
     */
    private void enableOnBootCompleteReceiver() {
        try {
            final ComponentName receiver = new ComponentName(this, AutostartReceiver.class);
            final PackageManager pm = getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {}
    }

    /**
     * With the switch on, posts RadioButtonsEvent(1) to subscribers; otherwise only a toast
     * explains the service is not running.
     */
    public void setMode() {
        if (!serviceSwitch.isChecked())
            showToast(R.string.service_not_running);
        else
            EventBus.getDefault().post(new RadioButtonsEvent(1));
    }

    /**
     * Returns true only when a service start was issued; on false the switch is set back to off,
     * and callers run setMode only after true.
     */
    private boolean startImmersiveService() {
        // Overlay permission is checked at runtime only on Android M and above; on older versions
        // this branch is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            if (serviceSwitch != null)
                serviceSwitch.setChecked(false);

            // The dialog cannot be dismissed by cancelling; its button sends the user to the
            // overlay settings screen.
            new AwesomeNoticeDialog(this)
                    .setTitle(R.string.overlay_permission_title)
                    .setMessage(R.string.overlay_permission_description)
                    .setColoredCircle(R.color.colorAccent)
                    .setDialogIconAndColor(R.drawable.ic_notice, R.color.white)
                    .setCancelable(false)
                    .setButtonText("GRANT")
                    .setButtonBackgroundColor(R.color.dialogNoticeBackgroundColor)
                    .setNoticeButtonClick(new Closure() {
                        @Override
                        public void exec() {
                            requestSystemAlertPermission();
                        }
                    })
                    .show();

            return false;
        } else {
            final Intent service = new Intent(MainActivity.this, ImmersiveService.class);
            // In ULTRA pro mode, a failed Utils.checkWriteEnabled check blocks the start with a
            // toast.
            if (TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA && !Utils.checkWriteEnabled(this)) {
                showToast(R.string.secure_settings_missing);

                if (serviceSwitch != null)
                    serviceSwitch.setChecked(false);
                return false;
            }

            // From Android O, a background start needs startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(service);
            else
                startService(service);
        }
        return true;
    }

    /**
     * Opens the overlay settings page for this package; the result returns to onActivityResult
     * with REQUEST_OVERLAY_PERMISSION, and a toast is shown if the screen cannot be opened.
     */
    public void requestSystemAlertPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                String packageName = "package:" + getPackageName();
                Intent permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(packageName));
                startActivityForResult(permission, REQUEST_OVERLAY_PERMISSION);
            } catch (Exception e) {
                showToast(R.string.overlay_automatically);
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked on its own and super runs last; a refused overlay
        // permission produces a toast only while the switch is on.
        if (requestCode == REQUEST_OVERLAY_PERMISSION)
            if (Utils.canDrawOverlays(this))
                showToast(R.string.permission_granted_overlay);
            else if (serviceSwitch.isChecked())
                showToast(R.string.overdraw_permission);

        // Sign-in results are passed on unchanged, data included, inside a TaskIntentEvent.
        if (requestCode == DriveQuickstart.RC_SIGN_IN)
            EventBus.getDefault().post(new TaskIntentEvent(data));


        // Subscribers learn through UsageAccessEvent whether usage access was granted; the
        // showcase appears only after a grant.
        if (requestCode == AutomaticFragment.REQUEST_USAGE_PERMISSION)
            if (Utils.hasUsageAccess(this)) {
                EventBus.getDefault().post(new UsageAccessEvent(true));
                showSpotlight();
            } else {
                EventBus.getDefault().post(new UsageAccessEvent(false));
                showToast(R.string.usage_access_permission);
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations made in onCreate.
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mManualModeSwitch);
        EventBus.getDefault().unregister(this);

        CONTENT_RESOLVER = null;
        super.onDestroy();
    }

    private void startService() {
        // Launch path for the "start" extra: resets the mode, starts the service and closes the
        // screen whatever the start result.
        TrayUtils.INSTANCE.setServiceMode("ID_NONE");
        startImmersiveService();
        finish();
    }

    /**
     * Turning on starts the service, after an agreement dialog if needed; turning off broadcasts
     * EXIT_ACT to the service.
     */
    class onSwitchPress implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                // Lollipop and older only get a warning toast; the start attempt still continues.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                    showToast(R.string.kitkat_limit);

                // Once agreement was given, or for pro buyers (who are marked as agreed), the
                // service starts directly.
                if (TrayUtils.INSTANCE.isAgreeShown()) {
                    if (startImmersiveService())
                        setMode();
                } else if (TrayUtils.INSTANCE.isProPurchased()) {
                    TrayUtils.INSTANCE.setIAgreeShown();
                    if (startImmersiveService())
                        setMode();
                } else {
                    // Free users must accept the limited-version notice first; agreeing records it
                    // and starts the service, exiting closes the activity.
                    final AwesomeSuccessDialog awesomeDialog = new AwesomeSuccessDialog(MainActivity.this)
                            .setTitle(R.string.limited)
                            .setMessage(R.string.limited_description)
                            .setColoredCircle(R.color.colorAccent)
                            .setDialogIconAndColor(R.drawable.ic_warning32, R.color.white).setCancelable(true);

                    awesomeDialog.setPositiveButtonText(getString(R.string.i_agree));
                    awesomeDialog.setNegativeButtonText(getString(R.string.exit));
                    awesomeDialog.setPositiveButtonbackgroundColor(R.color.dialogNoticeBackgroundColor);
                    awesomeDialog.setPositiveButtonClick(new Closure() {
                        @Override
                        public void exec() {
                            TrayUtils.INSTANCE.setIAgreeShown();
                            if (startImmersiveService())
                                setMode();
                        }
                    })
                            .setNegativeButtonClick(new Closure() {
                                @Override
                                public void exec() {
                                    finish();
                                }
                            }).show();
                }
            } else {
                // Same action and extra key as the tab broadcast, with EXIT_ACT as the command.
                final Intent intent = new Intent();
                intent.setAction(ImmersiveService.TAG);
                intent.putExtra(ImmersiveService.TAG, "EXIT_ACT");
                sendBroadcast(intent);
            }
        }
    }
}
