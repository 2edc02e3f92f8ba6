/*
 * Hosts a three-tab pager for choosing the stored pro mode, with tabs BASIC, PRO and ULTRA at
 * positions 0 to 2. The tab position stands in for the mode. A selection stores
 * ProMode.values()[position], while the restore step and currentMode use ProMode.getValue() as a
 * tab index. Enum order, getValue() and page order must therefore stay aligned. A selection that
 * differs from currentMode turns the service switch in MainActivity off, and each selection at
 * positions 0 to 2 logs an analytics event.
 */
package immersive.duna.com.immersivemode.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeNoticeDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.adapter.ProScreenSlidePagerAdapter;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.YoutubeUtils;

import java.lang.ref.WeakReference;

public class ProFragment extends Fragment {
    private TabLayout tabLayout;
    /**
     * Assigned near the end of onViewCreated, after the tab listener is registered. The listener
     * only runs from the delayed restore or a user tap, and both come after onViewCreated returns.
     */
    private View infoSwipe;
    /**
     * Obtained in onAttach. sendEvent does nothing while it is null.
     */
    private FirebaseAnalytics fb;
    /**
     * Static, so it is shared by all instances. It starts from the stored mode when the view is
     * created and only changes on a tab selection that differs from it.
     */
    private static int currentMode;
    private  WeakReference<Context> weakContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fb = FirebaseAnalytics.getInstance(context);
        weakContext = new WeakReference<>(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        weakContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabLayout);
        final ViewPager2 viewPager = view.findViewById(R.id.view_pager_pro);
        viewPager.setAdapter(new ProScreenSlidePagerAdapter(this));
        // attach() creates one tab per adapter page right away, which the delayed restore needs in
        // order to find a tab at the stored index. A position above 2 gets no label.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setText("BASIC");
                        break;
                    case 1:
                        tab.setText("PRO");
                        break;
                    case 2:
                        tab.setText("ULTRA");
                        break;
                }
            }
        }).attach();

        // The actual selection happens 100 ms later, after the listener below is registered, so
        // restoring the stored mode also runs onTabSelected. If that tab is already selected,
        // TabLayout reports a reselect instead and onTabSelected does not run. currentMode starts
        // from the stored mode, so that restore does not count as a change.
        currentMode = TrayUtils.INSTANCE.getProMode().getValue();
        triggerSelectedTab();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the position to a ProMode by enum order. A position outside the enum would
                // throw ArrayIndexOutOfBoundsException.
                TrayUtils.INSTANCE.setProMode(TrayUtils.ProMode.values()[tab.getPosition()]);
                // The swipe-info button shows only on the PRO tab. INVISIBLE keeps its layout
                // space on BASIC and ULTRA.
                infoSwipe.setVisibility(((tab.getPosition() == TrayUtils.ProMode.BASIC.getValue()) || (tab.getPosition() == TrayUtils.ProMode.ULTRA.getValue())) ? View.INVISIBLE : View.VISIBLE);
                if (getActivity() != null) {
                    // Example: with a stored mode of 1, tapping ULTRA finds 1 ≠ 2, so currentMode
                    // becomes 2 and the switch is set to false. Tapping ULTRA again is a reselect
                    // and changes nothing. The cast requires the host activity to be a
                    // MainActivity.
                    if (currentMode != tab.getPosition()) {
                        currentMode = tab.getPosition();
                        ((MainActivity) getActivity()).setServiceSwitch(false);
                    }
                }
                // Logs on every selection, including the restore, whether or not the mode changed.
                sendEventPosition(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        view.findViewById(R.id.info_youtube2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakContext != null) {
                    // The video follows the stored mode rather than the visible tab. PRO and ULTRA
                    // open the same video as BASIC at later start offsets.
                    TrayUtils.ProMode mode = TrayUtils.INSTANCE.getProMode();

                    switch (mode) {
                        case BASIC:
                            YoutubeUtils.watchYoutubeVideo(weakContext.get(), "HA6wDFrVz9I");
                            break;
                        case PRO:
                            YoutubeUtils.watchYoutubeVideo(weakContext.get(), "HA6wDFrVz9I", "1m23s");
                            break;
                        case ULTRA:
                            YoutubeUtils.watchYoutubeVideo(weakContext.get(), "HA6wDFrVz9I", "2m24s");
                            break;
                        default:
                            // Nothing to do
                    }
                }
            }
        });

        infoSwipe = view.findViewById(R.id.info_swipe);
        infoSwipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (weakContext != null) {
                    final AwesomeNoticeDialog dialog = new AwesomeNoticeDialog(weakContext.get());
                    dialog.setTitle(R.string.keyboard_back_title)
                            .setMessage(getResources().getString(R.string.swipe_up_description))
                            .setColoredCircle(R.color.colorAccent)
                            .setDialogIconAndColor(R.drawable.ic_round_info_24px, R.color.white)
                            .setCancelable(true)
                            .setButtonText(getString(R.string.i_understand))
                            .setNoticeButtonClick(new Closure() {
                                @Override
                                public void exec() {
                                    dialog.hide();
                                }
                            })
                            .setButtonBackgroundColor(R.color.dialogNoticeBackgroundColor)
                            .show();
                }
            }
        });
    }

    /**
     * Maps positions 0, 1 and 2 to the ProBasic, ProPro and ProUltra events, always with isCrash
     * false. Any other position logs nothing.
     */
    private void sendEventPosition(int position) {
        switch (position) {
            case 0:
                sendEvent("ProBasic", false);
                break;
            case 1:
                sendEvent("ProPro", false);
                break;
            case 2:
                sendEvent("ProUltra", false);
                break;
        }
    }

    /**
     * Reads both the stored mode and tabLayout only when the runnable fires 100 ms later. If no
     * tab exists at that index, getTabAt returns null and nothing is selected.
     */
    private void triggerSelectedTab() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabLayout.getTabAt(TrayUtils.INSTANCE.getProMode().getValue());
                if (tab != null) {
                    tab.select();
                }
            }
        }, 100);
    }

    /**
     * Logs an event named valueIn with a single boolean parameter, isCrash. Nothing is sent before
     * onAttach has set fb.
     */
    public void sendEvent(String valueIn, boolean crash) {
        if (fb != null) {
            Bundle params = new Bundle();
            params.putBoolean("isCrash", crash);
            fb.logEvent(valueIn, params);
        }
    }

}
