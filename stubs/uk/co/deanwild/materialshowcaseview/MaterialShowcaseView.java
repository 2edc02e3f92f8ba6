// Stand-in for the MaterialShowcaseView library's showcase overlay, written for this project.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A hint laid over the activity's window (added to the decor view): a dimmed background, the
 * content text next to the target view and a dismiss text that removes the overlay. With a
 * single-use id it is shown at most once ever, remembered in the SharedPreferences file
 * {@link #PREFS}.
 */
public class MaterialShowcaseView extends FrameLayout {
    static final String PREFS = "material_showcase_single_use";

    private final Activity activity;
    private View target;
    private String singleUseId;
    private final LinearLayout content;
    private final TextView contentText;
    private final TextView dismissText;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(0xB3, 0, 0, 0));
        // Swallows touches so the screen underneath is not used while the hint is up.
        setClickable(true);

        int pad = dp(16);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        contentText = new TextView(activity);
        contentText.setTextColor(Color.WHITE);
        content.addView(contentText);
        dismissText = new TextView(activity);
        dismissText.setTextColor(Color.WHITE);
        dismissText.setTextSize(18);
        dismissText.setPadding(0, pad, 0, 0);
        dismissText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(dismissText);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private boolean alreadyShown() {
        return singleUseId != null && prefs().getBoolean(singleUseId, false);
    }

    private void markShown() {
        if (singleUseId != null)
            prefs().edit().putBoolean(singleUseId, true).apply();
    }

    /** Adds the overlay to the decor view, the content below the target (above it when the target is in the lower half). */
    private void attach() {
        if (activity.isFinishing() || alreadyShown() || getParent() != null)
            return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (target != null) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            if (location[1] + target.getHeight() / 2 > decor.getHeight() / 2) {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = Math.max(0, decor.getHeight() - location[1]);
            } else {
                params.gravity = Gravity.TOP;
                params.topMargin = location[1] + target.getHeight();
            }
        } else {
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        addView(content, params);
        decor.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        markShown();
    }

    /** Removes the overlay and remembers the single-use id. */
    private void dismiss() {
        markShown();
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final MaterialShowcaseView view;
        private int delay;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        /** Delay in milliseconds before the overlay appears. */
        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        /** Shows the overlay at most once ever for this id. */
        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        /** Schedules the overlay after the delay, unless a single-use id was already shown. */
        public MaterialShowcaseView show() {
            if (!view.alreadyShown()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.attach();
                    }
                }, delay);
            }
            return view;
        }
    }
}
