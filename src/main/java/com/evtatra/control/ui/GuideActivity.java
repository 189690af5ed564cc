/*
 * Shows a three-page intro: a ViewPager backed by GuideFragmentAdapter holds three fragments, each
 * inflating its own layout, and an IconPageIndicator follows the current page. The last page's
 * skip button opens WHomeActivity and finishes the guide, so Back does not return to it.
 */
package com.evtatra.control.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evtatra.control.R;
import com.evtatra.control.adapter.GuideFragmentAdapter;
import com.evtatra.control.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.guide)
public class GuideActivity extends BaseActivity {
	
	@ViewInject(R.id.guide_indicator)
	private IconPageIndicator mIndicator;
	@ViewInject(R.id.guide_pager)
	private ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before initView, which uses mIndicator and mViewPager.
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		// One indicator drawable per fragment, in page order; all three use the same selector.
		int indicators[] = new int[] {R.drawable.guide_indicator_selector, R.drawable.guide_indicator_selector, R.drawable.guide_indicator_selector};
		List<Fragment> fragList = new ArrayList<Fragment>();
		fragList.add(new Guide1Fragment());
		fragList.add(new Guide2Fragment());
		fragList.add(new Guide3Fragment());
		GuideFragmentAdapter adapter = new GuideFragmentAdapter(getSupportFragmentManager(), indicators, fragList);
		mViewPager.setAdapter(adapter);
		// The indicator is bound after the pager already has its adapter and pages.
		mIndicator.setViewPager(mViewPager);
	}
	
	/**
	 * Static, so that the system can recreate the pages after a rotation or a restore.
	 */
	public static class Guide1Fragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.guide_1, container, false);
		}
	}
	
	public static class Guide2Fragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.guide_2, container, false);
		}
	}
	
	public static class Guide3Fragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.guide_3, container, false);
			// Injection binds the skip button's click to startExperience.
			ViewUtils.inject(this, view);
			return view;
		}
		
		@OnClick(R.id.guide_skip)
		public void startExperience(View v) {
			Intent it = new Intent(getActivity().getApplicationContext(), WHomeActivity.class);
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.in_right, R.anim.out_left);
			// Finishing removes the guide from the back stack, so Back from the home screen does
			// not show it again.
			getActivity().finish();
		}
	}
}
