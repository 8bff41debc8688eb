package com.zenmevel.epraise.model;

/**
 * Receives the answer of an APIController request on the main thread. method is the name the
 * request was sent with.
 */
public interface APIResponseInterface {
    void didReceiveAPIResponse(String method, APIResponse response);
}
