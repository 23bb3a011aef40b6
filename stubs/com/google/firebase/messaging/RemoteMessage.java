// Stands in for Firebase Cloud Messaging's RemoteMessage (not served): a push message's data.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The destination is ignored in this stub; the library's builder keeps it as the message's
         * recipient.
         */
        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
