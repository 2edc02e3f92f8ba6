/*
 * Shows the screen that offers the paid tier, with a scrollable description, a purchase button, an
 * info dialog and a video link. A purchase request is not handled here. It is posted as a
 * PurchaseProNow event on the default EventBus, and whichever subscriber is registered acts on it.
 * A Handler created with the view drives a one-time slow auto-scroll of the description and also
 * carries toasts. onDestroyView empties that Handler's queue, so no queued step touches a
 * destroyed view.
 */
package immersive.duna.com.immersivemode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeNoticeDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.events.PurchaseProNow;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.YoutubeUtils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class BuyFragment extends Fragment {
    private Button activatePro;
    private TextView textView;
    private Handler han;
    /**
     * Held from onAttach and set back to null in onDetach. The click handlers treat null as
     * detached and do nothing.
     */
    private WeakReference<Context> weakContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        weakContext=new WeakReference<>(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        weakContext=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_buy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created on the main thread in onViewCreated, so scroll steps and toasts run on the UI
        // thread and only after the views exist.
        han = new Handler();

        textView = view.findViewById(R.id.textViewPro);
        textView.setMovementMethod(new ScrollingMovementMethod());
        // The auto-scroll runs only while the "PRO" key is unmarked. The key is marked before
        // scrolling starts, so a later view creation skips the scroll even if the first run was
        // cut short.
        if (!TrayUtils.INSTANCE.didAnimation("PRO")) {
            TrayUtils.INSTANCE.setDidAnimation("PRO");
            scrollTextView();
        }

        activatePro = view.findViewById(R.id.activate_pro);
        activatePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Devices that report a permanent hardware menu key get a not-available toast
                    // instead of the purchase event. If the check itself throws, the catch still
                    // posts the event, so a failed check never blocks a purchase.
                    if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
                        showToast(R.string.pro_not_available);
                    } else {
                        EventBus.getDefault().post(new PurchaseProNow());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new PurchaseProNow());
                }
            }
        });

        view.findViewById(R.id.info_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's notice button posts the same purchase event as the main button and
                // then hides the dialog.
                if (weakContext != null) {
                    final AwesomeNoticeDialog dialog = new AwesomeNoticeDialog(weakContext.get());
                    dialog.setTitle(R.string.key_back_title)
                            .setMessage(R.string.info_buy_description)
                            .setColoredCircle(R.color.colorAccent)
                            .setDialogIconAndColor(R.drawable.ic_shopping_cart_24px, R.color.white)
                            .setCancelable(true)
                            .setButtonText(getString(R.string.activate_keyword))
                            .setNoticeButtonClick(new Closure() {
                                @Override
                                public void exec() {
                                    EventBus.getDefault().post(new PurchaseProNow());
                                    dialog.hide();
                                }
                            })
                            .setButtonBackgroundColor(R.color.dialogNoticeBackgroundColor)
                            .show();
                }
            }
        });

        view.findViewById(R.id.info_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakContext != null) {
                    YoutubeUtils.watchYoutubeVideo(weakContext.get(), "aQvD1zFugVA");
                }
            }
        });
    }

    /**
     * Moves the text down one pixel every 100 ms by re-posting itself while it can still scroll
     * down (direction 1). At the bottom it jumps back to the top and stops. For example, text that
     * overflows by 500 pixels takes about 50 seconds to reach the end.
     */
    private void scrollTextView() {
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (textView.canScrollVertically(1)) {
                    textView.scrollBy(0, 1);
                    scrollTextView();
                } else {
                    textView.scrollTo(0, 0);
                }
            }
        }, 100);
    }

    /**
     * Queues the toast on the Handler instead of showing it at once. The message is dropped if the
     * Handler does not exist yet or if onDestroyView clears the queue first.
     */
    private void showToast(final int message) {

        if (han != null) {
            han.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (weakContext != null) {
                            Toast.makeText(weakContext.get(), getString(message), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        if (han != null) {
            // A null token removes every pending callback and message, which ends the scroll loop
            // and any queued toast.
            han.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

}
