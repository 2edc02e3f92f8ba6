/*
 * Shows a scrolling page that, on its first resume, creeps down one pixel every 100 ms to the
 * bottom, then rocks a hand image and eases back to the top. Every resume resets the scroll to the
 * top. onPause and onDestroyView clear the Handler's queue, so leaving the page stops the creep.
 * Because the "SUB_PRO" key is marked before the creep starts, an interrupted run is not restarted
 * on later resumes.
 */
package immersive.duna.com.immersivemode.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.util.TrayUtils;

public class SubFragmentPro extends Fragment {
    private ScrollView scroll;
    private Handler han;
    private ImageView imageHand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_sub_pro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        han = new Handler();
        imageHand = view.findViewById(R.id.imageView3);
        scroll = view.findViewById(R.id.scroll_pro);
    }

    @Override
    public void onResume() {
        super.onResume();
        scroll.scrollTo(0, 0);
        if (!TrayUtils.INSTANCE.didAnimation("SUB_PRO")) {
            TrayUtils.INSTANCE.setDidAnimation("SUB_PRO");
            scrollTextView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        han.removeCallbacksAndMessages(null);
    }

    /**
     * oa1 swings 0 to 30 degrees over 500 ms and repeats 5 times, so its 6 runs take 3 s, each
     * restarting from 0. oa2 then returns from 30 to 0 over the default 300 ms. Only when the
     * whole set ends does the page smooth-scroll back to the top.
     */
    private void playHandAnimation() {
        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(imageHand, "rotation", 0f, 30f);
        oa1.setRepeatCount(5);
        oa1.setDuration(500L);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(imageHand, "rotation", 30f, 0f);
        AnimatorSet animation = new AnimatorSet();
        animation.playSequentially(oa1, oa2);
        animation.start();
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                scroll.smoothScrollTo(0, 0);
            }
        });

    }

    /**
     * Uses the same one-pixel, 100 ms self-reposting step, but reaching the bottom starts the hand
     * animation instead of resetting the scroll.
     */
    private void scrollTextView() {
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scroll.canScrollVertically(1)) {
                    scroll.scrollBy(0, 1);
                    scrollTextView();
                } else {
                    playHandAnimation();
                }
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        if (han != null) {
            han.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
