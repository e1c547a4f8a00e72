/* Stand-in for the host server's authentication API (ApiFactoryProvider.getAuthUtilAccessAPI()): the login of the
 * current request, held per thread. The REST sign-in filter sets it with setCurrentLogin and clears it at the end of
 * the request; outside a request (queues, schedules) there is no login and the getters return null. */
package com.me.devicemanagement.framework.server.authentication;

public class AuthUtilAccessAPI {

    private static final ThreadLocal<CurrentLogin> CURRENT_LOGIN = new ThreadLocal<>();

    public static void setCurrentLogin(Long userId, Long loginId, String loginName) {
        CURRENT_LOGIN.set(new CurrentLogin(userId, loginId, loginName));
    }

    public static void clearCurrentLogin() {
        CURRENT_LOGIN.remove();
    }

    public Long getUserID() {
        CurrentLogin login = CURRENT_LOGIN.get();
        return login == null ? null : login.userId;
    }

    public Long getLoginID() {
        CurrentLogin login = CURRENT_LOGIN.get();
        return login == null ? null : login.loginId;
    }

    public String getLoginName() {
        CurrentLogin login = CURRENT_LOGIN.get();
        return login == null ? null : login.loginName;
    }

    private static final class CurrentLogin {
        private final Long userId;
        private final Long loginId;
        private final String loginName;

        private CurrentLogin(Long userId, Long loginId, String loginName) {
            this.userId = userId;
            this.loginId = loginId;
            this.loginName = loginName;
        }
    }
}
