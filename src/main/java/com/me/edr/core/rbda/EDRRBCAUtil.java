/*
 * Narrows a SelectQuery to the resources a login may see. getRBCAQueryUsingCG leaves the query
 * alone for a null or non-positive login, or for one in the All_Managed_Computer role. Otherwise
 * it joins UserResourceMapping on RESOURCE_ID and adds a LOGIN_ID criterion. getEDRRBCAUsingCG
 * runs that step and then makes sure ManagedEDRComponent is inner-joined to Resource.
 */
package com.me.edr.core.rbda;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.edr.core.util.EDRDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRRBCAUtil{
    
    private static EDRRBCAUtil provider = null;
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    
    public static EDRRBCAUtil getInstance() {
        if (provider == null) {
            provider = new EDRRBCAUtil();
        }
        return provider;
    }

    /**
     * The component join is added after the scoping step, so when the query lacked
     * ManagedEDRComponent the mapping join was made through Resource instead.
     */
    public SelectQuery getEDRRBCAUsingCG(SelectQuery selectQuery, Long loginID) {
    	selectQuery = getRBCAQueryUsingCG(selectQuery, loginID);
    	boolean managedComponentTableCheck = selectQuery.getTableList().contains(new Table("ManagedEDRComponent"));
    	if(!managedComponentTableCheck) {
    		selectQuery.addJoin(new Join("Resource", "ManagedEDRComponent",new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
    	}
    	return selectQuery;
    }
    
	public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginID) {
		if (loginID != null && loginID > 0) {
			// These presence checks keep a table from being joined twice.
			boolean isUserResourceMappingPresent = selectQuery.getTableList().contains(new Table("UserResourceMapping"));
			boolean isResourcePresent = selectQuery.getTableList().contains(new Table("Resource"));
			boolean isManagedEDRComponentPresent = selectQuery.getTableList().contains(new Table("ManagedEDRComponent"));

			boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			try {
				if (!isAdmin) {
					Criteria userIdCriteria = getUserMappingCriteria(loginID);
					// ManagedEDRComponent is preferred as the join source when present; Resource
					// is used only otherwise.
					if (isManagedEDRComponentPresent) {
						if (!isUserResourceMappingPresent) {
							selectQuery.addJoin(managedEDRComponentToUserResMapJoin());
						}
					} else if (isResourcePresent && !isUserResourceMappingPresent) {
						selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
					}

					// The returned query replaces the local reference. An exception before this
					// point leaves the query as it stood, with any join already added.
					selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, userIdCriteria);
				}

			} catch (Exception exp) {
				logger.log(Level.SEVERE, "Exception occurred in EDRRBCAUtil", exp);
			}		
		}

	      return selectQuery;
      }

	private Criteria getUserMappingCriteria(Long loginID) {
		Criteria loginCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		return loginCriteria;
	}


    private Join managedEDRComponentToUserResMapJoin() {

		return new Join("ManagedEDRComponent", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
	}
    
}
