/*
 * An ImageView subclass that adds no behaviour: each constructor passes straight to the matching
 * ImageView constructor, and onLayout only calls the parent, so it lays out and draws as a plain
 * ImageView.
 */
package immersive.duna.com.immersivemode.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {


    public CustomImageView(Context context) {
        super(context);

    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * This form uses the four-argument ImageView constructor, which exists only from API level 21.
     */
    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr,
                           int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    @Override protected void onLayout(boolean changed, int left, int top, int right,
                                      int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
