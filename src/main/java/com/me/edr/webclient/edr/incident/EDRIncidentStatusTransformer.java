/*
 * Renders the incident list table. checkIfColumnRendererable decides per column and per request
 * whether a column is shown. renderCell replaces the stored incident status and detection source
 * codes with localized labels, using identifyStatus for the status mapping.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class EDRIncidentStatusTransformer extends DefaultTransformer{
	 private static Logger logger=Logger.getLogger("EDRCommonLogger");
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String columnalais = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		boolean isRead = request.isUserInRole("EDR_Read");
		boolean isWrite = request.isUserInRole("EDR_Write");

		/*
		 * checkbox and incident id columns are left out of exports
		 */
		if ((columnalais.equals("checkbox") || columnalais.equals("MEEDRIncident.INCIDENT_ID")) && isExport != null) {
			return false;
		}
		// A user with EDR_Read but not EDR_Write never sees the incident id column. A user holding
		// both roles, or neither, falls through to the parent check.
		if (columnalais.equals("MEEDRIncident.INCIDENT_ID") && !isWrite && isRead) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

	@Override
	public void renderCell(TransformerContext tableContext){
		try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("MEEDRIncident.INCIDENT_STATUS")) {
                // A null status throws on this cast and is only logged by the catch below.
                int incidentStatus = (int) data;
                String statusValue = identifyStatus(incidentStatus);
                columnProperties.put("VALUE", statusValue);
            }
            if (columnalais.equals("MEEDRIncident.MULTIPLE_DETECTION_SOURCE")) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("1", I18N.getMsg("dc.edr.common.ANTI-RANSOMWARE"));
                map.put("2", I18N.getMsg("dc.edr.common.BEHAVIOURS"));
                map.put("3", I18N.getMsg("dc.edr.common.ML_PROCESS"));
                // The stored value is a list of codes split on commas alone, so each piece must
                // match a map key exactly. For example, "1,3" becomes the anti-ransomware label, a
                // comma and a space, then the ML process label.
                String types = (String) data;
                
                String typesString = Arrays.stream(types.split(",")).map(map::get).collect(Collectors.joining(", "));
                
                columnProperties.put("VALUE", typesString);
            }
            
        } catch (Exception exp) {
        	logger.log(Level.SEVERE,"Exception while transforming incident status view",exp);
        }
	}

	/**
	 * Status 1 is shown as unresolved and every other value as resolved. If the message lookup
	 * throws, the empty string is returned.
	 */
	public String identifyStatus(int incidentStatus) {
		String statusValue="";
		try {
			if (incidentStatus == 1) {
				statusValue = I18N.getMsg("dc.edr.unresolved");
			}else {
				statusValue = I18N.getMsg("dc.admin.helpdeskserver.sdpresolved");
			}
			
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE, "Exception while transforming incident status view",exp);
		}
		return statusValue;
	
	}
}
