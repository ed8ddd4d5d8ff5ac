/*
 * Draws the letter index and turns touches into letter picks. The height is split evenly among
 * LETTERS: onDraw centers each letter in its slot, and onTouchEvent maps the touch's y to a slot,
 * clamps it to the ends and calls the listener only when the slot changes. Lifting or canceling
 * the touch resets the remembered slot, so the next touch reports again even on the same letter.
 */
package com.solnevel.ios13.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.solnevel.ios13.util.AppUtils;

/**
 * The vertical A-Z, then "#", index beside the contact lists. Each letter gets an equal share of
 * the height; touching or dragging over one reports it to the listener, once per letter change.
 */
public class SideBar extends View {
    /**
     * Its length, 27, sets the number of equal slots, both when drawing and when touched.
     */
    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    /**
     * Index of the letter last reported during the current touch, -1 between touches.
     */
    private int touchedIndex = -1;

    public SideBar(Context context) {
        super(context);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint.setColor(Color.parseColor("#007AFF"));
        paint.setTypeface(AppUtils.getTypeface(context));
        paint.setTextAlign(Paint.Align.CENTER);
        // 11sp is converted to pixels with the display metrics, so the size follows the user's
        // font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 540px tall view gives 20px per letter.
        float letterHeight = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        // Centers each letter vertically in its share of the height.
        float baseline = letterHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], x, letterHeight * i + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // For example, y=45 in a 540px view gives 45/540*27 = 2.25, which truncates to 2,
                // so "C".
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                // Drags above the top or below the bottom clamp to "A" or "#"; without the clamp,
                // a y equal to the height would give index 27.
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null)
                        listener.onTouchingLetterChanged(LETTERS[index]);
                }
                // Consuming ACTION_DOWN keeps the later MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
