/* Stand-in for the host server's mail-settings API (ApiFactoryProvider.getMailSettingAPI()): whether an outgoing mail
 * server is configured, from the setting edr.mail.configured (default false). */
package com.me.devicemanagement.framework.server.mailmanager;

public class MailSettingAPI {

    public Boolean isMailServerConfigured() {
        return Boolean.parseBoolean(System.getProperty("edr.mail.configured", "false"));
    }
}
