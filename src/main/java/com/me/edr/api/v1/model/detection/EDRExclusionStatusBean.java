package com.me.edr.api.v1.model.detection;

public class EDRExclusionStatusBean {
    int exclusionSignerCount;
    int exclusionSHACount;
    int exclusionEXEPathCount;
    int exclusionGlobCount;
    int exclusionTotalCount;

    public int getExclusionSignerCount() {
        return exclusionSignerCount;
    }

    public void setExclusionSignerCount(int exclusionSignerCount) {
        this.exclusionSignerCount = exclusionSignerCount;
    }

    public int getExclusionSHACount() {
        return exclusionSHACount;
    }

    public void setExclusionSHACount(int exclusionSHACount) {
        this.exclusionSHACount = exclusionSHACount;
    }

    public int getExclusionEXEPathCount() {
        return exclusionEXEPathCount;
    }

    public void setExclusionEXEPathCount(int exclusionEXEPathCount) {
        this.exclusionEXEPathCount = exclusionEXEPathCount;
    }

    public int getExclusionGlobCount() {
        return exclusionGlobCount;
    }

    public void setExclusionGlobCount(int exclusionGlobCount) {
        this.exclusionGlobCount = exclusionGlobCount;
    }

    public int getExclusionTotalCount() {
        return exclusionTotalCount;
    }

    public void setExclusionTotalCount(int exclusionTotalCount) {
        this.exclusionTotalCount = exclusionTotalCount;
    }
}
