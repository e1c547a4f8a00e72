/*
 * Holds one allowed path for an exclusion: the path text and a flag telling whether it is a custom
 * token; the boolean getter is isIscustomToken, which gives the property name iscustomToken.
 */
package com.me.edr.api.v1.model.config;

public class EDRExclusionAllowedPathBean {
    String value;
    boolean iscustomToken;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isIscustomToken() {
        return iscustomToken;
    }

    public void setIscustomToken(boolean iscustomToken) {
        this.iscustomToken = iscustomToken;
    }
}
