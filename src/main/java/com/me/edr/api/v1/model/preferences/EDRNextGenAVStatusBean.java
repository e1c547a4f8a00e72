/*
 * Jackson bean for a next-gen AV on/off flag and a reason text. Unknown incoming keys are skipped,
 * and a null reason is left out of output.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EDRNextGenAVStatusBean {
    @JsonProperty("nextGenAVEnable")
    boolean nextGenAVEnable;

    @JsonProperty("reason")
    String reason;

    public boolean isNextGenAVEnable() {
        return nextGenAVEnable;
    }

    public void setNextGenAVEnable(boolean nextGenAVEnable) {
        this.nextGenAVEnable = nextGenAVEnable;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

}
