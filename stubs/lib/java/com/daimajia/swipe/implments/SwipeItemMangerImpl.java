package com.daimajia.swipe.implments;

/**
 * Stand-in for SwipeLayout (com.daimajia.swipe): holds the open-row mode of a swipe adapter.
 */
public class SwipeItemMangerImpl {
    /** Single: opening a row closes the others; Multiple: rows open independently. */
    public enum Mode {
        Single, Multiple
    }
}
