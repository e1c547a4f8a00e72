/*
 * Wraps a list of risky components so it can be passed as one object.
 */
package com.me.edr.api.v1.model.component;

import java.util.List;

public class EDRRiskyComponentsListBean {
    /**
     * This is a raw List, so the element type is not checked, and it stays null until set.
     */
    List riskyComponentsList;

    public List getRiskyComponentsList() {
        return riskyComponentsList;
    }

    public void setRiskyComponentsList(List riskyComponentsList) {
        this.riskyComponentsList = riskyComponentsList;
    }
}
