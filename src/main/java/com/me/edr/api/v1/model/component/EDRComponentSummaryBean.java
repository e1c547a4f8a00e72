/*
 * Carries component counts for a summary (not updated, unhealthy, managed, unmanaged, infected)
 * plus the share yet to be managed, which is held as a String rather than a number. Fields are
 * package-private with snake_case names, and each getter/setter pair mirrors one field with no
 * checks, so the bean property names follow the field names.
 */
package com.me.edr.api.v1.model.component;

public class EDRComponentSummaryBean {
    
    int not_updated_components_count;
    int unhealthy_components_count;
    int managed_components_count;
    int un_managed_components_count;
    int infected_components_count;
    /**
     * The percentage is stored as already-formatted text, so whoever fills it decides the rounding
     * and whether a percent sign is included; it stays null until set, while the int counts
     * default to 0.
     */
    String yet_to_manage_components_percentage;

    public int getNot_updated_components_count() {
        return not_updated_components_count;
    }

    public void setNot_updated_components_count(int not_updated_components_count) {
        this.not_updated_components_count = not_updated_components_count;
    }

    public int getUnhealthy_components_count() {
        return unhealthy_components_count;
    }

    public void setUnhealthy_components_count(int unhealthy_components_count) {
        this.unhealthy_components_count = unhealthy_components_count;
    }

    public int getManaged_components_count() {
        return managed_components_count;
    }

    public void setManaged_components_count(int managed_components_count) {
        this.managed_components_count = managed_components_count;
    }

    public int getUn_managed_components_count() {
        return un_managed_components_count;
    }

    public void setUn_managed_components_count(int un_managed_components_count) {
        this.un_managed_components_count = un_managed_components_count;
    }

    public int getInfected_components_count() {
        return infected_components_count;
    }

    public void setInfected_components_count(int infected_components_count) {
        this.infected_components_count = infected_components_count;
    }

    public String getYet_to_manage_components_percentage() {
        return yet_to_manage_components_percentage;
    }

    public void setYet_to_manage_components_percentage(String yet_to_manage_components_percentage) {
        this.yet_to_manage_components_percentage = yet_to_manage_components_percentage;
    }
}
