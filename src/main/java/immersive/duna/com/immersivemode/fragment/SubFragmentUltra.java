/*
 * Shows a scrolling page with a button that stays visible while Utils.checkWriteEnabled reports
 * false. Clicking it re-checks and, if the check still fails, opens a dialog. In that dialog,
 * try-again re-checks and either hides the button or opens the dialog again, and the tutorial
 * button opens a help page in a browser. On the first resume the page creeps down one pixel per
 * 100 ms to the bottom, then eases back to the top. onPause and onDestroyView clear the Handler so
 * the loop stops when the page is left.
 */
package immersive.duna.com.immersivemode.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

import immersive.duna.com.immersivemode.R;
import immersive.duna.com.immersivemode.util.TrayUtils;
import immersive.duna.com.immersivemode.util.Utils;

import java.lang.ref.WeakReference;

public class SubFragmentUltra extends Fragment {

    private Button buttonPermission;
    private WeakReference<Context> weakContext;
    private ScrollView scrollView;
    private Handler han;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        weakContext = new WeakReference<>(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        weakContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sub_ultra, container, false);
        buttonPermission = v.findViewById(R.id.button_usage_access);
        // Visibility is set from the check at inflate time and refreshed only by a click or by the
        // dialog's try-again button.
        boolean hasWritePermissions = Utils.checkWriteEnabled(getActivity());
        buttonPermission.setVisibility(hasWritePermissions ? View.GONE : View.VISIBLE);
        buttonPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks on every click, so a permission granted since inflation just hides the
                // button without opening the dialog.
                boolean hasWritePermissions = Utils.checkWriteEnabled(getActivity());
                buttonPermission.setVisibility(hasWritePermissions ? View.GONE : View.VISIBLE);
                if (!hasWritePermissions) {
                    showPermissionsDialog();
                }
            }
        });
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = view.findViewById(R.id.scroll_ultra);

        // Created before onResume needs it for the scroll loop. onPause and onDestroyView empty
        // its queue.
        han = new Handler();
    }

    @Override
    public void onDestroyView() {
        if (han != null) {
            han.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts at the top. The creep runs only while "SUB_ULTRA" is unmarked, and
        // the key is marked before the creep begins.
        scrollView.scrollTo(0, 0);
        if (!TrayUtils.INSTANCE.didAnimation("SUB_ULTRA")) {
            TrayUtils.INSTANCE.setDidAnimation("SUB_ULTRA");
            scrollTextView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        han.removeCallbacksAndMessages(null);
    }


    /**
     * Re-posts itself every 100 ms while the view can scroll down. At the bottom it smooth-scrolls
     * back to the top instead of jumping.
     */
    private void scrollTextView() {
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollView.canScrollVertically(1)) {
                    scrollView.scrollBy(0, 1);
                    scrollTextView();
                } else {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        }, 100);
    }

    /**
     * Does nothing once detached. Each call builds a new dialog. Try-again goes through
     * checkPermissionsAndShowDialog, which may call back here, so repeated failures keep opening
     * fresh dialogs until the check passes or the user cancels.
     */
    private void showPermissionsDialog() {
        if (weakContext != null) {
            final AwesomeInfoDialog dialog = new AwesomeInfoDialog(weakContext.get());
            dialog.setTitle(R.string.app_ultra_title)
                    .setMessage(R.string.app_ultra_description)
                    .setColoredCircle(R.color.colorAccent)
                    .setDialogIconAndColor(R.drawable.ic_bug_report, R.color.white)
                    .setCancelable(true)
                    .setPositiveButtonText(getString(R.string.try_again))
                    .setPositiveButtonbackgroundColor(R.color.colorPrimary)
                    .setPositiveButtonTextColor(R.color.white)
                    .setNeutralButtonText(getString(R.string.tutorial_keyword))
                    .setNeutralButtonbackgroundColor(R.color.colorAccent)
                    .setNeutralButtonTextColor(R.color.white)
                    .setNegativeButtonText(getString(R.string.cancel_keyword))
                    .setNegativeButtonbackgroundColor(R.color.colorPrimaryDark)
                    .setNegativeButtonTextColor(R.color.white)
                    .setPositiveButtonClick(new Closure() {
                        @Override
                        public void exec() {
                            checkPermissionsAndShowDialog();
                        }
                    })
                    .setNeutralButtonClick(new Closure() {
                        @Override
                        public void exec() {
                            // The tutorial button passes a fixed help-page address to openWebPage.
                            openWebPage("https://app-help.example/2020/06/fullscreen-immersive-enable-ultra-mode.html");
                        }
                    })
                    .setNegativeButtonClick(new Closure() {
                        @Override
                        public void exec() {
                        }
                    })
                    .show();
        }
    }


    /**
     * Opens the url with an ACTION_VIEW intent. If no activity can handle it, a long no_browser
     * toast is shown while attached. If showing that toast throws, the original exception's stack
     * trace is printed instead.
     */
    public void openWebPage(String url) {
        try {
            Uri webpage = Uri.parse(url);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(myIntent);
        } catch (ActivityNotFoundException anfe) {
            try {
                if (weakContext != null) {
                    Toast.makeText(weakContext.get(), R.string.no_browser, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                anfe.printStackTrace();
            }
        }
    }


    /**
     * Does nothing once detached. A passed check hides the permission button, and a failed check
     * reopens the permission dialog.
     */
    private void checkPermissionsAndShowDialog() {
        if (weakContext != null) {
            if (Utils.checkWriteEnabled(weakContext.get())) {
                buttonPermission.setVisibility(View.GONE);
            } else {
                showPermissionsDialog();
            }
        }
    }

}
