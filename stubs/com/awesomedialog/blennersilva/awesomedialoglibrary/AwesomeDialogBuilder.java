// Stand-in for the AwesomeDialog library's shared dialog builder, written for this project.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

/**
 * A plain Dialog built in code: a coloured circle with the icon, the title, the message, optional
 * custom views and a row of buttons added by the subclass on show(). The setters return T so a
 * chain keeps the subclass type.
 */
public abstract class AwesomeDialogBuilder<T extends AwesomeDialogBuilder<T>> {
    protected final Context context;
    private final Dialog dialog;
    private final GradientDrawable circle = new GradientDrawable();
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final LinearLayout customViews;
    private final LinearLayout buttonBar;

    protected AwesomeDialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        circle.setShape(GradientDrawable.OVAL);
        FrameLayout circleView = new FrameLayout(context);
        circleView.setBackground(circle);
        icon = new ImageView(context);
        circleView.addView(icon, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        root.addView(circleView, new LinearLayout.LayoutParams(dp(72), dp(72)));

        title = new TextView(context);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, pad, 0, pad / 2);
        root.addView(title, wide());

        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        root.addView(message, wide());

        customViews = new LinearLayout(context);
        customViews.setOrientation(LinearLayout.VERTICAL);
        root.addView(customViews, wide());

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setPadding(0, pad, 0, 0);
        root.addView(buttonBar, wide());

        dialog.setContentView(root);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setTitle(int titleRes) {
        title.setText(titleRes);
        return self();
    }

    public T setMessage(int messageRes) {
        message.setText(messageRes);
        return self();
    }

    public T setMessage(CharSequence text) {
        message.setText(text);
        return self();
    }

    public T setColoredCircle(int colorRes) {
        circle.setColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    /** Sets the icon inside the circle, tinted with the given colour. */
    public T setDialogIconAndColor(int drawableRes, int colorRes) {
        icon.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
        icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    /** Builds the button row again from the subclass's settings and shows the dialog. */
    public void show() {
        buttonBar.removeAllViews();
        addButtons();
        dialog.show();
    }

    /** Dismisses the dialog. */
    public void hide() {
        dialog.dismiss();
    }

    /** Adds the subclass's buttons with {@link #addButton}. */
    protected abstract void addButtons();

    protected void addCustom(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        customViews.addView(view, wide());
    }

    /**
     * Adds a button showing the spec's text, or the fallback word when none was set. A click runs
     * the spec's closure, if any, then dismisses the dialog.
     */
    protected void addButton(final ButtonSpec spec, String fallback) {
        Button button = new Button(context);
        button.setText(spec.text != null ? spec.text : fallback);
        if (spec.backgroundColor != 0)
            button.setBackgroundColor(ContextCompat.getColor(context, spec.backgroundColor));
        if (spec.textColor != 0)
            button.setTextColor(ContextCompat.getColor(context, spec.textColor));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spec.click != null)
                    spec.click.exec();
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(4), 0, dp(4), 0);
        buttonBar.addView(button, params);
    }

    private LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Settings of one button; colours are colour resource ids, 0 for the default look. */
    protected static class ButtonSpec {
        CharSequence text;
        int backgroundColor;
        int textColor;
        Closure click;

        /** A button that shows only once its text or click was set. */
        boolean isSet() {
            return text != null || click != null;
        }
    }
}
