/* Stand-in for the host server's PushNotificationUtil: instead of a push service, each notification is written as a
 * JSON file (recipients' user ids and the notification) into ${server.home}/outbox/, where it can be read. */
package com.me.devicemanagement.framework.server.pushnotification;

import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationUtil {

    private static final PushNotificationUtil INSTANCE = new PushNotificationUtil();

    public static PushNotificationUtil getInstance() {
        return INSTANCE;
    }

    /** Writes the notification for the users to the outbox; returns the file written, or null when there is no user. */
    public Path sendPushNotificationWithCustomPayload(List<Long> userIds, CustomNotificationPayload notification)
            throws IOException {
        if (userIds == null || userIds.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("users", new JSONArray(userIds));
        json.put("sentTime", SyMUtil.getCurrentTime());
        json.put("notification", notification.toJSONObject());
        Path outbox = Files.createDirectories(Paths.get(SyMUtil.getInstallationDir(), "outbox"));
        Path file = Files.createTempFile(outbox, "push-" + SyMUtil.getCurrentTime() + "-", ".json");
        Files.write(file, json.toString(2).getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
