/*
 * Feeds guide pages to a pager and gives each page an icon, for an indicator that shows icons,
 * since page titles are always null.
 */
package com.evtatra.control.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evtatra.control.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class GuideFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private int[] mIcons;
    private List<Fragment> mFragments;

    public GuideFragmentAdapter(FragmentManager fm, int[] icons, List<Fragment> fragmnets) {
        super(fm);

        mIcons = icons;
        mFragments = fragmnets;
    }

    @Override public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * Page count comes from the icon array, so the fragment list needs at least as many entries as
     * there are icons.
     */
    @Override public int getCount() {
        return mIcons.length;
    }

    @Override public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Wraps by modulo; with three icons, index 4 gets the icon at 1.
     */
    @Override public int getIconResId(int index) {
        return mIcons[index % mIcons.length];
    }
}
