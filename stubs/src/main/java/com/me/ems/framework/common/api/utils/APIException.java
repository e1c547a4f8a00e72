/* Stand-in for the host server's APIException: a REST error with an HTTP status, an error code and a message.
 * What the thrower leaves out is taken from the codes registered in APIErrorUtil: the status (else 400 for a coded
 * error, 500 without a code), the message (the registered I18N key, looked up) and the reference URI. */
package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;

import java.text.MessageFormat;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class APIException extends Exception {

    private final Response.Status httpStatus;
    private final String errorCode;
    private final String errorMsg;
    private final String[] msgArgs;
    private final String referenceURI;

    /** Wraps a cause; an APIException cause keeps its status, code and message. */
    public APIException(Throwable cause) {
        this(cause, wrapped(cause).httpStatus, wrapped(cause).errorCode, wrapped(cause).errorMsg, wrapped(cause).referenceURI,
                wrapped(cause).msgArgs);
    }

    public APIException(Throwable cause, String errorCode, String errorMsg, String... msgArgs) {
        this(cause, null, errorCode, errorMsg, null, msgArgs);
    }

    public APIException(Response.Status httpStatus, String errorCode, String errorMsg, String... msgArgs) {
        this(null, httpStatus, errorCode, errorMsg, null, msgArgs);
    }

    public APIException(String errorCode, String errorMsg, String... msgArgs) {
        this(null, null, errorCode, errorMsg, null, msgArgs);
    }

    public APIException(String errorCode) {
        this(null, null, errorCode, null, null, new String[0]);
    }

    public APIException(String errorCode, boolean isReferenceURIAvailable, String referenceURI) {
        this(null, null, errorCode, null, isReferenceURIAvailable ? referenceURI : null, new String[0]);
    }

    private APIException(Throwable cause, Response.Status httpStatus, String errorCode, String errorMsg,
                         String referenceURI, String[] msgArgs) {
        super(errorMsg != null ? errorMsg : errorCode, cause);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.referenceURI = referenceURI;
        this.msgArgs = msgArgs == null ? new String[0] : msgArgs;
    }

    private static APIException wrapped(Throwable cause) {
        return cause instanceof APIException ? (APIException) cause : new APIException(null, null, null, null, null, null);
    }

    public Response.Status getHttpStatus() {
        if (httpStatus != null) {
            return httpStatus;
        }
        Integer registered = errorCode == null ? null : APIErrorUtil.httpStatusMap.get(errorCode);
        if (registered != null && Response.Status.fromStatusCode(registered) != null) {
            return Response.Status.fromStatusCode(registered);
        }
        return errorCode == null ? Response.Status.INTERNAL_SERVER_ERROR : Response.Status.BAD_REQUEST;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        if (errorMsg != null) {
            return msgArgs.length == 0 ? errorMsg : MessageFormat.format(errorMsg, (Object[]) msgArgs);
        }
        String i18nKey = errorCode == null ? null : APIErrorUtil.errorCodeMap.get(errorCode);
        if (i18nKey != null) {
            try {
                return I18N.getMsg(i18nKey, (Object[]) msgArgs);
            } catch (Exception ex) {
                return i18nKey;
            }
        }
        return getCause() != null ? getCause().getMessage() : errorCode;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("code", errorCode != null ? errorCode : getHttpStatus().name());
        json.put("message", getErrorMsg() != null ? getErrorMsg() : getHttpStatus().getReasonPhrase());
        if (getReferenceURI() != null) {
            json.put("reference", getReferenceURI());
        }
        return json;
    }

    public String getReferenceURI() {
        if (referenceURI != null) {
            return referenceURI;
        }
        return errorCode == null ? null : APIErrorUtil.referenceURIMap.get(errorCode);
    }
}
