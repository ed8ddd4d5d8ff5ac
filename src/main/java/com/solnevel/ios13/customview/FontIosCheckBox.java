/*
 * Each constructor runs the super constructor, so XML attributes are applied first, and then
 * replaces the face with the shared typeface while carrying over the resulting style.
 */
package com.solnevel.ios13.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.solnevel.ios13.util.AppUtils;

/**
 * A CheckBox in the app's typeface (AppUtils.getTypeface), keeping the text style set in XML.
 */
public class FontIosCheckBox extends AppCompatCheckBox {

    public FontIosCheckBox(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontIosCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontIosCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        Typeface current = getTypeface();
        // With no typeface yet, the style falls back to NORMAL; an italic style set in XML stays
        // Typeface.ITALIC on the new face.
        setTypeface(AppUtils.getTypeface(context), current == null ? Typeface.NORMAL : current.getStyle());
    }
}
