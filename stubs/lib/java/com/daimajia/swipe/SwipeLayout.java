/**
 * Stand-in for SwipeLayout (com.daimajia.swipe): the first child is the bottom view, laid at the
 * right edge; the second is the surface on top of it, which a horizontal drag (or open()) slides
 * left to show the bottom view. A tap on a closed row clicks the row of the list holding it; a tap
 * on an open one closes it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    /** The bottom view stays put while the surface moves. */
    public enum ShowMode {
        /**
         * The library's ShowMode also has PullOut, and this one does not.
         */
        LayDown
    }

    /** The bottom view is revealed at the right edge. */
    public enum DragEdge {
        /**
         * The library's DragEdge also has Left, Top and Bottom.
         */
        Right
    }

    /** Told when the layout opens or closes. */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final int mTouchSlop;
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private int mDownLeft;
    private SwipeListener mListener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** LayDown is the only mode. */
    public void setShowMode(ShowMode mode) {
    }

    /** Right is the only edge. */
    public void setDragEdge(DragEdge edge) {
    }

    public void setSwipeListener(SwipeListener listener) {
        mListener = listener;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        mDragging = false;
        moveSurface(open ? -getChildAt(0).getWidth() : 0);
        if (open != mOpen) {
            mOpen = open;
            if (mListener != null) {
                if (open) {
                    mListener.onOpen(this);
                } else {
                    mListener.onClose(this);
                }
            }
        }
    }

    private void moveSurface(int left) {
        View surface = getChildAt(1);
        surface.offsetLeftAndRight(left - surface.getLeft());
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View bottom = getChildAt(0);
        View surface = getChildAt(1);
        int w = r - l;
        bottom.layout(w - bottom.getMeasuredWidth(), 0, w, bottom.getMeasuredHeight());
        int left = mDragging ? surface.getLeft() : mOpen ? -bottom.getMeasuredWidth() : 0;
        surface.layout(left, 0, left + surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownLeft = getChildAt(1).getLeft();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDrag(ev);
        }
        return mDragging;
    }

    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (mDragging) {
                    int left = mDownLeft + (int) (ev.getX() - mDownX);
                    moveSurface(Math.max(-getChildAt(0).getWidth(), Math.min(0, left)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setOpen(getChildAt(1).getLeft() < -getChildAt(0).getWidth() / 2);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (mOpen) {
                        close();
                    } else {
                        clickRow();
                    }
                }
                break;
        }
        return true;
    }

    /** Clicks the list row this layout sits in, as a tap on a plain row would. */
    private void clickRow() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
