package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.swipe.SwipeLayout;

/**
 * Stand-in for the swipe-reveal row library's layout: the same row as the SwipeLayout stand-in
 * (first the view behind, last the main row, dragged sideways to uncover it).
 */
public class SwipeRevealLayout extends SwipeLayout {

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
