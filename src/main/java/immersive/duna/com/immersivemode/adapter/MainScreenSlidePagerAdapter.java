/*
 * Supplies a two-page ViewPager2 with new fragments built on demand, a ManualFragment for the
 * first page and an AutomaticFragment for the second.
 */
package immersive.duna.com.immersivemode.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import immersive.duna.com.immersivemode.fragment.main.AutomaticFragment;
import immersive.duna.com.immersivemode.fragment.main.ManualFragment;

public class MainScreenSlidePagerAdapter extends FragmentStateAdapter {

    public MainScreenSlidePagerAdapter(FragmentActivity fragmentActivity){
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Every position other than 0 takes the else branch, so only the fixed count of two limits
        // it to one AutomaticFragment page.
        if(position == 0)
            return new ManualFragment();
        else
            return new AutomaticFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }

}
