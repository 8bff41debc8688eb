/*
 * A plain stand-in for Firebase Cloud Messaging's RemoteMessage: a push's data map. Its public
 * constructor lets a test make the message a push would bring.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
