/* Stand-in for the host server's ApiFactoryProvider: hands out the host's service objects (file access on java.nio,
 * an in-memory cache, crypto with javax.crypto, the current login, mail settings and server utilities). */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.mailmanager.MailSettingAPI;
import com.me.devicemanagement.framework.server.security.CryptoAPI;
import com.me.devicemanagement.framework.server.util.UtilAccessAPI;

public class ApiFactoryProvider {

    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();
    private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();
    private static final CryptoAPI CRYPTO_API = new CryptoAPI();
    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
    private static final MailSettingAPI MAIL_SETTING_API = new MailSettingAPI();
    private static final UtilAccessAPI UTIL_ACCESS_API = new UtilAccessAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS_API;
    }

    public static CryptoAPI getCryptoAPI() {
        return CRYPTO_API;
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS_API;
    }

    public static MailSettingAPI getMailSettingAPI() {
        return MAIL_SETTING_API;
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL_ACCESS_API;
    }
}
