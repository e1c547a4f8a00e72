/*
 * Limits the threat list to one incident when the request carries an incident_id, and then applies
 * the parent's role-based narrowing before the base class runs the query.
 */
package com.me.edr.webclient.alerts;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.me.edr.webclient.EDRGeneralController;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRThreatViewController extends EDRGeneralController {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Criteria criteria = selectQuery.getCriteria();
        String incident_id = request.getParameter("incident_id");        
        // A missing, empty or "0" incident_id applies no incident filter. A non-numeric value
        // makes Long.parseLong throw, and nothing here catches it.
        if(incident_id != null && !incident_id.equalsIgnoreCase("") && !incident_id.equalsIgnoreCase("0")){
            Long incidentId = Long.parseLong(incident_id);
            // 0: equality comparison
            Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"), incidentId, 0);
            if(criteria!=null){
            criteria =  criteria.and(incidentCriteria);
            }else{
                criteria = incidentCriteria;
            }
        }
        // The criteria are read from the original query before this call and set afterwards, so
        // they replace any criteria the returned query holds. The parent's setCriteria then calls
        // getRBCAQuery a second time.
        selectQuery=getRBCAQuery(selectQuery,request);
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
    
}
