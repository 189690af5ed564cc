/*
 * Shows one icon per pager page in a horizontally scrollable row and marks the current page's icon
 * as selected. Each call to setViewPager rebuilds the row.
 */
package com.evtatra.control.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icons, one per page of a pager whose adapter is an IconPagerAdapter; the current page's
 * icon is selected.
 */
public class IconPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout mIcons;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mIcons = new LinearLayout(context);
        // The row is the scroll view's single child and wraps its width, so it can extend past the
        // view's edge and scroll.
        addView(mIcons, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // Replaces any listener set on the pager before.
        pager.setOnPageChangeListener(this);
        // The pager's adapter must implement IconPagerAdapter, otherwise this cast throws.
        IconPagerAdapter adapter = (IconPagerAdapter) pager.getAdapter();
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        // Cleared first, so calling setViewPager again does not add a second set of icons.
        mIcons.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            icon.setPadding(pad, 0, pad, 0);
            mIcons.addView(icon);
        }
        // Marks the starting page, since no page-selected event comes for it.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mIcons.getChildCount(); i++) {
            // The selected state lets the icon's drawable show its selected look, and it is
            // cleared on all the other icons.
            mIcons.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
