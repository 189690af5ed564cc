/*
 * Feeds a ViewPager from a caller-supplied list of Fragment instances. The page count is the list
 * size, and each position returns the stored fragment at that index.
 */
package com.evtatra.control.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class UploadFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public UploadFragmentAdapter(FragmentManager fm, List<Fragment> fragmnets) {
		super(fm);
		mFragments = fragmnets;
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

}
