/*
 * Lets the user choose one of four immersive modes with a radio group, stores the choice and
 * broadcasts it to ImmersiveService. The strings "ID_NONE", "ID_NAV", "ID_FULL" and
 * "ID_NOTIFICATION" map to the radios in both directions. The stored mode selects a radio in
 * onResume, and a "SWITCH_STATE" broadcast selects one from outside. A RadioButtonsEvent sends out
 * whichever radio is checked. EventBus and the receiver are registered in onCreateView and
 * released in onDestroyView.
 */
package immersive.duna.com.immersivemode.fragment.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.florent37.viewtooltip.ViewTooltip;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.activity.MainActivity;
import immersive.duna.com.immersivemode.events.RadioButtonsEvent;
import immersive.duna.com.immersivemode.service.ImmersiveService;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManualFragment extends Fragment {

    private RadioGroup modeType;
    private RadioButton hideNotificationRadio;
    private RadioButton hideNoneRadio;
    private RadioButton hideNavBarRadio;
    private RadioButton hideAllRadio;

    public ManualFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // Registered as not exported, so only broadcasts from this app reach it. It is registered
        // before onViewCreated assigns modeType, which the receiver uses.
        ContextCompat.registerReceiver(getActivity(), mSwitchState, new IntentFilter("SWITCH_STATE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        return inflater.inflate(R.layout.main_manual, container, false);
    }


    private BroadcastReceiver mSwitchState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the "MODE" extra onto a radio, and any other value leaves the selection as it
            // is. check() fires the group's listener, so setMode runs for these changes too.
            if (intent != null && intent.hasExtra("MODE")) {
                String mode = intent.getStringExtra("MODE");
                switch (mode) {
                    case "ID_NAV":
                        modeType.check(R.id.radio_hide_nav_bar);
                        break;
                    case "ID_NONE":
                        modeType.check(R.id.radio_none);
                        break;
                    case "ID_FULL":
                        modeType.check(R.id.radio_hide_all);
                        break;
                    case "ID_NOTIFICATION":
                        modeType.check(R.id.radio_hide_top);
                        break;
                }
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        modeType = view.findViewById(R.id.radio_group);

        ImageView mInfoTooltip = view.findViewById(R.id.info_tooltip);

        hideNotificationRadio = view.findViewById(R.id.radio_hide_top);
        hideNoneRadio = view.findViewById(R.id.radio_none);
        hideNavBarRadio = view.findViewById(R.id.radio_hide_nav_bar);
        hideAllRadio = view.findViewById(R.id.radio_hide_all);

        // Every change calls MainActivity.setMode. Picking hide-top while Utils.checkWriteEnabled
        // is false stores ID_NONE and checks the none radio, which fires this listener again with
        // radio_none.
        modeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((MainActivity) getActivity()).setMode();
                if (checkedId == R.id.radio_hide_top) {
                    if (!Utils.checkWriteEnabled(getActivity())) {
                        TrayUtils.INSTANCE.setServiceMode("ID_NONE");
                        modeType.check(R.id.radio_none);
                    }
                }
            }
        });

        mInfoTooltip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip hides itself after 12000 ms.
                ViewTooltip
                        .on(getActivity(), v)
                        .autoHide(true, 12000)
                        .corner(30)
                        .position(ViewTooltip.Position.LEFT)
                        .text(R.string.notice)
                        .show();
            }
        });
    }

    /**
     * Runs on every resume so the radios follow a mode changed while the screen was away. Setting
     * a radio fires the group listener, and an unrecognised stored mode leaves the radios
     * untouched.
     */
    private void initState() {
        String mode = TrayUtils.INSTANCE.getServiceMode();

        switch (mode) {
            case "ID_NONE":
                hideNoneRadio.setChecked(true);
                break;
            case "ID_NAV":
                hideNavBarRadio.setChecked(true);
                break;
            case "ID_FULL":
                hideAllRadio.setChecked(true);
                break;
            case "ID_NOTIFICATION":
                hideNotificationRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initState();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mSwitchState);
        }
        super.onDestroyView();
    }

    /**
     * Checks the radios in a fixed order and broadcasts the first checked one; if none is checked,
     * nothing is sent or stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RadioButtonsEvent event) {
        if (hideNoneRadio.isChecked()) {
            sendBroadcast("ID_NONE");
        } else if (hideNavBarRadio.isChecked()) {
            sendBroadcast("ID_NAV");
        } else if (hideAllRadio.isChecked()) {
            sendBroadcast("ID_FULL");
        } else if (hideNotificationRadio.isChecked()) {
            sendBroadcast("ID_NOTIFICATION");
        }
    }

    private void sendBroadcast(String mode) {
        // Stored first, so a service that is just starting applies it.
        TrayUtils.INSTANCE.setServiceMode(mode);
        // The action and the extra key are both ImmersiveService.TAG, and setPackage limits
        // delivery to this app's own package.
        Intent in = new Intent();
        in.setAction(ImmersiveService.TAG);
        in.setPackage(getActivity().getPackageName());
        in.putExtra(ImmersiveService.TAG, mode);
        getActivity().sendBroadcast(in);
    }
}
