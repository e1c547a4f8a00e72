/* Stand-in for the host server's CustomNotificationPayload: a push notification (title, message, module payload). */
package com.me.devicemanagement.framework.server.pushnotification.message;

import org.json.JSONObject;

public class CustomNotificationPayload {

    private final String title;
    private final String message;
    private final CustomPayload payload;

    private CustomNotificationPayload(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.payload = builder.payload;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("message", message);
        json.put("payload", payload == null ? new JSONObject() : payload.toJSONObject());
        return json;
    }

    public static class Builder {
        private String title;
        private String message;
        private CustomPayload payload;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withPayload(CustomPayload payload) {
            this.payload = payload;
            return this;
        }

        public CustomNotificationPayload build() {
            return new CustomNotificationPayload(this);
        }
    }
}
