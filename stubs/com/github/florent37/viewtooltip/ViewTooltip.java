// Stand-in for the ViewTooltip library, written for this project.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip shown in a PopupWindow beside a view: a TextView on a rounded dark background.
 */
public class ViewTooltip {
    /** Side of the view the tooltip is placed on. */
    public enum Position {
        LEFT
    }

    private final Activity activity;
    private final View view;
    private boolean autoHide;
    private long hideAfter;
    private int corner;
    private Position position = Position.LEFT;
    private CharSequence text;

    private ViewTooltip(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    /** When autoHide is true the tooltip is dismissed after the given milliseconds. */
    public ViewTooltip autoHide(boolean autoHide, long ms) {
        this.autoHide = autoHide;
        this.hideAfter = ms;
        return this;
    }

    /** Corner radius of the background in pixels. */
    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip text(int textRes) {
        this.text = activity.getString(textRes);
        return this;
    }

    /** Shows the popup left of the view, vertically centred on it; a tap on it dismisses it. */
    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.DKGRAY);
        background.setCornerRadius(corner);
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackground(background);
        textView.setPadding(pad, pad, pad, pad);

        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Position.LEFT is the only placement: the width is limited to the room left of the view.
        int room = location[0] - pad;
        int widthSpec = room > 0
                ? View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();

        final PopupWindow popup = new PopupWindow(textView, width, height);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        int x = Math.max(0, location[0] - width);
        int y = location[1] + (view.getHeight() - height) / 2;
        popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);

        if (autoHide) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            }, hideAfter);
        }
    }
}
