package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// data is a single exclusion as a JSON object, read as an EDRExclusionBean
@JsonIgnoreProperties(ignoreUnknown=true)
public class EDRExclusionConfigBean extends EDRConfigDetailsBean<Object> {
}
