/* Stand-in for the host server's AlertMailGeneratorUtil: instead of sending through a mail server, the alert mail is
 * written as a message file (headers, then one "$placeholder$: value" line per property the module filled) into
 * ${server.home}/outbox/. Nothing is written unless a mail server is configured (setting edr.mail.configured). */
package com.me.devicemanagement.framework.server.alerts;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertMailGeneratorUtil {

    private static final String RECIPIENT = "$user_emailid$";

    private final Logger logger;

    public AlertMailGeneratorUtil(Logger logger) {
        this.logger = logger;
    }

    /** Writes the alert mail to the outbox; true when it was written. */
    public boolean sendMail(Long alertType, String module, Long customerId, Properties mailProperties) {
        if (!Boolean.TRUE.equals(ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured())) {
            logger.log(Level.WARNING, "Mail server not configured; alert mail {0} of {1} not sent", new Object[]{alertType, module});
            return false;
        }
        String recipient = mailProperties.getProperty(RECIPIENT);
        if (recipient == null || recipient.isBlank()) {
            logger.log(Level.WARNING, "Alert mail {0} of {1} has no recipient", new Object[]{alertType, module});
            return false;
        }
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(recipient.trim()).append("\r\n");
        mail.append("Subject: ").append(module).append(" alert ").append(alertType).append("\r\n");
        mail.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append("\r\n");
        mail.append("X-Alert-Type: ").append(alertType).append("\r\n");
        mail.append("X-Module: ").append(module).append("\r\n");
        mail.append("X-Customer-Id: ").append(customerId).append("\r\n");
        mail.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        for (String name : new TreeSet<>(mailProperties.stringPropertyNames())) {
            mail.append(name).append(": ").append(mailProperties.getProperty(name)).append("\r\n");
        }
        try {
            Path outbox = Files.createDirectories(Paths.get(SyMUtil.getInstallationDir(), "outbox"));
            Path file = Files.createTempFile(outbox, "mail-" + SyMUtil.getCurrentTime() + "-", ".eml");
            Files.write(file, mail.toString().getBytes(StandardCharsets.UTF_8));
            logger.log(Level.INFO, "Alert mail {0} of {1} to {2} written to {3}", new Object[]{alertType, module, recipient, file});
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not write alert mail " + alertType + " of " + module, ex);
            return false;
        }
    }
}
