/* Stand-in for the host server's CustomPayload: the module's data carried by a push notification to the mobile app. */
package com.me.devicemanagement.framework.server.pushnotification.message;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomPayload {

    public enum NotificationType {
        WARNING
    }

    private final NotificationType notificationType;
    private final int moduleId;
    private final String nType;
    private final Map summary;

    private CustomPayload(Builder builder) {
        this.notificationType = builder.notificationType;
        this.moduleId = builder.moduleId;
        this.nType = builder.nType;
        this.summary = builder.summary;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("notificationType", notificationType == null ? null : notificationType.name());
        json.put("moduleId", moduleId);
        json.put("nType", nType);
        json.put("summary", summary == null ? new JSONObject() : new JSONObject(summary));
        return json;
    }

    public static class Builder {
        private final NotificationType notificationType;
        private int moduleId;
        private String nType;
        private Map summary = new LinkedHashMap();

        public Builder(NotificationType notificationType) {
            this.notificationType = notificationType;
        }

        public Builder withModuleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder withNType(String nType) {
            this.nType = nType;
            return this;
        }

        public Builder withSummary(Map summary) {
            this.summary = summary;
            return this;
        }

        public CustomPayload build() {
            return new CustomPayload(this);
        }
    }
}
