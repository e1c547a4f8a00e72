package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

// Each element of data is one exclusion as a JSON object (a Map)
@JsonIgnoreProperties(ignoreUnknown=true)
public class EDRConfigurationBean extends EDRConfigDetailsBean<List<Object>> {
}
