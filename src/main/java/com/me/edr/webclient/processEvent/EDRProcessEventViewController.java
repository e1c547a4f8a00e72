/*
 * Adds an optional event filter to the process event list query before the parent action retrieves
 * it, keeping any criteria already on the query.
 */
package com.me.edr.webclient.processEvent;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRProcessEventViewController extends DMViewRetrieverAction {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        final HttpServletRequest request = viewCtx.getRequest();
        Criteria criteria = selectQuery.getCriteria();
        final String eventId = request.getParameter("eventId");

        // A missing, empty or "0" eventId leaves the query unfiltered, so every process event
        // allowed by the base criteria is listed.
        if(eventId != null && !eventId.equalsIgnoreCase("") && !eventId.equalsIgnoreCase("0"))
        {
            // Builds the criterion on ProcessEventToSusEvent.SUP_EVENT_ID with the eventId string
            // exactly as received from the request.
            final Criteria remediationTypeCri = new Criteria(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"), eventId, 0) ;
            if(criteria != null) {
                criteria = criteria.and(remediationTypeCri);
            }
            else {
                criteria = remediationTypeCri;
            }
        }
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
