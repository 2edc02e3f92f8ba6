/*
 * Holds one app as found by QueryApps: display label, package name, icon and AppType, all as
 * public mutable fields.
 */
package immersive.duna.com.immersivemode.model;

import android.graphics.drawable.Drawable;

import immersive.duna.com.immersivemode.listeners.QueryApps;

public class AppModel {

    public String appName;
    public String appPackage;
    public Drawable drawable;
    public QueryApps.AppType type;

    /**
     * Arguments arrive as label, package, icon and type; the second parameter, app, is the package
     * name.
     */
    public AppModel(String name, String app, Drawable drawable, QueryApps.AppType type) {
        this.appPackage = app;
        this.appName = name;
        this.drawable = drawable;
        this.type = type;
    }
}
