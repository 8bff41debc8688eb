/*
 * Callback that reports a login attempt's success flag and a message.
 */
package com.zenmevel.epraise.model;

public interface LoginResponseInterface 
{
	void didReceiveLoginResponse(boolean success, String message);
}
