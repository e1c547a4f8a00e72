/* Stand-in for the host server's SyMException: a checked exception, made with the host's error code and a message. */
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    public SyMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}
