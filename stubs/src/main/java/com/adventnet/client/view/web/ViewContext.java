/* Stand-in for the host web client's ViewContext: one rendering of a view, holding its unique id, the HTTP request
 * that asked for it and the query the view's controller settled on in setCriteria. */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;
    private SelectQuery selectQuery;

    public ViewContext(String uniqueId, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.request = request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }
}
