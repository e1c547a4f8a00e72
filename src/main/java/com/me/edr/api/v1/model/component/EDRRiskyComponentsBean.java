/*
 * Pairs a component id with its detection count, one object per risky component; both values
 * default to 0 until set.
 */
package com.me.edr.api.v1.model.component;

public class EDRRiskyComponentsBean {
    long componentID;
    int detectionsCount;
    
    public long getComponentID() {
        return componentID;
    }
    
    public void setComponentID(long componentID) {
        this.componentID = componentID;
    }
    
    public int getDetectionsCount() {
        return detectionsCount;
    }
    
    public void setDetectionsCount(int detectionsCount) {
        this.detectionsCount = detectionsCount;
    }
}
