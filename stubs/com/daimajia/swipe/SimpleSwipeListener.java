/*
 * Stand-in for com.daimajia.swipe, which no registry here serves: what a SwipeLayout tells its
 * listeners. Override what you need.
 */
package com.daimajia.swipe;

public class SimpleSwipeListener {
    /** The row has slid fully open. */
    public void onOpen(SwipeLayout layout) {
    }
}
