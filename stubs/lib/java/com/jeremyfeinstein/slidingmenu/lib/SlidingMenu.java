/**
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): takes over the activity's content
 * and keeps the menu behind it at the left. showMenu shifts the content right by the menu's width,
 * with the shadow at its edge; showContent puts it back. A tap on the shifted content closes the
 * menu; with TOUCHMODE_FULLSCREEN a swipe to the right opens it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private final int mTouchSlop;
    private View mMenu;
    private View mContent;
    private Drawable mShadow;
    private int mShadowWidth;
    private int mBehindOffset;
    private int mBehindWidth = -1;
    private int mTouchMode;
    private boolean mShowing;
    private boolean mCloseOnUp;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The menu is always at the left. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        mTouchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
    }

    /** The menu is as wide as the screen less this offset, unless setBehindWidth was called. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        mBehindWidth = -1;
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
    }

    /** The menu does not fade. */
    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored: the content view is always moved, as the library does for
        // SLIDING_CONTENT. Its SLIDING_WINDOW would move the window's decor view instead.
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        mContent = parent.getChildAt(0);
        parent.removeView(mContent);
        addView(mContent);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        mMenu.setVisibility(mShowing ? VISIBLE : INVISIBLE);
        addView(mMenu, 0);
    }

    public void showMenu() {
        // The menu shows at once, while the library's SlidingMenu scrolls the content there with
        // an animation.
        setShowing(true);
    }

    public void showContent() {
        setShowing(false);
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    private void setShowing(boolean showing) {
        mShowing = showing;
        if (mMenu != null) {
            mMenu.setVisibility(showing ? VISIBLE : INVISIBLE);
        }
        requestLayout();
        invalidate();
    }

    private int behindWidth(int width) {
        return mBehindWidth >= 0 ? mBehindWidth : width - mBehindOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (mMenu != null) {
            mMenu.layout(0, 0, behindWidth(w), h);
        }
        if (mContent != null) {
            int x = mShowing ? behindWidth(w) : 0;
            mContent.layout(x, 0, x + w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowing && mShadow != null && mContent != null) {
            int x = mContent.getLeft();
            mShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
            mShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mCloseOnUp = mShowing && mContent != null && ev.getX() >= mContent.getLeft();
            return mCloseOnUp;
        }
        return openByDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCloseOnUp && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            mCloseOnUp = false;
            showContent();
        } else {
            openByDrag(ev);
        }
        return true;
    }

    /** Opens the menu on a rightward swipe over the content, in full-screen touch mode. */
    private boolean openByDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mShowing && mTouchMode == TOUCHMODE_FULLSCREEN
                && dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY)) {
            showMenu();
            return true;
        }
        return false;
    }
}
