/*
 * Builds the filters for a device list query that only lists component rows. setCriteria ANDs onto
 * the query a fixed platform filter, an add-on dependent component filter, optional status and
 * domain filters from the request, a managed-status filter and the applicable OS version filter.
 * It then passes the query through getRBCAQuery and hands the result to the parent controller.
 * getAddonStatus supplies the add-on state for the current customer and falls back to 0 when the
 * lookup fails.
 */
package com.me.edr.webclient.devices;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.webclient.EDRGeneralController;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public  class EDRComponentViewController extends  EDRGeneralController  
{
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) 
    {
    	HttpServletRequest request = viewCtx.getRequest();
        String status = request.getParameter("status");
    	String domainName = request.getParameter("domain");
    	// Read once per request. If the lookup failed this is 0, so the component filter below is
    	// skipped and devices are listed by the other filters alone.
    	int addonStatus = this.getAddonStatus();
    	 
         EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("Computer", "OS_PLATFORM"), Integer.valueOf(1), 0));
 		
 		// Addon disabled: only list devices without a component
 		if(addonStatus == 2)
		{
			EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("ManagedEDRComponent","COMPONENT_ID"), null, 1));
		}
 		
    	// The status parameter is optional: null, empty and any casing of "all" leave status
    	// unfiltered. Any other value is read as an integer code, and EDRSupEventDetailsHandler
    	// builds the matching criteria.
    	if(status != null && !status.equalsIgnoreCase("") && !status.equalsIgnoreCase("all"))
        {
    	    EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, EDRSupEventDetailsHandler.getInstance().getComponentStatusCriteria(Integer.valueOf(status)));
        }
    	if(domainName != null && !domainName.equalsIgnoreCase("") && !domainName.equalsIgnoreCase("all"))
        {
    	    EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("Resource","DOMAIN_NETBIOS_NAME"), domainName, 0, false));
        }
        
    	EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0));
        
        //Criteria to exclude the unsupported devices
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
        
    	//For RBCA
        selectQuery = getRBCAQuery(selectQuery, request);
        // Runs last so the parent sees every filter added above. It receives the query returned by
        // getRBCAQuery, not the one passed into this method.
        super.setCriteria(selectQuery, viewCtx);

    }
    
    private int getAddonStatus()
    {
    	// Stays 0 when the add-on API or the customer lookup throws, so callers get 0 rather than
    	// an exception.
    	int adddonStatus = 0;
    	try
		{
    		adddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance().getCustomerId());
		}
		catch (Exception exp)
		{
			logger.log(Level.SEVERE,"Exception occured while fetching addon status for EDRComponentViewController", exp);
		}
    	return adddonStatus;
    }
}
