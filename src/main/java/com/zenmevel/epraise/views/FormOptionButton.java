/*
 * An AppCompatButton that carries a FormQuestion, its adapterPosition and a ButtonFormat, all
 * public and left for other code to set and read.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zenmevel.epraise.model.FormQuestion;

public class FormOptionButton extends AppCompatButton {

    public enum ButtonFormat {
        yes, no, standard
    }

    /**
     * Stays standard until other code sets yes or no; the button itself never reads it.
     */
    public ButtonFormat buttonFormat = ButtonFormat.standard;
    public int adapterPosition;
    public FormQuestion question;

    public FormOptionButton(Context context) {
        super(context);
    }

    public FormOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
