/*
 * Runs as a long-lived Android service that keeps an overlay view on screen and switches between
 * the modes "ID_NONE", "ID_NAV", "ID_FULL" and "ID_NOTIFICATION" by passing the chosen mode and
 * the overlay to Utils.updateState on a main-thread Handler. onCreate sets up shared state, a
 * notification, a screen on/off receiver and a private command receiver, and onStartCommand then
 * adds the overlay and, in PRO mode, a bottom swipe strip. Commands arrive as a string extra and
 * go through one if/else chain. While the app filter is active, the mode follows the stored state
 * of each foreground app reported by AppsManager instead of the stored service mode. Unless an
 * EXIT command cleared isTriggeredByOS, destroying the service or removing its task schedules a
 * restart two seconds later through AlarmManager.
 */
package immersive.duna.com.immersivemode.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.ScreenUtils;
import immersive.duna.com.immersivemode.activity.TransparentActivity;
import immersive.duna.com.immersivemode.custom.CustomImageView;
import immersive.duna.com.immersivemode.factory.WritePermissionFullscreen;
import immersive.duna.com.immersivemode.notification.Notifications;
import immersive.duna.com.immersivemode.receiver.ScreenReceiver;
import immersive.duna.com.immersivemode.util.AppsManager;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ImmersiveService extends Service {

    public static final String TAG = ImmersiveService.class.getSimpleName();
    /**
     * Held weakly, so this static reference does not by itself keep the service object reachable;
     * set in onCreate and cleared at the end of onDestroy.
     */
    private static WeakReference<ImmersiveService> instance;
    /**
     * Assigned in onCreate and nulled at the end of onDestroy, so it is null whenever no service
     * instance is between those two calls.
     */
    public static ContentResolver CONTENT_RESOLVER;

    private CustomImageView osControlsView;

    private ScreenReceiver mReceiver;

    private BroadcastReceiver receiver;

    private FirebaseAnalytics fb;

    /**
     * Used only by showToast, which empties its queue before each post so that at most one toast
     * is waiting at a time.
     */
    private Handler hanToast;

    /**
     * Passed to every Utils.updateState call and used for the delayed KeyboardHideRunnable;
     * onDestroy removes its callbacks and nulls it.
     */
    private Handler han;

    /**
     * Static so it survives between instances; true means a destroy or task removal is treated as
     * unwanted and triggers a restart, EXIT and EXIT_ACT set it false, and onCreate sets it back
     * to true.
     */
    private static boolean isTriggeredByOS = true;

    /**
     * customView is the inflated PRO strip and toggle its touchable child; previousState holds the
     * mode saved by tempHideNone for KeyboardHideRunnable to restore, starting as "ID_NONE".
     */
    private View customView;
    private View toggle;
    private String previousState = "ID_NONE";

    /**
     * True only after onCreate has run and before onDestroy finishes, and only while the weakly
     * held service has not been collected.
     */
    public static boolean isInstanceCreated() {

        return instance != null && instance.get() != null;

    }

    private void registerReceiver() {
        Log.d(TAG, "registerReceiver");

        final IntentFilter theFilter = new IntentFilter();
        // The simple class name is used both as the action and as the extra key, so a sender must
        // set both for onReceive to read a command; an unknown or missing extra matches no branch
        // and does nothing beyond logging.
        theFilter.addAction(TAG);
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                final String serviceMessage = intent.getStringExtra(TAG);
                Log.d(TAG, "Receive Intent: " + serviceMessage);
                // Every received command, including unrecognised ones, is logged as an analytics
                // event named after it.
                sendEvent("ReceiverService " + serviceMessage, false);

                // KEYBOARD turns auto mode off, drops to ID_NONE with a toast, and tempHideNone
                // restores the earlier mode five seconds later.
                if ("KEYBOARD".equals(serviceMessage)) {
                    disableAppFilter(context);
                    tempHideNone(true);
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                } else if ("DONATE".equals(serviceMessage)) {
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    final Intent dialog = new Intent(ImmersiveService.this,
                            TransparentActivity.class);
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                } else if ("EXIT".equals(serviceMessage)) {
                    // EXIT differs from EXIT_ACT by also leaving the foreground state and
                    // broadcasting EXIT_ACTIVITY before the views are removed.
                    ImmersiveService.this.stopForeground(true);
                    Notifications.clear(ImmersiveService.this);

                    //con esto evito ser resucitado
                    isTriggeredByOS = false;

                    context.sendBroadcast(new Intent(
                            Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    closeActivities();
                    removeOsView();
                    stopSelf();
                } else if ("EXIT_ACT".equals(serviceMessage)) {
                    Notifications.clear(ImmersiveService.this);
                    //con esto evito ser resucitado
                    isTriggeredByOS = false;
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    removeOsView();
                    stopSelf();

                } else if ("UPDATE_SERVICE_MODE".equals(serviceMessage)) {
                    // Re-reads whether the app filter is on and applies the matching behaviour,
                    // then also passes ID_NONE to Utils.updateState with 500 as the delay
                    // argument.
                    updateManualAutomaticState();
                    Utils.updateState(context, han, 500, osControlsView, "ID_NONE");

                } else if ("ID_NONE".equals(serviceMessage)) {
                    // Plain mode commands store and apply the mode without touching the app filter
                    // or broadcasting SWITCH_STATE.
                    updateState(context, serviceMessage);
                } else if ("ID_NAV".equals(serviceMessage)) {
                    updateState(context, serviceMessage);

                } else if ("ID_FULL".equals(serviceMessage)) {
                    updateState(context, serviceMessage);
                } else if ("ID_NOTIFICATION".equals(serviceMessage)) {

                    // ID_NOTIFICATION is honoured only in ULTRA mode and only when
                    // Utils.checkWriteEnabled passes; otherwise a toast is shown and the stored
                    // mode stays as it was.
                    if (TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA) {
                        if (Utils.checkWriteEnabled(ImmersiveService.this)) {
                            updateState(context, serviceMessage);
                        } else {
                            showToast(R.string.secure_settings_missing);
                        }

                    } else {
                        showToast(R.string.ultra_only);
                    }

                } else if ("ID_NONE_NOTIFICATION".equals(serviceMessage)) {
                    // The _NOTIFICATION variants first turn auto mode off, then store and apply
                    // the mode and broadcast SWITCH_STATE with it.
                    disableAppFilter(context);
                    updateState(context, "ID_NONE");
                    switchState("ID_NONE");

                } else if ("ID_NAV_NOTIFICATION".equals(serviceMessage)) {

                    disableAppFilter(context);
                    updateState(context, "ID_NAV");
                    switchState("ID_NAV");

                } else if ("ID_FULL_NOTIFICATION".equals(serviceMessage)) {

                    disableAppFilter(context);
                    updateState(context, "ID_FULL");
                    switchState("ID_FULL");

                } else if ("ID_NOTIFICATION_NOTIFICATION".equals(serviceMessage)) {

                    disableAppFilter(context);

                    // Same gating as ID_NOTIFICATION, but the filter was already disabled above,
                    // so a refused request still leaves auto mode off.
                    if (TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA) {

                        if (Utils.checkWriteEnabled(ImmersiveService.this)) {
                            updateState(context, "ID_NOTIFICATION");
                            switchState("ID_NOTIFICATION");
                        } else {
                            showToast(R.string.secure_settings_missing);
                        }

                    } else {
                        showToast(R.string.ultra_only);
                    }

                } else if ("SCREEN_OFF".equals(serviceMessage)) {
                    // SCREEN_OFF applies ID_NONE, unregisters the unlock receiver and pauses the
                    // app listener.
                    registerUserPresentListener(false);
                    AppsManager.pauseListener();

                } else if ("SCREEN_ON".equals(serviceMessage)) {

                    // SCREEN_ON restores the mode at once, or after unlock when a secure lock
                    // screen is set.
                    registerUserPresentListener(true);

                }

            }
        };

        super.registerReceiver(receiver, theFilter);
    }

    /**
     * If hanToast is null, as after onDestroy, nothing is shown; a failure to resolve the string
     * or show the toast is logged as a crash event carrying the resource id.
     */
    private void showToast(final int resID) {

        if (hanToast != null) {
            hanToast.removeCallbacksAndMessages(null);

            hanToast.post(new Runnable() {

                @Override
                public void run() {

                    try {

                        final String message = getString(resID);
                        Toast.makeText(getApplicationContext(), message,
                                Toast.LENGTH_LONG).show();
                        sendEvent("ToastService " + message, false);

                    } catch (final Exception e) {

                        sendEvent("ErrorToastService " + resID, true);

                    }

                }

            });

        }

    }

    /**
     * Does nothing while the filter is already off; otherwise it stores the off state, pauses the
     * listener, broadcasts EXIT_AUTOMATIC and shows a toast.
     */
    private void disableAppFilter(final Context context) {

        if (TrayUtils.INSTANCE.isAppFilterActive()) {
            TrayUtils.INSTANCE.setAppFilterActiveState(false);
            AppsManager.pauseListener();
            switchToManual();
            showToast(R.string.auto_mode_disabled);

        }

    }

    /**
     * The mode is stored before it is applied, so later restores on screen on, unlock or a new
     * start read this same mode; system dialogs are closed first.
     */
    private void updateState(final Context context, final String serviceMode) {

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        TrayUtils.INSTANCE.setServiceMode(serviceMode);
        //Si estaba en una App, se muestra o se esconde segun corresponda
        Utils.updateState(ImmersiveService.this, han, 500, osControlsView, serviceMode);

    }

    /**
     * With register true, a secure lock screen defers the restore to ACTION_USER_PRESENT;
     * otherwise it happens now, taken from the latest app via KeyboardHideRunnable after 10 ms
     * when the filter is on, or from the stored mode when it is off. Any exception is caught,
     * including the IllegalArgumentException that unregisterReceiver throws for a receiver that is
     * not registered.
     */
    private void registerUserPresentListener(final boolean register) {
        try {

            // With a secure lock screen the state is restored once the user unlocks
            if (register) {

                if (userHasLockerActive()) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    registerReceiver(mUserPresentReceiver, filter);
                } else {

                    if (TrayUtils.INSTANCE.isAppFilterActive()) {
                        AppsManager.resumeListener();
                        han.postDelayed(new KeyboardHideRunnable(), 10L);

                    } else {
                        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, TrayUtils.INSTANCE.getServiceMode());

                    }

                }


            } else {

                Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_NONE");

                unregisterReceiver(mUserPresentReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isKeyguardSecure is true when a PIN, pattern or password is set, or a SIM card is locked.
     */
    private boolean userHasLockerActive() {

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.isKeyguardSecure()) {
            // The locker is enabled by the user
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registered by registerUserPresentListener only when a secure lock screen is set; it repeats
     * that method's restore logic after unlock and stays registered until the next SCREEN_OFF.
     */
    private BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TrayUtils.INSTANCE.isAppFilterActive()) {
                AppsManager.resumeListener();
                han.postDelayed(new KeyboardHideRunnable(), 10L);

            } else {
                Utils.updateState(context, han, 10, osControlsView, TrayUtils.INSTANCE.getServiceMode());

            }
        }
    };

    /**
     * A window token exists only while a view is attached, so these checks skip views that were
     * never added or are already removed; any other exception is ignored so teardown can go on.
     */
    private void removeOsView() {

        try {

            final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            if (mWindowManager != null) {

                if (null != osControlsView && osControlsView.getWindowToken() != null) {

                    mWindowManager.removeViewImmediate(osControlsView);

                }
                if (null != customView && customView.getWindowToken() != null) {

                    mWindowManager.removeViewImmediate(customView);

                }

            }

        } catch (final Exception e) {
        }

    }

    /**
     * Broadcast under a plain action string; EXIT_AUTOMATIC and SWITCH_STATE below work the same
     * way.
     */
    private void closeActivities() {

        sendBroadcast(new Intent("EXIT_ACTIVITY"));

    }

    private void switchToManual() {

        sendBroadcast(new Intent("EXIT_AUTOMATIC"));

    }

    private void switchState(String serviceMode) {

        final Intent intent = new Intent("SWITCH_STATE");
        intent.putExtra("MODE", serviceMode);
        sendBroadcast(intent);

    }

    /**
     * Binding is not supported: returning null means the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();

        // TrayUtils.init must run before any TrayUtils call below; osControlsView is still null
        // here, so a state applied from updateManualAutomaticState gets a null view until
        // onStartCommand applies the mode again.
        instance = new WeakReference<>(this);

        isTriggeredByOS = true;

        fb = FirebaseAnalytics.getInstance(this);

        han = new Handler(Looper.getMainLooper());
        hanToast = new Handler(Looper.getMainLooper());

        TrayUtils.INSTANCE.init(this.getApplicationContext());

        CONTENT_RESOLVER = this.getContentResolver();

        Notifications.show(this);

        registerScreenReceiver();

        registerReceiver();

        updateManualAutomaticState();

        TrayUtils.INSTANCE.setServiceRunning(true);


    }

    /**
     * Logic to determine to the behavior manual/automatic actions
     */
    private void updateManualAutomaticState() {

        // With the filter on, each foreground-app change reported by AppsManager is mapped to a
        // mode by changeImmersiveState; with it off, the listener is paused, ignoring any
        // exception, and the stored mode is applied.
        if (TrayUtils.INSTANCE.isAppFilterActive()) {
            AppsManager.startListener(new AppsManager.SettingsManagerListener() {
                @Override
                public void onApplicationChanged(TrayUtils.AppImmersiveState mode, String packageName) {
                    changeImmersiveState(mode);
                }
            }, this);

        } else {

            try {
                AppsManager.pauseListener();
            } catch (final Exception ignore) {
            }

            updateState(this, TrayUtils.INSTANCE.getServiceMode());
        }


    }

    /**
     * Maps NONE to ID_NONE, BOTTOM to ID_NAV, BOTH to ID_FULL and TOP to ID_NOTIFICATION with 1000
     * as the delay argument; the mode is not stored, so the manual mode in TrayUtils is left
     * unchanged.
     */
    private void changeImmersiveState(TrayUtils.AppImmersiveState state) {

        switch (state) {

            case NONE:
                Utils.updateState(this, han, 1000, osControlsView, "ID_NONE");
                break;
            case BOTTOM:
                Utils.updateState(this, han, 1000, osControlsView, "ID_NAV");
                break;
            case BOTH:
                Utils.updateState(this, han, 1000, osControlsView, "ID_FULL");
                break;
            case TOP:
                Utils.updateState(this, han, 1000, osControlsView, "ID_NOTIFICATION");
                break;
        }

    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so this
     * registration must be made while the service runs and is undone in onDestroy.
     */
    private void registerScreenReceiver() {

        final IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenReceiver();

        registerReceiver(mReceiver, screenIntentFilter);
    }

    /**
     * The null check and reset make a second call do nothing.
     */
    private void unregisterScreenReceiver() {

        if (null != mReceiver) {

            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        Log.d(TAG, "onStartCommand called");

        // The stored mode is read on every start, so each start command applies it again.
        String serviceMode = TrayUtils.INSTANCE.getServiceMode();

        // Called on every start, but the strip is inflated only once, while customView is still
        // null.
        createConsumableViewPro();

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //Me fijo si ya esta creado
        if (osControlsView == null

                && TrayUtils.INSTANCE.getProMode() != TrayUtils.ProMode.ULTRA) {

            // Reached only when no overlay exists and the mode is not ULTRA; in ULTRA mode
            // Utils.updateState is always given a null view.
            osControlsView = new CustomImageView(this);


            final WindowManager.LayoutParams params = ScreenUtils.getLayoutParams();

            // Resource id 0 clears any image, so the overlay has nothing to draw.
            osControlsView.setImageResource(0);

            try {
                //Add a view for fullscreen mode
                mWindowManager.addView(osControlsView, params);

            } catch (final Exception e) {
                e.printStackTrace();
                showToast(R.string.screen_overdraw_permission);
                // Not added: dropped, so a later start adds a new one
                osControlsView = null;
            }


            // Runs in the creation branch even when the overlay add failed; adding the same
            // customView again while it is attached throws, and startProVersion catches that.
            startProVersion(mWindowManager);


        }

        //Muestro la barra segun corresponda
        Utils.updateState(this, han, 10, osControlsView, serviceMode);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Adds the strip only when PRO is purchased and PRO mode is chosen; before Android O it uses
     * TYPE_SYSTEM_ERROR, while from O apps must use TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE
     * leaves key input to the window below, and a null customView makes addView throw, which is
     * caught.
     */
    private void startProVersion(WindowManager mWindowManager) {

        if (TrayUtils.INSTANCE.isProPurchased() && TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.PRO) {
            try {

                final WindowManager.LayoutParams paramsKeyboard;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    paramsKeyboard = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

                } else {

                    paramsKeyboard = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                }

                paramsKeyboard.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                // Height is in raw pixels, so the strip's physical size changes with screen
                // density.
                paramsKeyboard.height = 55;
                paramsKeyboard.width = WindowManager.LayoutParams.MATCH_PARENT;

                mWindowManager.addView(customView, paramsKeyboard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Inflation is wrapped so a failure leaves customView null rather than stopping the start
     * command.
     */
    private void createConsumableViewPro() {

        if (TrayUtils.INSTANCE.isProPurchased() && TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.PRO) {

            try {
                if (customView == null) {

                    final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public void onShowPress(MotionEvent e) {

                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return false;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {

                        }

                        @Override
                        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

                            // An upward fling counts when the start Y exceeds the end Y by more
                            // than 3 pixels, for example 800 to 790 gives 10; it clears the toggle
                            // colour and hides the overlay for five seconds without a toast.
                            if (event1.getY() - event2.getY() > 3) {
                                toggle.setBackgroundColor(getResources()
                                        .getColor(android.R.color.transparent));
                                tempHideNone(false);
                            }
                            return true;
                        }
                    });

                    customView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toggle_image, null);

                    toggle = customView.findViewById(R.id.toggle);
                    // The initial colour marks the strip; the first qualifying fling turns it
                    // transparent, and nothing here restores it.
                    toggle.setBackgroundColor(getResources().getColor(R.color.toggle_init_color));

                    toggle.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            return gestureDetector.onTouchEvent(event);

                        }
                    });

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    /**
     * Handlers are emptied and nulled first so no queued updateState or KeyboardHideRunnable runs
     * during or after teardown.
     */
    @Override
    public void onDestroy() {

        if (han != null) {
            han.removeCallbacksAndMessages(null);
            han = null;
        }

        if (hanToast != null) {
            hanToast.removeCallbacksAndMessages(null);
            hanToast = null;
        }

        //Restauro la configuracion original si Settings pertenecia al modo Ultra
        if (TrayUtils.INSTANCE.getProMode() == TrayUtils.ProMode.ULTRA && Utils.checkWriteEnabled(this)) {
            WritePermissionFullscreen.hideDisable();
        }

        // The stored mode goes back to ID_NONE, which is what a later onStartCommand reads,
        // including one started by the restart alarm.
        TrayUtils.INSTANCE.setServiceMode("ID_NONE");
        switchState("ID_NONE");
        Log.d(TAG, "On Destroy");
        unregisterScreenReceiver();
        //Esto es util cuando salgo sin exit
        AppsManager.stopListener();
        Notifications.clear(this);

        try {
            // Wrapped because unregisterReceiver throws if the receiver is not registered.
            unregisterReceiver(receiver);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        removeOsView();

        TrayUtils.INSTANCE.setServiceRunning(false);

        super.onDestroy();
        // The restart is scheduled after super.onDestroy and before the static references are
        // cleared; instance is assumed non-null because onCreate set it.
        if (isTriggeredByOS) {
            startServiceInternal();

        }
        instance.clear();
        instance = null;
        CONTENT_RESOLVER = null;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        //Si el usuario no lo cerro con exit, se vuelve a arrancar
        if (isTriggeredByOS) {
            startServiceInternal();

        }

    }

    /**
     * Schedules a single alarm two seconds ahead, so a call at 12:00:00.000 sets 12:00:02.000;
     * RTC_WAKEUP wakes the device, and from Android O a foreground-service PendingIntent is used
     * since background starts are restricted. Request code 0 and the same intent make repeated
     * calls match the same PendingIntent, so a new alarm replaces the earlier one.
     */
    private void startServiceInternal() {

        sendEvent("ServiceStoppedByOS", false);
        Log.d(TAG, "Start service internal triggered");
        // Restart the service once it has been killed android

        Intent restartService = new Intent(getApplicationContext(),
                ImmersiveService.class);

        final PendingIntent restartServicePending;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            restartServicePending = PendingIntent.getForegroundService(getApplicationContext(), 0, restartService, 0);

        } else {
            restartServicePending = PendingIntent.getService(getApplicationContext(), 0, restartService, 0);

        }

        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 2);

        // From API 19 AlarmManager.set is inexact, so the restart may fire later than two seconds.
        alarmService.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                restartServicePending);

    }

    /**
     * Restores the mode after a temporary hide or after the screen comes back: with the filter on
     * the mode follows the stored state of the latest active app, otherwise previousState is
     * applied, and the overlay is made visible again in either case.
     */
    class KeyboardHideRunnable implements Runnable {

        @Override
        public void run() {

            if (TrayUtils.INSTANCE.isAppFilterActive()) {
                String latestActiveApp = AppsManager.getLatestActiveApp();
                TrayUtils.AppImmersiveState keyState = TrayUtils.INSTANCE.getAppKey(latestActiveApp);

                switch (keyState) {

                    case NONE:
                        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_NONE");
                        break;
                    case BOTTOM:
                        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_NAV");
                        break;
                    case BOTH:
                        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_FULL");
                        break;
                    case TOP:
                        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_NOTIFICATION");
                        break;
                }

            } else {
                // Without a prior tempHideNone, previousState is still "ID_NONE", so that mode is
                // applied.
                Utils.updateState(ImmersiveService.this, han, 10, osControlsView, previousState);
            }

            if (osControlsView != null) {
                osControlsView.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Since ID_NONE is applied but not stored, a second call within five seconds still saves the
     * real mode; each call posts its own restore, and earlier ones are not cancelled.
     */
    private void tempHideNone(boolean showToast) {

        previousState = TrayUtils.INSTANCE.getServiceMode();
        Utils.updateState(ImmersiveService.this, han, 10, osControlsView, "ID_NONE");

        if (osControlsView != null) {
            osControlsView.setVisibility(View.GONE);

        }

        if (showToast) {

            showToast(R.string.show_keyboard);
        }

        // Five seconds converts to 5000 ms.
        han.postDelayed(new KeyboardHideRunnable(),
                TimeUnit.SECONDS.toMillis(5));

    }

    /**
     * The message itself is the event name; nothing is logged before onCreate sets fb.
     */
    private void sendEvent(final String message, final boolean isCrash) {

        if (fb != null) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("isCrash", isCrash);
            fb.logEvent(message, bundle);

        }
    }
}
