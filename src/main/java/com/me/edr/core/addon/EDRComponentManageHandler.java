/*
 * Keeps the ManagedEDRComponent table in step with the resources that have EDR, one row per
 * resource and customer. Adding works on a DataObject the caller supplies.
 * getEdrManagedComputersDO loads a customer's rows, and addComponent appends a placeholder row
 * from setComponentData only for a resource not already present. The caller must then persist that
 * object. The removal methods delete straight through the persistence layer. The count method
 * narrows its query to what the current login may see.
 */
package com.me.edr.core.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.rbda.EDRRBCAUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRComponentManageHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /**
     * Holds the single instance created by the first getInstance call.
     */
    public static EDRComponentManageHandler handler = null;

    public static EDRComponentManageHandler getInstance() {
        if (handler == null) {
            handler = new EDRComponentManageHandler();
        }
        return handler;
    }


    /**
     * Failures are logged and swallowed, so the result is null when the query fails; callers must
     * check for null before using it.
     */
    public DataObject getEdrManagedComputersDO(Long customerID) {
        DataObject DO  = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.setCriteria(new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, 0));
            DO = SyMUtil.getPersistence().get(sq);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while get EDR Managed Computers DO", ex);

        }
        return DO;
    }

    /**
     * Builds a new row but does not save it. UDID is the resource id as text, and status code 50
     * with the remark marks a component that has not registered yet. Both time columns get the
     * same timestamp.
     */
    public Row setComponentData(Long resourceID, Long customerID) {
        Long currentTime = SyMUtil.getCurrentTime();

        Row component = new Row("ManagedEDRComponent");
        component.set("COMPONENT_VERSION", "---");
        component.set("UDID",  resourceID.toString());
        component.set("COMPONENT_STATUS", 50);
        component.set("STATUS_UPDATE_TIME",   currentTime);
        component.set("ACTIVATED_TIME",   currentTime);
        component.set("CUSTOMER_ID",  customerID);
        component.set("REMARKS",  "ComponentYetToRegister");
        component.set("RESOURCE_ID", resourceID);
        return component;
    }

    /**
     * Changes only the in-memory DataObject. Nothing is added if a row with this resource id
     * already exists, so a repeat call for the same resource does nothing. Any error, including a
     * null DataObject, is logged rather than thrown.
     */
    public void addComponent(DataObject edrManagedComputersDO, Long resourceID, Long customerID) {
        try{
            Criteria resCri = new Criteria(new Column("ManagedEDRComponent" , "RESOURCE_ID"), resourceID, 0);
            Row edrManagedComputerRow = edrManagedComputersDO.getRow("ManagedEDRComponent", resCri);
            if(edrManagedComputerRow == null){
                Row component = setComponentData(resourceID, customerID);
                edrManagedComputersDO.addRow(component);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while ad managed edr component" ,  ex);
        }
    }



    /**
     * Deletes the row only when the selective-enable handler says the resource is no longer
     * managed.
     */
    public void checkAndRemoveComponent(Long resourceID, Long customerID) throws DataAccessException {
        if (!EDRSelectiveEnableHandler.getInstance().isResStillManaged(resourceID)) {
            removeComponent(resourceID, customerID);
        }
    }

    /**
     * Limited to one customer and one resource, so a resource id under another customer is left
     * alone.
     */
    public void removeComponent(Long resourceID, Long customerID) throws DataAccessException {
        DeleteQuery dQ = new DeleteQueryImpl("ManagedEDRComponent");
        Criteria customerIDCri = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, 0);
        Criteria resIDCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceID, 0);
        dQ.setCriteria(customerIDCri.and(resIDCri));
        SyMUtil.getPersistence().delete(dQ);
    }

    /**
     * Matches resource ids from the whole array without any customer filter.
     */
    public void removeComponent(Object[] resourceArray) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedEDRComponent");
        deleteQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceArray, 9));
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Deletes every component row of the customer.
     */
    public void removeAllComponent(Long customerID) throws DataAccessException {
        DeleteQuery registeredComponentsDQ = new DeleteQueryImpl("ManagedEDRComponent");
        registeredComponentsDQ.setCriteria(new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, 0));
        SyMUtil.getPersistence().delete(registeredComponentsDQ);
    }

    /**
     * Only the listed resources of this customer are removed. Unlike the other removal methods,
     * failures are logged here and not thrown.
     */
    public void removeEDRManagedResource(List<Long> removableResList, Long customerID) {
        DeleteQuery dQ = new DeleteQueryImpl("EDRManagedResources");
        Criteria customerIdCri = new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, 0);
        dQ.setCriteria(customerIdCri.and(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), removableResList.toArray(), 8)));
        try {
            SyMUtil.getPersistence().delete(dQ);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removeEDRManagedResource", ex);
        }
    }

    /**
     * Counts distinct COMPONENT_ID values for the customer after EDRRBCAUtil rewrites the query
     * for the current login. It adds up the COUNT column over every result row and skips nulls, so
     * an empty result gives 0. The value is cast to Integer, so another numeric type would fail
     * the cast.
     */
    public int getEDREnabledComputersCountInSE(Long customerID) throws Exception {
        int recordCount = 0;
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column selCol = new Column("ManagedEDRComponent", "COMPONENT_ID");
        selCol = selCol.distinct();
        selCol = selCol.count();
        selCol.setColumnAlias("COUNT");
        query.addSelectColumn(selCol);
        Criteria cri = getCustomerIDCri(customerID);
        query.setCriteria(cri);
        query = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(query, loginId);

        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
        while (ds.next()) {
            Object value = ds.getValue("COUNT");
            if (value != null) {
                recordCount += ((Integer) value).intValue();
            }
        }
        return recordCount;
    }

    /**
     * Customer filter on ManagedEDRComponent, reused by the count query.
     */
    public Criteria getCustomerIDCri(Long customerID) {
        return new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, 0);
    }

}
