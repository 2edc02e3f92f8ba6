package immersive.duna.com.immersivemode;

import android.app.Application;

import immersive.duna.com.immersivemode.util.TrayUtils;

/**
 * Prepares the stored settings before any component runs.
 */
public class ImmersiveApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TrayUtils.INSTANCE.init(this);
    }
}
