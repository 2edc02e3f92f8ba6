/*
 * Lists the installed apps as a stream of AppModel objects and hands each one to a callback. query
 * builds a cold Observable from getLocalApps, runs its body on the io scheduler and delivers items
 * and completion on the Android main thread. For each app with an icon, the stream reads its label
 * and classifies it through getAppType, which tries partition flags, then the platform signature,
 * then the hidden privileged check, in that order. Each emitted package is also passed to
 * TrayUtils.initAppKey.
 */
package immersive.duna.com.immersivemode.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import immersive.duna.com.immersivemode.model.AppModel;
import immersive.duna.com.immersivemode.util.TrayUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.List;

public class QueryApps {

    private static final String TAG = QueryApps.class.getSimpleName();

    /**
     * Holds the stream built by the latest query call; each call replaces it with a fresh stream
     * and subscribes to that one.
     */
    private static Observable<AppModel> obsApps;

    private static Drawable getAppIcon(ApplicationInfo info, Context context) {
        return info.loadIcon(context.getPackageManager());
    }

    private static Observable<AppModel> getLocalApps(Context context) {
        // Observable.create defers this body until subscription, so the package scan runs once per
        // subscribe, on the thread chosen by subscribeOn.
        return Observable.create(new ObservableOnSubscribe<AppModel>() {
            @Override
            public void subscribe(ObservableEmitter<AppModel> emitter) throws Exception {

                PackageManager pk = context.getPackageManager();
                List<ApplicationInfo> apps = pk.getInstalledApplications(PackageManager.GET_META_DATA);
                if (apps != null && apps.size() != 0) {

                    for (ApplicationInfo app : apps) {
                        Drawable appIcon = getAppIcon(app, context);

                        // Apps whose loadIcon yields null are skipped, so they are neither emitted
                        // nor passed to initAppKey.
                        if (appIcon != null) {
                            // The label comes from a second getApplicationInfo lookup; a
                            // NameNotFoundException here escapes subscribe, and Rx routes it to
                            // onError, ending the stream.
                            String name = (String) pk.getApplicationLabel(pk.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA));
                            AppModel model = new AppModel(name, app.packageName, appIcon, getAppType(pk, app.packageName, app));
                            emitter.onNext(model);
                            TrayUtils.INSTANCE.initAppKey(model.appPackage);
                        }
                    }

                } else {
                    // Fall back to the launcher activities when the installed list is unavailable
                    Intent i = new Intent(Intent.ACTION_MAIN, null);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> allApps = context.getPackageManager().queryIntentActivities(i, 0);
                    // One item per launcher activity, so a package with two launcher activities is
                    // emitted twice by this branch.
                    for (ResolveInfo ri : allApps) {
                        String appPackage = ri.activityInfo.packageName;
                        String name = (String) pk.getApplicationLabel(pk.getApplicationInfo(appPackage, PackageManager.GET_META_DATA));
                        Drawable appIcon = ri.loadIcon(context.getPackageManager());
                        // Passing null appInfo skips the privileged check, so apps from this
                        // branch can only be USER, SYSTEM or SIGNED_SYSTEM.
                        AppModel model = new AppModel(name, appPackage, appIcon, getAppType(pk, appPackage, null));
                        emitter.onNext(model);
                        TrayUtils.INSTANCE.initAppKey(model.appPackage);
                    }
                }

                // Only reached when no lookup threw; this is what triggers the listener's
                // onAppComplete.
                emitter.onComplete();

            }
        });
    }

    public enum AppType {
        USER, SYSTEM, SIGNED_SYSTEM, PRIVILEGED
    }

    /**
     * Checks run in order and the first match wins: an app with FLAG_SYSTEM that is also
     * platform-signed is reported as SYSTEM, never SIGNED_SYSTEM. Any exception from the checks
     * falls back to USER.
     */
    private static AppType getAppType(PackageManager pm, String packageName, ApplicationInfo appInfo) {
        try {
            if (isAppInSystemPartition(pm, packageName)) {
                return AppType.SYSTEM;
            } else if (isSignedBySystem(pm, packageName)) {
                return AppType.SIGNED_SYSTEM;
            } else if (appInfo != null && isPrivilegedApp(appInfo)) {
                return AppType.PRIVILEGED;
            }
            return AppType.USER;
        } catch (Exception e) {
            return AppType.USER;
        }
    }

    private static boolean isAppInSystemPartition(PackageManager pm, String packageName) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // Covers preinstalled apps and updated ones: a preinstalled app that has since been
            // updated carries FLAG_UPDATED_SYSTEM_APP and still returns true.
            return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "exception", e);
            return false;
        }
    }

    private static boolean isSignedBySystem(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // Compares only the first signature of the package with the first signature of the
            // "android" package, the platform itself; a package reporting null signatures gives
            // false.
            return pi != null && pi.signatures != null && sys.signatures[0].equals(pi.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "exception", e);
            return false;
        }
    }

    // isPrivilegedApp is hidden API, so it is called through reflection
    private static boolean isPrivilegedApp(ApplicationInfo info) {
        try {
            // getDeclaredMethod throws if the runtime lacks the method or blocks hidden API
            // access; the catch then reports the app as not privileged.
            Method isPrivilegedApp = ApplicationInfo.class.getDeclaredMethod("isPrivilegedApp");
            return (boolean) isPrivilegedApp.invoke(info);
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
            return false;
        }
    }

    public static void query(Context context, final IQueryApps iqueryapps) {
        obsApps = getLocalApps(context);
        // The scan runs on the io scheduler, and observeOn moves every listener call to the main
        // thread.
        obsApps.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<AppModel>() {
                    @Override
                    public void onNext(AppModel model) {
                        if (iqueryapps != null) {
                            iqueryapps.onAppReceived(model);
                        }
                    }

                    // Nothing is done on error, so after a failure the listener receives neither
                    // more apps nor onAppComplete.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        if (iqueryapps != null) {
                            iqueryapps.onAppComplete();
                        }
                    }
                });
    }

    /**
     * Receives apps one at a time on the main thread, followed by a single onAppComplete when the
     * scan ends without error.
     */
    public interface IQueryApps {
        void onAppReceived(AppModel app);

        void onAppComplete();
    }

}
