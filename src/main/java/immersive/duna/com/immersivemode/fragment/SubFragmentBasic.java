/*
 * Shows a static page by inflating fragment_sub_basic without attaching it to the container, and
 * keeps no state or listeners.
 */
package immersive.duna.com.immersivemode.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import immersive.duna.com.immersivemode.R;

public class SubFragmentBasic extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sub_basic, container, false);
    }
}
