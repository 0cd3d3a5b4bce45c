package com.ralvevia.dmngremote.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * <b>ArialItalicTextView</b> is a class used to render text with the arial italic font
 */
public class ArialItalicTextView extends CustomTypefaceTextView {

    /**
     * Falls through to the three-argument constructor with no attributes and default style 0.
     */
    public ArialItalicTextView(Context context) {
        this(context, null);
    }

    public ArialItalicTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArialItalicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Asset file name loaded by the base class; it must exist under assets or typeface creation
     * fails.
     */
    @Override
    protected String getTypefaceFileName() {
        return "ArialItalic.ttf";
    }
}
