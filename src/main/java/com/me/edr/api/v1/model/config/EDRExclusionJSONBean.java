package com.me.edr.api.v1.model.config;

public class EDRExclusionJSONBean {
    String exclusionType;
    String exclusionValue;
    String exclusionInternalName;
    Object[] allowedPath;

    public String getExclusionType() {
        return exclusionType;
    }

    public void setExclusionType(String exclusionType) {
        this.exclusionType = exclusionType;
    }

    public String getExclusionValue() {
        return exclusionValue;
    }

    public void setExclusionValue(String exclusionValue) {
        this.exclusionValue = exclusionValue;
    }

    public String getExclusionInternalName() {
        return exclusionInternalName;
    }

    public void setExclusionInternalName(String exclusionInternalName) {
        this.exclusionInternalName = exclusionInternalName;
    }

    public Object[] getAllowedPath() {
        return allowedPath;
    }

    public void setAllowedPath(Object[] allowedPath) {
        this.allowedPath = allowedPath;
    }
}
