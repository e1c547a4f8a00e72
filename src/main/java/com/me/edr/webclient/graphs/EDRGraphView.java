/*
 * Supplies incident counts for dashboard graphs as a map keyed by series label. Only users who
 * hold EDR_Read without EDR_Write get data. Every other user gets an empty map. A failure is
 * logged and returns the map as filled so far rather than throwing.
 */
package com.me.edr.webclient.graphs;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.edr.core.incident.handler.EDRIncidentUtil;

import java.util.HashMap;
import java.util.logging.Level;

public class EDRGraphView extends GraphDataProducer {

    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> graphData = new HashMap<>();
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        try {
			 Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			 Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			 boolean isRead = DMUserHandler.isUserInRole(loginID, "EDR_Read");	
			 boolean isWrite = DMUserHandler.isUserInRole(loginID, "EDR_Write");	
			 if(!isWrite && isRead){
                // The unresolved count is scoped by both customer and login, while the resolved
                // count below uses only the customer.
                graphData.put("Unresolved Incidents", (long) EDRIncidentUtil.getInstance().getUnresolvedIncidentCount(customerId,loginId));
                graphData.put("Resolved Incidents", (long) EDRIncidentUtil.getInstance().resolvedIncidentCount(customerId));
			 }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while generating values for Incident Graph :: " + graphName, e);
        }
        return graphData;
    }
}
