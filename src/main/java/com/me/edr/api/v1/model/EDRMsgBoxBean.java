/*
 * Groups a page's ID and name with a raw-typed list of messages.
 */
package com.me.edr.api.v1.model;

import java.util.List;

public class EDRMsgBoxBean {

    Long pageId;
    String pageName;
    /**
     * The List is raw, so its element types are not checked and readers must cast each element
     * they take out.
     */
    List msg;

    public Long getPageId() {
        return pageId;
    }

    public List getMsg() {
        return msg;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setMsg(List msg) {
        this.msg = msg;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }
}
