package immersive.duna.com.immersivemode;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

/**
 * Window parameters for the service's overlay view, whose system-UI flags hide the bars.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A full-screen, translucent overlay that takes neither focus nor touches.
     */
    @SuppressWarnings("deprecation")
    public static WindowManager.LayoutParams getLayoutParams() {
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
    }
}
