package com.ralvevia.dmngremote.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * <b>ArialTextView</b> is a class used to render text with the arial font
 */
public class ArialTextView extends CustomTypefaceTextView {

    /**
     * Delegates to the full constructor so the base class always loads the typeface.
     */
    public ArialTextView(Context context) {
        this(context, null);
    }

    public ArialTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArialTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Asset file name the base class loads; it must be present in the app assets.
     */
    @Override
    protected String getTypefaceFileName() {
        return "Arial.ttf";
    }
}
