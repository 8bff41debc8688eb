/*
 * An activity whose API response callback ignores every response it gets.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.LoggedInActivity;

public class Constraints extends LoggedInActivity {

    @Override
    public void didReceiveAPIResponse(String endpoint, APIResponse response) {

    }

}
