package com.me.edr.api.v1.model.detection;

import org.json.JSONArray;

public class EDRProcessEventBean {
    Long process_event_id;
    Long component_id;
    String image_path;
    String command_line;
    String process_uu_id;
    Long parent_process_event_id;
    Long created_time;
    Long end_time;
    Long event_time;
    EDRProcessInfoBean process_info_details;
    JSONArray child_process_details;

    public Long getProcess_event_id() {
        return process_event_id;
    }

    public void setProcess_event_id(Long process_event_id) {
        this.process_event_id = process_event_id;
    }

    public Long getComponent_id() {
        return component_id;
    }

    public void setComponent_id(Long component_id) {
        this.component_id = component_id;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getCommand_line() {
        return command_line;
    }

    public void setCommand_line(String command_line) {
        this.command_line = command_line;
    }

    public String getProcess_uu_id() {
        return process_uu_id;
    }

    public void setProcess_uu_id(String process_uu_id) {
        this.process_uu_id = process_uu_id;
    }

    public Long getParent_process_event_id() {
        return parent_process_event_id;
    }

    public void setParent_process_event_id(Long parent_process_event_id) {
        this.parent_process_event_id = parent_process_event_id;
    }

    public Long getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Long created_time) {
        this.created_time = created_time;
    }

    public Long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public Long getEvent_time() {
        return event_time;
    }

    public void setEvent_time(Long event_time) {
        this.event_time = event_time;
    }

    public EDRProcessInfoBean getProcess_info_details() {
        return process_info_details;
    }

    public void setProcess_info_details(EDRProcessInfoBean process_info_details) {
        this.process_info_details = process_info_details;
    }

    public JSONArray getChild_process_details() {
        return child_process_details;
    }

    public void setChild_process_details(JSONArray child_process_details) {
        this.child_process_details = child_process_details;
    }
}
