/*
 * An AppCompatButton that carries three public fields, adapterPosition, form and titleLabel, for
 * other code to set and read; the button never touches them itself, and its constructors only
 * delegate.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FormOpenButton extends AppCompatButton {

    public int adapterPosition;
    public int form;
    public String titleLabel;

    public FormOpenButton(Context context) {
        super(context);
    }

    public FormOpenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormOpenButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
