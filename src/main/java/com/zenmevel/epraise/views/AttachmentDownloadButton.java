/*
 * An AppCompatButton with no added state or behaviour; its three constructors pass straight to the
 * superclass, so it can be inflated from XML or built in code.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class AttachmentDownloadButton extends AppCompatButton {

    public AttachmentDownloadButton(Context context) {
        super(context);
    }

    public AttachmentDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentDownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
