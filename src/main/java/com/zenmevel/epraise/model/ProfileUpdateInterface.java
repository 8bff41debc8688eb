/*
 * Single-method callback interface; implementers receive didReceiveProfileDataUpdate with no
 * arguments.
 */
package com.zenmevel.epraise.model;

public interface ProfileUpdateInterface {
    void didReceiveProfileDataUpdate();
}
