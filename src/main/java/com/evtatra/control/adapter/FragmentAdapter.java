/*
 * Serves a fixed list of fragments to a pager: the page count is the list size and each page is
 * the fragment at that index, read from the list passed in.
 */
package com.evtatra.control.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragmnets) {
        super(fm);

        mFragments = fragmnets;
    }

    @Override public int getCount() {
        return mFragments.size();
    }

    @Override public Fragment getItem(int position) {
        return mFragments.get(position);
    }
}
