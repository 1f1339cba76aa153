/*
 * Supplies a ViewPager with fragments and tab titles from two parallel lists held by reference,
 * not copied. The title list's size sets the page count, and position i returns the i-th entry of
 * each list.
 */
package tech.lorvovio.android.id_guard;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;
    private List<String> fragmentListTitle;
    private Context context;
    private int[] images;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ViewPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragmentList, List<String> fragmentListTitle) {
        super(fm);
        this.fragmentList = fragmentList;
        this.context = context;
        this.fragmentListTitle = fragmentListTitle;
    }

    @Override
    public Fragment getItem(int i) {
        return fragmentList.get(i);
    }

    @Override
    public int getCount() {
        // Because the count comes from the titles, the fragment list must be at least as long as
        // the title list, or getItem throws for the trailing positions.
        return fragmentListTitle.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentListTitle.get(position);
    }
}
