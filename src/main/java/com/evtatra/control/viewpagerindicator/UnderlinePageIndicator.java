package com.evtatra.control.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.evtatra.control.R;

/**
 * An underline under the current page of a pager, one page count-th of the view wide, following
 * the pager as it scrolls. It becomes the pager's page listener and passes every page event on to
 * the listener given to setOnPageChangeListener.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mPosition;
    private float mOffset;
    private int mScrollState;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicator);
        // Falls back to 0xFF33B5E5 when the layout gives no selectedColor.
        mPaint.setColor(a.getColor(R.styleable.UnderlinePageIndicator_selectedColor, 0xFF33B5E5));
        a.recycle();
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Takes the pager's only listener slot; other listeners belong on setOnPageChangeListener
        // here, which gets every event passed on.
        pager.setOnPageChangeListener(this);
        mPosition = pager.getCurrentItem();
        invalidate();
    }

    /** The underline never fades, whatever is set. */
    public void setFades(boolean fades) {
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before setViewPager or with no pages, which also keeps the width
        // division from dividing by zero.
        if (mPager == null || mPager.getAdapter() == null || mPager.getAdapter().getCount() == 0) {
            return;
        }
        // E.g. 300px wide with 3 pages: each line is 100px; at position 1 with offset 0.5 it spans
        // 150 to 250.
        float width = (float) getWidth() / mPager.getAdapter().getCount();
        float left = (mPosition + mOffset) * width;
        canvas.drawRect(left, 0, left + width, getHeight(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page left of the scroll and offset 0 to 1 toward the next, so the line
        // slides between pages.
        mPosition = position;
        mOffset = positionOffset;
        invalidate();
        // Passed on after this view's own update, in the order the pager gave.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager scrolls, onPageScrolled moves the underline.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mPosition = position;
            // Offset reset so the line lands wholly on the page, as when the page changes without
            // a scroll.
            mOffset = 0;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept for onPageSelected, which moves the line only when no scroll is under way.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
