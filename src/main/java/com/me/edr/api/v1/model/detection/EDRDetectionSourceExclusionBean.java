package com.me.edr.api.v1.model.detection;

public class EDRDetectionSourceExclusionBean {
    int excludeForAllCount;
    int excludeForRansomwareCount;
    int excludeForBehaviorCount;
    int excludeForMcCount;

    public int getExcludeForAllCount() {
        return excludeForAllCount;
    }

    public void setExcludeForAllCount(int excludeForAllCount) {
        this.excludeForAllCount = excludeForAllCount;
    }

    public int getExcludeForRansomwareCount() {
        return excludeForRansomwareCount;
    }

    public void setExcludeForRansomwareCount(int excludeForRansomwareCount) {
        this.excludeForRansomwareCount = excludeForRansomwareCount;
    }

    public int getExcludeForBehaviorCount() {
        return excludeForBehaviorCount;
    }

    public void setExcludeForBehaviorCount(int excludeForBehaviorCount) {
        this.excludeForBehaviorCount = excludeForBehaviorCount;
    }

    public int getExcludeForMcCount() {
        return excludeForMcCount;
    }

    public void setExcludeForMcCount(int excludeForMcCount) {
        this.excludeForMcCount = excludeForMcCount;
    }
}
