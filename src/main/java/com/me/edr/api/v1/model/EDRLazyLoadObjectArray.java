package com.me.edr.api.v1.model;

public class EDRLazyLoadObjectArray {
    String label;
    int value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
