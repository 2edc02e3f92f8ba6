/*
 * Feeds a three-page ViewPager2 hosted inside a fragment, creating a new Basic, Pro or Ultra
 * sub-fragment for positions 0, 1 and 2.
 */
package immersive.duna.com.immersivemode.adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import immersive.duna.com.immersivemode.fragment.SubFragmentBasic;
import immersive.duna.com.immersivemode.fragment.SubFragmentPro;
import immersive.duna.com.immersivemode.fragment.SubFragmentUltra;

public class ProScreenSlidePagerAdapter extends FragmentStateAdapter {

    public ProScreenSlidePagerAdapter(Fragment fragment){
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 2, and any larger position, falls through to the Ultra page; getItemCount keeps
        // positions in the range 0 to 2.
        if(position == 0)
            return new SubFragmentBasic();
        else if(position == 1)
            return new SubFragmentPro();
        else
            return new SubFragmentUltra();
    }

    @Override
    public int getItemCount() {
        return 3;
    }

}
