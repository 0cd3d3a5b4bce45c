/*
 * Renders text in the typeface loaded from the Prototype.ttf asset and inherits all other
 * behaviour from CustomTypefaceTextView.
 */
package com.ralvevia.dmngremote.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * <b>PrototypeTextView</b> is a class used to render text with the prototype font
 */
public class PrototypeTextView extends CustomTypefaceTextView {

    public PrototypeTextView(Context context) {
        this(context, null);
    }

    public PrototypeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrototypeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getTypefaceFileName() {
        // The base constructor passes this name to Typeface.createFromAsset, so the file must
        // exist in the app's assets.
        return "Prototype.ttf";
    }
}
