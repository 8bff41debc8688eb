/*
 * Callback for a key event, passing its key code and the event.
 */
package com.zenmevel.epraise.model;

import android.view.KeyEvent;

public interface KeyImeChangeInterface 
{
	public void onKeyIme(int keyCode, KeyEvent e);
}
