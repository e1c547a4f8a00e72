/*
 * Builds and runs database queries that summarize EDR data for a customer: detection counts by
 * ticket status, per-file detection metadata from a recent time window, component counts by status
 * and health, error-code tallies, and the domain, group and computer counts used alongside them.
 * Many public methods pair a "...SQ" builder with a runner that opens a RelationalAPI connection,
 * reads the grouped rows into a bean, JSON object, list or int, and closes the data set and
 * connection in finally. Those RelationalAPI runners log failures and return a default, while the
 * methods built on DBUtil.getRecordCount, the persistence layer or DMDataSetWrapper let exceptions
 * propagate. Several builders pass the query through EDRRBCAUtil with a login ID, and the
 * component queries filter on ManagedEDRComponent.CUSTOMER_ID through getCustomerCriteria. The
 * only shared state is the lazily created singleton and the logger.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRDetectionStatusBean;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.service.EDRServiceUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSummaryHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    private static EDRSummaryHandler handler = null;

    /**
     * Creates the handler on the first call, while the static field is still null, and returns
     * that same object on later calls; the class has no instance fields, so every caller shares
     * one stateless handler.
     */
    public static EDRSummaryHandler getInstance() {
        if (handler == null) {
            handler = new EDRSummaryHandler();
        }
        return handler;
    }

    /**
     * Passes null as the extra criteria, so the counts cover every detection of the customer that
     * the RBCA step allows; getEdrDetectionsCount shows how statuses map to bean fields.
     */
    public EDRDetectionStatusBean getEdrDetectionsDetails(long customerId) {
        return getEdrDetectionsCount(null, customerId);
    }

    /**
     * Builds a per-process count: incidents with the given PROCESS_ID, joined through
     * EDRIncidentAlertMapping to EDRSuspiciousEvent and grouped by PROCESS_ID. Each row has the
     * process ID in column 1 and its row count in column 2, the layout getDetectionsCount reads.
     * The EDRSuspiciousEvent join is what lets getRecoverySuccessRate add a condition on that
     * table's TICKET_STATUS.
     */
    private SelectQuery getParticularDetectionCountSQ(Long processID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
        Column processIDColumn = new Column("MEEDRIncident", "PROCESS_ID");
        Column processIDCountColumn = processIDColumn.count();
        query.addSelectColumn(processIDColumn);
        query.addSelectColumn(processIDCountColumn);
        query.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 2));
        query.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, 1));
        Criteria processIDCriteria = new Criteria(new Column("MEEDRIncident", "PROCESS_ID"), processID, 0);
        query.setCriteria(processIDCriteria);
        List grpByList = new ArrayList();
        grpByList.add(processIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Runs one query object twice: first for all joined rows of the process, then after ANDing a
     * TICKET_STATUS condition with value 3 (the status getEdrDetectionsCount counts as true
     * positive) onto its existing criteria. The criteria is changed in place, so the total must be
     * read before the narrowing; reversing the two calls would make both counts the narrowed one.
     */
    private String getRecoverySuccessRate(Long processID) {
        SelectQuery query = getParticularDetectionCountSQ(processID);
        Integer detectionsCount = getDetectionsCount(query);
        query.setCriteria(query.getCriteria().and(new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 3, 0)));
        Integer tpCount = getDetectionsCount(query);
        Double successRate = 0.0;
        // Example: 8 rows in total and 2 after the status filter give 2 / 8 * 100 = 25.0, returned
        // as "25.0%". A null or zero total, or a null second count, leaves the rate at 0.0 and the
        // result is "0.0%". The Double is concatenated as is, so uneven ratios keep the full
        // double text rather than being rounded.
        if ((detectionsCount != null && detectionsCount != 0) & tpCount != null) {
            successRate = ((double) tpCount / detectionsCount) * 100;
        }
        return successRate + "%";
    }

    /**
     * Returns the count in column 2 of the last row read. It returns null when the query yields no
     * rows or fails before a row is read. Exceptions are logged, not thrown, so callers such as
     * getRecoverySuccessRate must allow for null.
     */
    private Integer getDetectionsCount(SelectQuery query) {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Integer detectionsCount = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);

            while (ds.next()) {
                Long status = (Long) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                detectionsCount = count;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return detectionsCount;
    }

    /**
     * Runs the status-grouped query and fills the bean. Rows whose TICKET_STATUS is 1, 2 or 3 set
     * the new, false-positive and true-positive counts, while a null or any other status is
     * skipped. The total is the sum of those three fields, computed after the loop and inside the
     * try, so a failure during the query skips setting it.
     */
    private EDRDetectionStatusBean getEdrDetectionsCount(Criteria criteria, long customerId) {

        EDRDetectionStatusBean summaryBean = new EDRDetectionStatusBean();
        SelectQuery selectQuery = getEdrDetectionsCountSQ(criteria, customerId);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Integer status = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                if (status != null) {
                    switch (status) {
                        case 1:
                            summaryBean.setNew_detection(count);
                            break;
                        case 2:
                            summaryBean.setFalse_positive_detection(count);
                            break;
                        case 3:
                            summaryBean.setTrue_positive_detection(count);
                            break;
                    }
                }
            }
            // Example: rows (1, 4), (2, 1) and (3, 2) give new 4, false positive 1, true positive
            // 2 and a total of 7; rows with other statuses never reach the total.
            summaryBean.setTotal_detection(summaryBean.getNew_detection() + summaryBean.getFalse_positive_detection() + summaryBean.getTrue_positive_detection());
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return summaryBean;
    }

    /**
     * Starts from ManagedEDRComponent joined to EDRSuspiciousEvent via getComponentToEventJoin and
     * counts event rows per TICKET_STATUS. This gives the (status, count) pairs that
     * getEdrDetectionsCount switches on.
     */
    private SelectQuery getEdrDetectionsCountSQ(Criteria criteria, long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column eventStatus = new Column("EDRSuspiciousEvent", "TICKET_STATUS");
        Column eventStatusCount = eventStatus.count();
        query.addSelectColumn(eventStatus);
        query.addSelectColumn(eventStatusCount);
        query.addJoin(getComponentToEventJoin());

        try {
            // The Resource join is added before the RBCA wrapper runs. If fetching the login or
            // scoping throws, the error is logged and the query continues as it was before that
            // call.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            query.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        // The customer filter, with the caller's extra criteria ANDed on when given, is set as the
        // query's criteria. The grouping column must be the same status column selected above,
        // since each result row holds one status and its count.
        Criteria customerIdCriteria = getCustomerCriteria(customerId);
        if (criteria != null) {
            customerIdCriteria = customerIdCriteria.and(criteria);
        }
        query.setCriteria(customerIdCriteria);
        List grpByList = new ArrayList();
        grpByList.add(eventStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Lists detection metadata for up to 400 grouped incident rows from getShaDetailsSQ. For each
     * row it runs getAffectedComponentList and, when the incident status is 3,
     * getRecoverySuccessRate, so one call issues one extra query per row plus two more per
     * status-3 row. Each object carries sha256, status, componentsCount, detection_mode and
     * recovery_status, with truePositiveSuccessRate only for status 3. On an exception the loop
     * stops and the entries gathered so far are returned.
     */
    public JSONArray addDetectionMetaDetails(long customerId) throws QueryConstructionException {

        JSONArray detectionMetaList = new JSONArray();
        SelectQuery selectQuery = getShaDetailsSQ(customerId);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                // These positions follow the select-column order in getShaDetailsSQ: SHA256,
                // incident TICKET_STATUS, PROCESS_ID, SUSP_REASON and RESTORE_STATUS. Reordering
                // one side requires reordering the other.
                String sha = (String) ds.getValue(1);
                Integer status = (Integer) ds.getValue(2);
                Long processID = (Long) ds.getValue(3);
                String detectionMode = (String) ds.getValue(4);
                Integer recoveryStatus = (Integer) ds.getValue(5);
                int componentsCount = getAffectedComponentList(processID);
                JSONObject detectionMetaMap = new JSONObject();
                detectionMetaMap.put("sha256", sha);
                detectionMetaMap.put("status", status);
                detectionMetaMap.put("componentsCount", componentsCount);
                detectionMetaMap.put("detection_mode", detectionMode);
                detectionMetaMap.put("recovery_status", recoveryStatus);

                if (status == 3) {
                    detectionMetaMap.put("truePositiveSuccessRate", getRecoverySuccessRate(processID));
                }
                detectionMetaList.put(detectionMetaMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting DetectionMetaData", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return detectionMetaList;
    }

    /**
     * Selects file hash, incident status, process ID, detection reason and restore status for
     * incidents whose linked event belongs to the customer and whose TYPE is 1. It joins incidents
     * to their mapped events and to EDRProcessInfo by process ID. LAST_UPDATED_TIME is bounded
     * twice: against the current time with operator code 7, and against one day earlier with code
     * 5.
     */
    public SelectQuery getShaDetailsSQ(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
        Column shaColumn = new Column("EDRProcessInfo", "SHA256");
        Column incidentStatusCol = new Column("MEEDRIncident", "TICKET_STATUS");
        Column processIDCol = new Column("MEEDRIncident", "PROCESS_ID");
        Column detectionMode = new Column("EDRSuspiciousEvent", "SUSP_REASON");
        Column recoveryStatus = new Column("EDRSuspiciousEvent", "RESTORE_STATUS");
        query.addSelectColumn(shaColumn);
        query.addSelectColumn(incidentStatusCol);
        query.addSelectColumn(processIDCol);
        query.addSelectColumn(detectionMode);
        query.addSelectColumn(recoveryStatus);
        query.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 1));
        query.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, 1));
        query.addJoin(new Join("MEEDRIncident", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, 1));

        // The time is read once and reused for both bounds, so they stay exactly one day apart.
        // With a current time of 1,000,000,000 ms, the second bound is 913,600,000 ms.
        long currentTime = SyMUtil.getCurrentTime();
        Criteria currentTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), getPreviousDay(currentTime), 5);
        Criteria customerIDCri = new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerID, 0);
        Criteria incidentTypeCri = new Criteria(new Column("MEEDRIncident", "TYPE"), 1, 0);
        query.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(customerIDCri).and(incidentTypeCri));

        // Grouping on all five selected columns collapses identical rows from the joins, so each
        // distinct combination appears once.
        List grpByList = new ArrayList();
        grpByList.add(shaColumn);
        grpByList.add(incidentStatusCol);
        grpByList.add(processIDCol);
        grpByList.add(detectionMode);
        grpByList.add(recoveryStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        // Rows are ordered by PROCESS_ID with the ascending flag false. Range(0, 400) keeps at
        // most 400 of them from the first, so when more exist only those earliest in this order
        // are returned.
        query.addSortColumn(new SortColumn("MEEDRIncident", "PROCESS_ID", false));
        query.setRange(new Range(0, 400));
        return query;
    }

    /**
     * Subtracts 86,400,000 ms (24 × 60 × 60 × 1000, made long by the 1000L factor). Calendar
     * shifts such as daylight saving are not taken into account.
     */
    private long getPreviousDay(long currentTime) {
        long milliSecondsInDay = 24 * 60 * 60 * 1000L;
        return currentTime - milliSecondsInDay;
    }

    /**
     * Counts distinct COMPONENT_ID values among process events that are linked to suspicious
     * events, for one PROCESS_ID. The events must fall within the same current-time and
     * one-day-earlier bounds as getShaDetailsSQ. The current time is read again here, so the
     * bounds can differ slightly from those of the outer metadata query.
     */
    public SelectQuery getAffectedComponentListSQ(Long processID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EDRSuspiciousEvent"));
        Column componentsCountColumn = new Column("EDRProcessEvent", "COMPONENT_ID").distinct().count();
        Column processIDColumn = new Column("EDRProcessEvent", "PROCESS_ID");
        query.addSelectColumn(componentsCountColumn);
        query.addSelectColumn(processIDColumn);
        query.addJoin(new Join("EDRSuspiciousEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));

        long currentTime = SyMUtil.getCurrentTime();
        Criteria currentTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME"), getPreviousDay(currentTime), 5);
        Criteria processIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_ID"), processID, 0);
        query.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(processIDCriteria));

        List grpByList = new ArrayList();
        grpByList.add(processIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);

        query.setGroupByClause(grpBY);

        return query;
    }

    /**
     * Returns the distinct-component count from column 1, or 0 when no row matches or the query
     * fails; addDetectionMetaDetails stores this as componentsCount.
     */
    public int getAffectedComponentList(Long processID) {
        int componentCount = 0;
        SelectQuery selectQuery = getAffectedComponentListSQ(processID);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);

            while (ds.next()) {
                componentCount = (Integer) ds.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting getAffectedComponentList", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return componentCount;
    }

    /**
     * Counts the customer's ManagedEDRComponent rows by COMPONENT_ID whose COMPONENT_STATUS
     * matches getEDRRegistrationFailCriteria. Unlike the RelationalAPI runners, any failure
     * propagates to the caller. The update-fail, uninstall-fail and driver-crash counts below
     * follow the same pattern, each with its own criteria.
     */
    public int getEDRRegistrationFailedComponents(Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(getEDRRegistrationFailCriteria()));
    }

    public Criteria getEDRRegistrationFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 5, 0);
    }

    public int getEDRUpdateFailedComponents(Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(getEDRUpdateFailCriteria()));
    }

    public Criteria getEDRUpdateFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 7, 0);
    }

    public int getEDRUninstallFailedComponents(Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(getEDRUninstallFailCriteria()));
    }

    public Criteria getEDRUninstallFailCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 8, 0);
    }

    /**
     * Driver crashes are matched on the REMARKS text EDR_DRIVER_CRASH rather than on
     * COMPONENT_STATUS, so a component is counted here whatever its status.
     */
    public int getEDRDriverCrashCount(Long customerId) throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getCustomerCriteria(customerId).and(getEDRDriverCrashCriteria()));
    }

    private Criteria getEDRDriverCrashCriteria() {
        return new Criteria(new Column("ManagedEDRComponent", "REMARKS"), "EDR_DRIVER_CRASH", 0);
    }

    /**
     * With no extra criteria and no join, the count covers every ManagedEDRComponent row of the
     * customer left after the RBCA step.
     */
    public int getTotalComponentsCount(long customerId) {
        return getComponentsCount(null, null, customerId);
    }

    /**
     * Counts components with COMPONENT_STATUS 1 whose LAST_CONTACT_TIME is compared against seven
     * days ago with operator code 7. DAY_IN_MS is 86,400,000, which fits in int before widening,
     * and 7 × DAY_IN_MS = 604,800,000 ms is subtracted from now. At now = 1,000,000,000 ms the
     * cutoff is 395,200,000 ms.
     */
    public int getUnHealthyComponentsCount(long customerId) {
        Date date = new Date();
        long DAY_IN_MS = 1000 * 60 * 60 * 24;
        Date sevenDaysBeforeDate = new Date(date.getTime() - (7 * DAY_IN_MS));
        long sevenDaysBeforeDateAndTime = sevenDaysBeforeDate.getTime();
        // The health join is handed to getComponentsCount, which adds it to the query after the
        // RBCA step.
        Join componentHealthJoin = new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"},
                new String[]{"COMPONENT_ID"}, 1);
        Criteria managedComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, 0);
        Criteria managedComputerCriteria = new Criteria(new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), sevenDaysBeforeDateAndTime, 7);
        Criteria mainCriteria = managedComponentCriteria.and(managedComputerCriteria);
        return getComponentsCount(mainCriteria, componentHealthJoin, customerId);
    }

    /**
     * Counts components with COMPONENT_STATUS 1 whose COMPONENT_VERSION is compared with operator
     * code 1 against the Windows component version read from the database. A DataAccessException
     * from that read propagates before any count query runs.
     */
    public int getNotUpDatedComponentsCount(long customerId) throws DataAccessException {
        Criteria managedComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, 0);
        Criteria managedComputerCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_VERSION"), EDRServiceUtil.getInstance().getWindowsComponentVersionFromDB(), 1, false);
        Criteria mainCriteria = managedComponentCriteria.and(managedComputerCriteria);
        return getComponentsCount(mainCriteria, null, customerId);
    }

    /**
     * Reads the single count from column 1. A null value, no rows or a logged failure all leave
     * the result at 0.
     */
    private int getComponentsCount(Criteria criteria, Join join1, long customerId) {
        int DEFAULT_COUNT = 0;
        SelectQuery selectQuery = getComponentsCountSQ(criteria, join1, customerId);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        int componentsCount = 0;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    componentsCount = (Integer) value;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting managed edr components count", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return componentsCount;
    }

    /**
     * Counts COMPONENT_ID rows of ManagedEDRComponent. The RBCA wrapper is applied first, then the
     * optional join, then the customer filter ANDed with the optional criteria through
     * addAndCriteriaToSQ. If the login lookup or scoping throws, the error is logged and the count
     * proceeds with the query as it was before that call.
     */
    private SelectQuery getComponentsCountSQ(Criteria criteria, Join join1, long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column selColumn = new Column("ManagedEDRComponent", "COMPONENT_ID");
        selColumn = selColumn.count();
        query.addSelectColumn(selColumn);
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        if (join1 != null) {
            query.addJoin(join1);
        }
        Criteria customerIdCriteria = getCustomerCriteria(customerId);
        if (criteria != null) {
            customerIdCriteria = customerIdCriteria.and(criteria);
        }
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, customerIdCriteria);
        return query;
    }

    /**
     * Returns the managed_component value from getManagedAndUnManagedComponentsCount. optInt
     * yields 0 when the key is absent, which happens when no component has status 1. Any
     * exception, including one raised while that method builds its query, is logged and gives 0.
     */
    public int getManagedComponentsCount(long customerId, Long loginId) {
        int managedEDRComponentsCount = 0;
        try {
            JSONObject managedUnmanagedComponentsJSON = getManagedAndUnManagedComponentsCount(customerId, loginId);
            managedEDRComponentsCount = managedUnmanagedComponentsJSON.optInt("managed_component");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSummaryHandler", exp);
        }
        return managedEDRComponentsCount;
    }

    /**
     * Maps COMPONENT_STATUS groups to JSON: status 1 becomes managed_component and status 3
     * becomes un_managed_component. Other statuses are dropped, and a status with no rows gets no
     * key. The query is built outside the try, so a failure there reaches the caller instead of
     * being logged.
     */
    public JSONObject getManagedAndUnManagedComponentsCount(long customerId, Long loginId) {
        JSONObject componentJSON = new JSONObject();
        SelectQuery selectQuery = getManagedAndUnManagedComponentsCountSQ(customerId, loginId);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Integer type = (Integer) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                if (type != null) {
                    if (type == 1) {
                        componentJSON.put("managed_component", count);
                    } else if (type == 3) {
                        componentJSON.put("un_managed_component", count);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in getting managed and unManaged components count", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....", ex);
            }
        }
        return componentJSON;
    }

    /**
     * The login ID comes from the caller, and the RBCA call here is not wrapped in a try, so its
     * exceptions propagate. Grouping by COMPONENT_STATUS yields one (status, count) row per
     * status.
     */
    public SelectQuery getManagedAndUnManagedComponentsCountSQ(long customerId, Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        Column componentStatus = new Column("ManagedEDRComponent", "COMPONENT_STATUS");
        Column componentStatusCount = componentStatus.count();
        query.addSelectColumn(componentStatus);
        query.addSelectColumn(componentStatusCount);
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, getCustomerCriteria(customerId));
        List grpByList = new ArrayList();
        grpByList.add(componentStatus);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Reads un_healthy_components from EDRInfectedComponentHandler's result and unboxes it. A
     * missing key gives null, which fails on unboxing; that failure, like any other exception, is
     * logged and turned into 0.
     */
    public int getInfectedComponentsCount(long customerId, Long loginId) {
        try {
           return (Integer) EDRInfectedComponentHandler.getInstance().getInfectedComponentCount(customerId,loginId).get("un_healthy_components");
        } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception while getting the infected component count", e);
        return 0;
        }
    }

    /**
     * Loads all EDRServerInfo rows and returns WINDOWS_AGENT_VERSION from the row getRow gives for
     * that table; data-access failures propagate.
     */
    public String latestAgentVersionFinder() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRServerInfo"));
        sq.addSelectColumn(new Column("EDRServerInfo", "*"));
        DataObject DO = SyMUtil.getPersistence().get(sq);
        Row edrServerInfoRow = DO.getRow("EDRServerInfo");
        String latestAgentVersion = (String) edrServerInfoRow.get("WINDOWS_AGENT_VERSION");
        return latestAgentVersion;
    }

    /**
     * Counts the customer's Resource rows joined to CustomGroup with GROUP_TYPE 1 and
     * GROUP_CATEGORY matched against {1, 5} using operator code 8. DBUtil.getRecordCount runs the
     * query, and failures propagate.
     */
    public int getSTAndSTUniqueCGCount(Long customerID) throws Exception {
        SelectQuery sQ = new SelectQueryImpl(new Table("Resource"));
        sQ.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
        sQ.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria customerIDCri = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, 0);
        Criteria groupTypeCri = new Criteria(new Column("CustomGroup", "GROUP_TYPE"), 1, 0);
        Criteria groupCategoryCri = new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), new int[]{1, 5}, 8);
        sQ.setCriteria(customerIDCri.and(groupTypeCri).and(groupCategoryCri));
        return DBUtil.getRecordCount(sQ);
    }

    /**
     * Collects the DOMAIN_NETBIOS_NAME values of resources that have a ManagedComputer row,
     * grouped so each name appears once, with no customer or login filter. The list is stored
     * under the single key domainlist; if the query fails before that put, the returned map is
     * empty.
     */
    public Map getAvailableDomainsNames() {
        SelectQuery query = new SelectQueryImpl(new Table("Resource"));
        Column domainName = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        query.addSelectColumn(domainName);
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        List grpByList = new ArrayList();
        grpByList.add(domainName);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Map domainsMap = new HashMap();
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            ArrayList domains = new ArrayList();
            while (ds.next()) {
                String type = (String) ds.getValue(1);
                domains.add(type);
            }
            domainsMap.put("domainlist", domains);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while EDR Domains list", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while EDR Domains list", ex);
            }
        }
        return domainsMap;
    }

    /**
     * Returns Criteria with Customer ID
     *
     * @param customerId
     * @return customerIdCriteria
     */
    public Criteria getCustomerCriteria(long customerId) {
        // Filters on ManagedEDRComponent, so any query given this criteria must include that
        // table; the detection summary, failure counts and component counts in this class all rely
        // on it.
        Criteria customerIdCriteria = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerId, 0);
        return customerIdCriteria;
    }

    /**
     * Returns Criteria with customer id based on Event Table
     *
     * @param customerId
     * @return customerIdCriteria
     */
    public Criteria getEventCustomerCriteria(long customerId) {
        // Same customer filter on EDRSuspiciousEvent.CUSTOMER_ID, for queries that include the
        // event table instead of the component table.
        Criteria customerIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, 0);
        return customerIdCriteria;
    }

    /**
     * Join between Component table and suspicious event table
     *
     * @return componentToEventJoin
     */
    public Join getComponentToEventJoin() {
        // getEdrDetectionsCountSQ adds this join to attach events to components, and its
        // TICKET_STATUS counts are taken through it.
        Join componentToEventJoin = new Join("ManagedEDRComponent", "EDRSuspiciousEvent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1);
        return componentToEventJoin;
    }

    /**
     * Join between suspicious event table and component table
     *
     * @return componentToEventJoin
     */
    public Join getEventToComponentJoin() {
        // Mirror of getComponentToEventJoin with EDRSuspiciousEvent as the base table, for queries
        // that start from events.
        Join componentToEventJoin = new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1);
        return componentToEventJoin;
    }

    /**
     * Returns criteria to obtain events based on attack status.
     *
     * @return attackStatusCriteria
     */
    public Criteria getAliveAttackCriteria() {
        Criteria attackStatusCriteria = new Criteria(new Column("EDRSuspiciousEvent", "ATTACK_STATUS"), 1, 0);
        return attackStatusCriteria;
    }

    /**
     * Returns criteria with Component Id
     *
     * @param componentID
     * @return componentIdCriteria
     */
    public Criteria getComponentIDCriteria(Long componentID) {
        Criteria componentIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentID, 0);
        return componentIdCriteria;
    }

    /**
     * Counts COMPONENT_ID rows in ManagedEDRComponentToErrCode per (ERROR_CODE,
     * ERROR_EXTENDED_DATA) pair across all customers, since no criteria is set.
     */
    private SelectQuery getErrorCodeSummarySQ() {
        SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponentToErrCode"));
        Column errorCodeRow = new Column("ManagedEDRComponentToErrCode", "ERROR_CODE");
        Column extDataRow = new Column("ManagedEDRComponentToErrCode", "ERROR_EXTENDED_DATA");
        Column componentsCount = new Column("ManagedEDRComponentToErrCode", "COMPONENT_ID").count();
        query.addSelectColumn(errorCodeRow);
        query.addSelectColumn(extDataRow);
        query.addSelectColumn(componentsCount);
        List grpByList = new ArrayList();
        grpByList.add(errorCodeRow);
        grpByList.add(extDataRow);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;
    }

    /**
     * Keys each count by error code and extended data joined with a hyphen. For example, code 12
     * with data "x" and 3 components gives "12-x": 3. A null extended data becomes "12-null"
     * through string concatenation and shares a key with the literal text "null"; a later put
     * overwrites the earlier one.
     */
    public JSONObject getErrorCodeSummary() {
        JSONObject errorCodeSummary = new JSONObject();
        SelectQuery selectQuery = getErrorCodeSummarySQ();
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Integer errorCode = (Integer) ds.getValue(1);
                String extData = (String) ds.getValue(2);
                Integer componentsCount = (Integer) ds.getValue(3);
                errorCodeSummary.put(errorCode + "-" + extData, componentsCount);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get errorCode summary details", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " Exception while get errorCode summary details ....", ex);
            }
        }
        return errorCodeSummary;
    }

    /**
     * Counts ManagedComputer rows joined to Computer and Resource. The filter starts from
     * OS_PLATFORM 1, passes through EDRSelectiveEnableUtil, and is then ANDed with the applicable
     * OS-version criteria. The criteria is set before the RBCA wrapper runs, and the wrapped query
     * is what DBUtil.getRecordCount counts; failures propagate.
     */
    public int getDCManagedComputersCount() throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
        sq.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "rowCount").count());
        sq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        sq.addJoin(new Join("Computer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        Criteria criteria = new Criteria(new Column("Computer", "OS_PLATFORM"), 1, 0);
        criteria = EDRSelectiveEnableUtil.getInstance().getDCManagedComputersCri(criteria);
        criteria = criteria.and(EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
        sq.setCriteria(criteria);
        sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
        return DBUtil.getRecordCount(sq);
    }

    /**
     * Returns the distinct domain names of the customer's resources that have ManagedComputer and
     * Computer rows and pass setDomainCriteria, read back through the alias DOMAIN_NAME. Both
     * joins must be in place before setDomainCriteria runs, because it adds conditions on Computer
     * and ManagedComputer columns.
     */
    public List getDomainsList(Long customerID, Long loginId) throws Exception {
        List domainsList = new ArrayList();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        Column netBiosName = new Column("Resource", "DOMAIN_NETBIOS_NAME");
        Column domainName = netBiosName.distinct();
        domainName.setColumnAlias("DOMAIN_NAME");
        query.addSelectColumn(domainName);
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
        query = setDomainCriteria(query, loginId);
        // A login without the All_Managed_Computer role is limited to resources mapped to it in
        // UserResourceMapping. The user condition is ANDed onto the criteria accumulated so far,
        // so the earlier customer and domain conditions stay in force.
        boolean isAdmin = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
        if (!isAdmin) {
            query.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
            query.setCriteria(query.getCriteria().and(userCriteria));
        }
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
        while (ds.next()) {
            String domain = (String) ds.getValue("DOMAIN_NAME");
            domainsList.add(domain);
        }

        return domainsList;
    }

    /**
     * Adds, in order: OS_PLATFORM 1 on Computer; when the addon status is 2, the EDR component
     * join plus a COMPONENT_ID condition with null and operator code 1; MANAGED_STATUS 61 on
     * ManagedComputer; and the applicable OS-version criteria. It returns the same query object it
     * received, and that query must already join Computer and ManagedComputer.
     */
    public SelectQuery setDomainCriteria(SelectQuery selectQuery, Long loginId) {
        int addonStatus = getAddonStatus();
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("Computer", "OS_PLATFORM"), 1, 0));
        if (addonStatus == 2) {
            selectQuery.addJoin(new Join("ManagedComputer", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), null, 1));
        }
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
        return selectQuery;
    }

    /**
     * Reads the addon status for the customer from CustomerInfoUtil, not for any customer ID the
     * caller holds. On failure it logs and returns 0, which skips the status-2 branch in
     * setDomainCriteria.
     */
    private int getAddonStatus() {
        int adddonStatus = 0;
        try {
            adddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured while fetching addon status for EDRComponentViewController", exp);
        }
        return adddonStatus;
    }

    /**
     * Counts the customer's Resource rows joined to ManagedEDRComponent by RESOURCE_ID, with no
     * RBCA step. The count column counts joined rows, so a resource with several component rows
     * adds one per row.
     */
    public int getEDRManagedComponentsCount(Long customerID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addSelectColumn(new Column("Resource", "RESOURCE_ID", "rowCount").count());
        sq.addJoin(new Join("Resource", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        sq.setCriteria(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, 0));
        return DBUtil.getRecordCount(sq);
    }

    /**
     * Loads every BranchOfficeDetails row and returns their BRANCH_OFFICE_NAME values, or an empty
     * list when the table has no rows; the query carries no customer filter.
     */
    public List getBranchOfficeList(Long customerID) throws DataAccessException {
        List<String> boList = new ArrayList();
        SelectQuery sQ = new SelectQueryImpl(new Table("BranchOfficeDetails"));
        sQ.addSelectColumn(new Column("BranchOfficeDetails", "*"));
        DataObject doj = SyMUtil.getPersistence().get(sQ);
        if (doj.isEmpty() != true) {
            boList = DBUtil.getColumnValuesAsList(doj.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");
        }
        return boList;
    }

    /**
     * Counts the customer's Resource rows that have an EDRSEComputers row. The scoping call is
     * EDRRBCAUtil.getEDRRBCAUsingCG rather than the getRBCAQueryUsingCG used elsewhere in this
     * class, and failures propagate.
     */
    public int getEDREnabledComputersCount(long customerID) throws Exception {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addSelectColumn(new Column("Resource", "RESOURCE_ID").count());
        sq.addJoin(new Join("Resource", "EDRSEComputers", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        sq.setCriteria(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, 0));
        sq = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(sq, loginId);
        int count = DBUtil.getRecordCount(sq);
        return count;
    }
}
