/*
 * Status codes for a file download and the properties key naming its URL.
 */
package com.me.edr.core.filedownload;

public class EDRFileDownloadConstants
{
    public static final int DOWNLOAD_SUCCESS=1;
    public static final int DOWNLOAD_FAILURE=0;

    public static final String EDR_FILEDOWNLOAD_URL="edrfiledownladurl";
}
