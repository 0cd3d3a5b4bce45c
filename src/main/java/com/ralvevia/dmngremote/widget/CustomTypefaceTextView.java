package com.ralvevia.dmngremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * <b>CustomTypefaceTextView</b> is a base class used to set a custom typeface to TextView From a typeface file
 */
public abstract class CustomTypefaceTextView extends TextView {

    private Typeface mTypeface;

    public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Called from the superclass constructor, so subclasses must return a constant without
        // relying on their own fields.
        mTypeface = Typeface.createFromAsset(context.getAssets(), getTypefaceFileName());

        // The XML textStyle, defaulting to NORMAL, is applied on top of the custom face so bold or
        // italic still work.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.textStyle});
        setTypeface(mTypeface, a.getInt(0, Typeface.NORMAL));
        a.recycle();
    }

    protected abstract String getTypefaceFileName();
}
