package com.me.edr.api.v1.model.detection;

public class EDRDetectionPolicyBean {
    int arwDetectionStatus;
    int arwPreventionStatus;
    int mlDetectionStatus;
    int mlPreventionStatus;
    int behaviorDetectionStatus;
    EDRDetectionSourceExclusionBean exclusionBean;
    String ngavDisableRemarks;
    String remarks;

    public int getArwDetectionStatus() {
        return arwDetectionStatus;
    }

    public void setArwDetectionStatus(int arwDetectionStatus) {
        this.arwDetectionStatus = arwDetectionStatus;
    }

    public int getArwPreventionStatus() {
        return arwPreventionStatus;
    }

    public void setArwPreventionStatus(int arwPreventionStatus) {
        this.arwPreventionStatus = arwPreventionStatus;
    }

    public int getMlDetectionStatus() {
        return mlDetectionStatus;
    }

    public void setMlDetectionStatus(int mlDetectionStatus) {
        this.mlDetectionStatus = mlDetectionStatus;
    }

    public int getMlPreventionStatus() {
        return mlPreventionStatus;
    }

    public void setMlPreventionStatus(int mlPreventionStatus) {
        this.mlPreventionStatus = mlPreventionStatus;
    }

    public int getBehaviorDetectionStatus() {
        return behaviorDetectionStatus;
    }

    public void setBehaviorDetectionStatus(int behaviorDetectionStatus) {
        this.behaviorDetectionStatus = behaviorDetectionStatus;
    }

    public EDRDetectionSourceExclusionBean getExclusionBean() {
        return exclusionBean;
    }

    public void setExclusionBean(EDRDetectionSourceExclusionBean exclusionBean) {
        this.exclusionBean = exclusionBean;
    }

    public String getNgavDisableRemarks() {
        return ngavDisableRemarks;
    }

    public void setNgavDisableRemarks(String ngavDisableRemarks) {
        this.ngavDisableRemarks = ngavDisableRemarks;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
