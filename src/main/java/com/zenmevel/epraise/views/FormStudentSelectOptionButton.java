/*
 * A FormOptionButton that also holds a Student; its constructors only delegate.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmevel.epraise.model.Student;

/**
 * Its adapterPosition field hides the one in FormOptionButton, so code holding this object through
 * a FormOptionButton reference reads and writes the other field.
 */
public class FormStudentSelectOptionButton extends FormOptionButton {

    // SEE FormOptionButton SUPER CLASS
    public int adapterPosition;
    public Student student;

    public FormStudentSelectOptionButton(Context context) {
        super(context);
    }

    public FormStudentSelectOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormStudentSelectOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
