/*
 * Supplies the map keys used by getArwLicenseDetails, returned by toString so each constant prints
 * as its key.
 */
package com.me.edr.core.license.arw;

public enum EDRLicensePage {
    TITLE("title"), ADD_ON_DETAILS_URL("addonDetailsUrl"),IS_ENABLED("isEnabled"), PURCHASED("purchased"), MANAGED("managed"), DEVICES(
            "devices");

    private final String text;

    EDRLicensePage(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
