/*
 * Holds the remote location and the local file name used to fetch the promotional license details
 * JSON.
 */
package com.me.edr.core.download;

public class EDRDownloadConstants {
    public static final String PROMO_LICENSE_JSON_URL =
        "https://patchdb.vendor.example/crs/EDROpInstallDetails.json";
    public static final String PROMO_LICENSE_JSON_FILENAME = "EDROpInstallDetails.json";
}
