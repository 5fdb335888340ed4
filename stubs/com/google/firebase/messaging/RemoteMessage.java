// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging), not served: a
// message holding the data map it is built with.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
