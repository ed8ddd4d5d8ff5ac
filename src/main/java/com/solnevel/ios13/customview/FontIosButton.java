/*
 * Every constructor lets the button inflate its XML attributes first and then swaps in the shared
 * typeface, keeping whatever bold or italic style those attributes produced.
 */
package com.solnevel.ios13.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.solnevel.ios13.util.AppUtils;

/**
 * A Button in the app's typeface (AppUtils.getTypeface), keeping the text style set in XML.
 */
public class FontIosButton extends AppCompatButton {

    public FontIosButton(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontIosButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontIosButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        Typeface current = getTypeface();
        // A null current typeface means no style was set, so NORMAL is used; a bold XML style, for
        // example, keeps Typeface.BOLD on the new face.
        setTypeface(AppUtils.getTypeface(context), current == null ? Typeface.NORMAL : current.getStyle());
    }
}
