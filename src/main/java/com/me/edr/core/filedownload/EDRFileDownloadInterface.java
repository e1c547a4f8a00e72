/*
 * Contract for a source of the EDR file download URL; implementations may throw any exception.
 */
package com.me.edr.core.filedownload;

public interface EDRFileDownloadInterface
{
    public String getEDRFileDownloadURL() throws Exception;
}
