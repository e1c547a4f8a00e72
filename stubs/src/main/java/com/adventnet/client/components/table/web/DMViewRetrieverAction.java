/* Stand-in for the host web client's DMViewRetrieverAction, the controller of a table view: setCriteria receives the
 * view's query, subclasses shape it, and the query handed to this class is the one the view runs. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetrieverAction {

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        viewCtx.setSelectQuery(selectQuery);
    }
}
