/*
 * Models one exclusion rule for JSON exchange with Jackson: unknown incoming keys are skipped, and
 * null properties are left out of the output. Numeric fields are read as numbers but written as
 * strings through extra annotated getters, so Java callers use the int/long getters while the JSON
 * carries text.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EDRExclusionBean {
    /**
     * These primitives default to 0, and their string getters use String.valueOf, which never
     * returns null, so exclusion_type, detection_source and last_modified_by are always written;
     * an unset detection_source goes out as "0".
     */
    int exclusion_type;
    int detection_source;
    long last_modified_by;
    /**
     * exclusion_value and pe_internal_name are passed through as given, and when null they are
     * dropped from the output under NON_NULL.
     */
    String exclusion_value;
    String pe_internal_name;
    
    /**
     * Incoming behaviour_id values bind to this Integer list, while outgoing ones come from the
     * String getter below under the same JSON name.
     */
    @JsonProperty("behaviour_id")
    List<Integer> behaviourIDList;

    @JsonProperty("allowed_path")
    List<EDRExclusionAllowedPathBean> allowed_path;
    
    public List<Integer> getBehaviourIDList() {
        return behaviourIDList;
    }

    public void setBehaviourIDList(List<Integer> behaviourIDList) {
        this.behaviourIDList = behaviourIDList;
    }
    
    // Serialized as strings; an empty list is written as null and omitted
    @JsonGetter("behaviour_id")
    public List<String> getBehaviourIDListString(){
        // A null list takes the same path as an empty one: the loop is skipped and the result is
        // null; for example, [3, 7] becomes ["3", "7"].
        List<String> behaviourIDListString=new ArrayList<String>();
        if(this.behaviourIDList!=null){
            for(Integer id  : this.behaviourIDList ){
                behaviourIDListString.add(id.toString());
            }
        }
        return (behaviourIDListString.isEmpty())?null:behaviourIDListString;
    }
    
    public int getDetection_source() {
        return detection_source;
    }

    @JsonProperty("detection_source")
    public String getDetection_sourceAsString() {
        return String.valueOf(this.detection_source);
    }
    
    public void setDetection_source(int detection_source) {
        this.detection_source = detection_source;
    }

    public int getExclusion_type() {
        return exclusion_type;
    }

    @JsonProperty("exclusion_type")
    public String getExclusion_typeAsString(){
        return String.valueOf(this.exclusion_type);
    }
    
    public void setExclusion_type(int exclusion_type) {
        this.exclusion_type = exclusion_type;
    }

    public String getExclusion_value() {
        return exclusion_value;
    }

    public void setExclusion_value(String exclusion_value) {
        this.exclusion_value = exclusion_value;
    }

    public String getPe_internal_name() {
        return pe_internal_name;
    }

    public void setPe_internal_name(String pe_internal_name) {
        this.pe_internal_name = pe_internal_name;
    }

    public List<EDRExclusionAllowedPathBean> getAllowed_path() {
        return allowed_path;
    }

    public void setAllowed_path(List<EDRExclusionAllowedPathBean> allowed_path) {
        this.allowed_path = allowed_path;
    }

    public long getLast_modified_by() {
        return last_modified_by;
    }
    
    @JsonProperty("last_modified_by")
    public String getLast_modified_byAsString() {
        return String.valueOf(last_modified_by);
    }

    public void setLast_modified_by(long last_modified_by) {
        this.last_modified_by = last_modified_by;
    }
}
