/**
 * Stand-in for SwipeLayout (com.daimajia.swipe): holds the open-row mode of a swipe adapter.
 */
package com.daimajia.swipe.implments;

public class SwipeItemMangerImpl {
    /** Single: opening a row closes the others; Multiple: rows open independently. */
    public enum Mode {
        Single, Multiple
    }
}
