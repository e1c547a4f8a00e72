/* Stand-in for the host server's DownloadStatus: the outcome of a download, 0 for success. */
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CHECKSUM_MISMATCH = 2;

    private final int status;
    private final String errorMessage;

    public DownloadStatus(int status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
