/*
 * Turns an image button into a draggable control that reports single taps and triple taps through
 * IClickEvent. onTouchEvent moves the button with the finger and drags a companion ImageView
 * beside it. It fades the button in on press and out on release, and counts quick taps against the
 * platform tap timeouts. setViewListener must be called before any drag.
 */
package immersive.duna.com.immersivemode.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

public class CustomImageButton extends AppCompatImageButton {

    /**
     * Offset from the finger's raw screen position to the view's position, taken on press so the
     * grab point stays under the finger while dragging.
     */
    private float dX, dY;

    private ImageView followView;

    private boolean touch = false;
    /**
     * numberOfTaps counts quick taps in a row, lastTapTimeMs marks when the last counted tap
     * ended, and touchDownMs marks when the current press began.
     */
    private int numberOfTaps = 0;
    private long lastTapTimeMs = 0;
    private long touchDownMs = 0;

    private IClickEvent listener;

    public void setListener(IClickEvent clickedEvent) {
        this.listener = clickedEvent;
    }

    public interface IClickEvent{
        void onClicked(boolean tripleClicked);
    }

    public CustomImageButton(Context context) {
        super(context);

    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animationIn();

                touch = true;
                dX = getX() - event.getRawX();
                dY = getY() - event.getRawY();
                touchDownMs = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                touch = false;

                animate()
                        .x(event.getRawX() + dX)
                        .y(event.getRawY() + dY)
                        .setDuration(0)
                        .start();

                // Keeps the companion view's right edge at the button's left edge, lowered by half
                // the companion's height.
                followView.animate()
                        .x(event.getRawX() + dX - followView.getWidth())
                        .y(event.getRawY() + dY + followView.getHeight()/2.0f)
                        .setDuration(0)
                        .start();

                break;

            case MotionEvent.ACTION_UP:
                // A single click fires on every release without movement, including each release
                // within a triple tap, before tap counting runs.
                if(touch)
                    if(listener != null)
                        listener.onClicked(false);

                animationOut();

                // A press held longer than the tap timeout resets the count, so a slow press still
                // clicks but never builds toward a triple tap.
                if(System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()){
                    //it was not a tap

                    numberOfTaps = 0;
                    lastTapTimeMs = 0;
                    break;
                }

                // Taps released within the double-tap timeout of each other count 1, 2, 3; a
                // longer gap starts again at 1.
                if (numberOfTaps > 0 && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                    numberOfTaps += 1;
                } else {
                    numberOfTaps = 1;
                }

                lastTapTimeMs = System.currentTimeMillis();

                // Only the third tap fires; a fourth quick tap makes the count 4 and fires
                // nothing.
                if(numberOfTaps == 3){
                    //handle triple tap
                    if(listener != null)
                        listener.onClicked(true);
                }
                break;

            default:
                return false;
        }
        return true;
    }

    public void toggleAnimation() {
        ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1f);
        animFadeIn.setDuration(200);

        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
        animFadeOut.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animFadeOut).after(animFadeIn);

        animatorSet.start();
    }

    private void animationIn(){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1f);
        objectAnimator.setDuration(200);

        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.play(objectAnimator);

        animatorSet1.start();
    }

    private void animationOut(){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
        objectAnimator.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);

        animatorSet.start();
    }

    public void setViewListener(ImageView triplePressImage) {
        this.followView = triplePressImage;
    }
}
