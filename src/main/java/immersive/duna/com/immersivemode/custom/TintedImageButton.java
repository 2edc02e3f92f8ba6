/*
 * Gives an ImageButton a tint that follows its state. The tintColor attribute of the
 * TintableImageView styleable is read into a ColorStateList. Whenever the drawable state changes,
 * for example on press or focus, the colour for the current state is applied as a colour filter.
 */
package immersive.duna.com.immersivemode.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import immersive.duna.com.immersivemode.R;

public class TintedImageButton extends ImageButton {

    private ColorStateList tint;

    /**
     * Built without attributes, no tint is read, so the button stays untinted until
     * setColorFilter(ColorStateList) is called.
     */
    public TintedImageButton(Context context) {
        super(context);
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);
        a.recycle();
        // A missing tintColor attribute leaves tint null and the drawable unfiltered.
        if (tint != null) updateTintColor();
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has a single colour that is already applied, so it is not reapplied
        // here.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void updateTintColor() {
        int color = tint.getColorForState(getDrawableState(), 0);
        setColorFilter(color);
    }

}
