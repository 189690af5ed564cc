package com.evtatra.control.viewpagerindicator;

/**
 * A pager adapter that gives IconPageIndicator one icon per page.
 */
public interface IconPagerAdapter {
    /** The drawable shown for the page at index. */
    int getIconResId(int index);

    /**
     * Number of pages and so of icons; indices 0 to getCount() - 1 are asked for.
     */
    int getCount();
}
