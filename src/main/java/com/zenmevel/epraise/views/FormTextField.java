/*
 * An AppCompatEditText holding a public question and adapterPosition for other code; it can only
 * be built in code.
 */
package com.zenmevel.epraise.views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenmevel.epraise.model.FormQuestion;

public class FormTextField extends AppCompatEditText {

    public int adapterPosition;
    public FormQuestion question;

    public FormTextField(Context context) {
        super(context);
    }

}
