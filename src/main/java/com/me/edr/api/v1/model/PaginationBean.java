/*
 * Carries a page size, a range index and a map of string filters for paged queries.
 */
package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

public class PaginationBean {
    /**
     * limit and rangeIndex default to 0 when the request leaves them out.
     */
    int limit;
    int rangeIndex;

    /**
     * filters stays null if it is missing. The keys and values are kept as strings and are not
     * converted.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    Map<String,String> filters;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getRangeIndex() {
        return rangeIndex;
    }

    public void setRangeIndex(int rangeIndex) {
        this.rangeIndex = rangeIndex;
    }

    public Map<String, String> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, String> filters) {
        this.filters = filters;
    }
}
