/*
 * Stand-in for Google Play services' SignInButton (com.google.android.gms.common).
 * A plain, working stand-in written for this project: a frame holding a "Sign in" button; a click
 * on the frame or on the button goes to the listener set on the frame.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        button = new Button(context);
        button.setText("Sign in");
        addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        super.setOnClickListener(listener);
        // the View constructor may call this for android:onClick before the button exists
        if (button == null) {
            return;
        }
        if (listener == null) {
            button.setOnClickListener(null);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(SignInButton.this);
                }
            });
        }
    }
}
