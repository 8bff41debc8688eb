/*
 * A TextView that carries an undisplayed dot-separated string in value.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithHiddenValue extends TextView {

    public String value = "";

    public TextViewWithHiddenValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Splits on literal dots, so "12.5.3" at index 1 gives "5", and an index past the end gives
     * the empty string.
     */
    public String dottedElementAt(int index) {
        String[] split = value.split("\\.");
        if (index < split.length) {
            return split[index];
        }
        return "";
    }

}
