/*
 * An AppCompatEditText that reports key events reaching it before the input method to one optional
 * listener, set through setKeyImeChangeListener.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenmevel.epraise.model.KeyImeChangeInterface;

public class EditTextWithListener extends AppCompatEditText {
    public KeyImeChangeInterface keyImeChangeListener;

    /**
     * Only the XML-inflation constructor exists, so the view cannot be built from a Context alone.
     */
    public EditTextWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChangeInterface listener) {
        keyImeChangeListener = listener;
    }

    // Forwards key events to the listener before the IME handles them
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKeyIme(keyCode, event);
        }
        // Returning false leaves the event unconsumed, so normal handling continues whatever the
        // listener does.
        return false;
    }

}
