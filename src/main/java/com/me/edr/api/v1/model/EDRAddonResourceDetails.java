/*
 * Holds computer and computer-group lists that Jackson reads and writes under the keys
 * computer_list and cg_list.
 */
package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class EDRAddonResourceDetails {

    @JsonProperty("computer_list")
    private List<String>computerList;
    @JsonProperty("cg_list")
    List<String>cgList;

    /**
     * Only computerList starts as an empty list. cgList stays null until it is set or
     * deserialized.
     */
    public EDRAddonResourceDetails(){
        computerList = new ArrayList<>();
    }

    public List<String> getComputerList() {
        return computerList;
    }

    public void setComputerList(List<String> computerList) {
        this.computerList = computerList;
    }

    public List<String> getCgList() {
        return cgList;
    }

    public void setCgList(List<String> cgList) {
        this.cgList = cgList;
    }

}
