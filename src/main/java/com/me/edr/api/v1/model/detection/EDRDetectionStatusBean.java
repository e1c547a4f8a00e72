package com.me.edr.api.v1.model.detection;

public class EDRDetectionStatusBean {
    int new_detection;
    int false_positive_detection;
    int true_positive_detection;
    int total_detection;

    public int getNew_detection() {
        return new_detection;
    }

    public void setNew_detection(int new_detection) {
        this.new_detection = new_detection;
    }

    public int getFalse_positive_detection() {
        return false_positive_detection;
    }

    public void setFalse_positive_detection(int false_positive_detection) {
        this.false_positive_detection = false_positive_detection;
    }

    public int getTrue_positive_detection() {
        return true_positive_detection;
    }

    public void setTrue_positive_detection(int true_positive_detection) {
        this.true_positive_detection = true_positive_detection;
    }

    public int getTotal_detection() {
        return total_detection;
    }

    public void setTotal_detection(int total_detection) {
        this.total_detection = total_detection;
    }
}
