/*
 * Tracks one horizontal drag. A touch must move past the slop, and more sideways than up or down,
 * before the layout takes it. The top child then follows the finger, clamped between closed and
 * fully open, and on release it settles with a 150 ms animation. The listener hears only real
 * changes of the open state.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the swipe row library's layout. The last child is the row on top; the child under
 * it (for example a delete button with gravity end) is uncovered by dragging the top child
 * sideways. On release the row settles open when dragged past half of the hidden view's width,
 * otherwise closed.
 */
public class SwipeLayout extends FrameLayout {
    private static final long SETTLE_DURATION = 150;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;
    private boolean open;
    private SwipeListener swipeListener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Uncovers the hidden view at once.
     */
    public void open() {
        // Unlike the library, whose open() and close() animate by default, this stub moves the row
        // at once.
        View surface = getSurfaceView();
        if (surface != null) {
            surface.animate().cancel();
            surface.setTranslationX(getOpenTranslation());
        }
        setOpenState(true);
    }

    /**
     * Covers the hidden view at once.
     */
    public void close() {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.animate().cancel();
            surface.setTranslationX(0);
        }
        setOpenState(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The hidden view's width is known only now, so an open row is placed again.
        View surface = getSurfaceView();
        if (open && surface != null && !dragging) {
            surface.setTranslationX(getOpenTranslation());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    float openTranslation = getOpenTranslation();
                    float translation = startTranslation + ev.getX() - downX;
                    float min = Math.min(0, openTranslation);
                    float max = Math.max(0, openTranslation);
                    getSurfaceView().setTranslationX(Math.max(min, Math.min(max, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle(Math.abs(getSurfaceView().getTranslationX()) > Math.abs(getOpenTranslation()) / 2);
                }
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startTranslation = getSurfaceView().getTranslationX();
        dragging = false;
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            getSurfaceView().animate().cancel();
            // The finger now moves the row, so the list must not scroll.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void settle(boolean open) {
        getSurfaceView().animate().translationX(open ? getOpenTranslation() : 0).setDuration(SETTLE_DURATION);
        setOpenState(open);
    }

    private void setOpenState(boolean open) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        if (swipeListener != null) {
            if (open) {
                swipeListener.onOpen(this);
            } else {
                swipeListener.onClose(this);
            }
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * The top row moves left to uncover a hidden view on the right half, and right for one on the
     * left half.
     */
    private float getOpenTranslation() {
        if (getChildCount() < 2) {
            return 0;
        }
        View hidden = getChildAt(getChildCount() - 2);
        boolean onLeft = hidden.getLeft() + hidden.getWidth() / 2 < getWidth() / 2;
        return onLeft ? hidden.getWidth() : -hidden.getWidth();
    }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }
}
