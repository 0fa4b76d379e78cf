/*
 * Text input field that reads customFontStyle from the CustomTextView styleable, defaulting to 0,
 * and sets the matching typeface from CustomApp.getTypeface. The finally block recycles the
 * TypedArray whether or not the read succeeds.
 */
package com.dorrevex.secureaplus.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

public class CustomEditText extends TextInputEditText {
    private int fontStyle;

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, com.dorrevex.secureaplus.R.styleable.CustomTextView, 0, 0);
        try {
            fontStyle = typedArray.getInteger(com.dorrevex.secureaplus.R.styleable.CustomTextView_customFontStyle, 0);
        } finally {
            typedArray.recycle();
        }
        // No typeface is set in edit mode.
        if (!isInEditMode()) setTypeface(CustomApp.getInstance().getTypeface(fontStyle));
    }
}
