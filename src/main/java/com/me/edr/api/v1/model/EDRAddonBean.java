/*
 * Request body bound by Jackson that carries an enable flag, target computers, computer groups and
 * a reason.
 */
package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EDRAddonBean {
    /**
     * enable is an int, not a boolean, and stays 0 when the JSON leaves it out.
     */
    int enable;
    /**
     * JsonProperty maps the snake_case keys computer_list and cg_list onto these camelCase fields.
     * A missing key leaves its list null.
     */
    @JsonProperty("computer_list")
    List<String> computersList;
    @JsonProperty("cg_list")
    List<String> cgList;
    String reason;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<String> getComputersList() {
        return computersList;
    }

    public void setComputersList(List<String> computersList) {
        this.computersList = computersList;
    }

    public List<String> getCgList() {
        return cgList;
    }

    public void setCgList(List<String> cgList) {
        this.cgList = cgList;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
