/*
 * Button whose typeface comes from CustomApp.getTypeface, chosen by the customFontStyle attribute
 * of the CustomTextView styleable with 0 as the default. The TypedArray is recycled in finally, so
 * it is released even if reading throws.
 */
package com.dorrevex.secureaplus.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CustomButton extends AppCompatButton {
    private int fontStyle;

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, com.dorrevex.secureaplus.R.styleable.CustomTextView, 0, 0);
        try {
            fontStyle = typedArray.getInteger(com.dorrevex.secureaplus.R.styleable.CustomTextView_customFontStyle, 0);
        } finally {
            typedArray.recycle();
        }
        // Skipped in the layout editor's edit mode.
        if (!isInEditMode()) {
            setTypeface(CustomApp.getInstance().getTypeface(fontStyle));
        }
    }
}
