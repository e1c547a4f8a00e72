/* Stand-in for the host server's APIErrorUtil: the error-code tables of the REST API (code -> I18N key, HTTP status,
 * reference URI). They are static, so the codes a module registers (EDRApiErrorUtil) are seen by every APIException. */
package com.me.ems.framework.common.api.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIErrorUtil {

    protected static Map<String, String> errorCodeMap = new ConcurrentHashMap<>();
    protected static Map<String, Integer> httpStatusMap = new ConcurrentHashMap<>();
    protected static Map<String, String> referenceURIMap = new ConcurrentHashMap<>();
}
