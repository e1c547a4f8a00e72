/*
 * Tracks evaluation usage counters and promo state for the EDR module. Each counter is a row of
 * the EDRParam table, keyed by PARAM_NAME, with a numeric count stored as a string in PARAM_VALUE.
 * addEvalTrackerValues creates a counter at 1 or increments it. getEDREvalTraceData reads a fixed
 * set of counters back into one JSON object. getPromoJSON reads the promo state from the promo API
 * without touching the database, and callers reach all three through the lazily created instance
 * from getInstance.
 */
package com.me.edr.core.evaltracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDREvalTrackerHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    /**
     * Created on the first getInstance call and reused after that; nothing else assigns it.
     */
    private static EDREvalTrackerHandler handler;
    /**
     * Starting count, stored as a string, for a counter row seen for the first time.
     */
    public static final String DEFAULT_PARAMS_VALUE = "1";
    /**
     * Step added to an existing counter on each addEvalTrackerValues call.
     */
    public static final int INCREMENTAL_COUNT_PARAMS_VALUE = 1;

    public static final String INCIDENT_VIEW = "incident_view";
    /**
     * Stored names must match this exact text, including the trailing space, for the IN query in
     * getEDREvalTraceData to find the row.
     */
    public static final String NGAV_VIEW = "ngav_view ";
    public static final String ARW_VIEW = "arw_view ";
    public static final String COMPONENT_VIEW = "components_view";
    public static final String POLICY_VIEW = "policy_view";
    /**
     * Never queried; used only as the output key that replaces incident_view.
     */
    public static final String DETECTIONS_VIEW = "detections_view";
    public static final String ALERT_TREE_VIEW = "alert_tree_view";

    public static EDREvalTrackerHandler getInstance() {
        if (handler == null) {
            handler = new EDREvalTrackerHandler();
        }
        return handler;
    }

    /**
     * This method is to fetch all the required evaluation traces
     *
     * @return a JSONObject of eval trace data
     */
    public JSONObject getEDREvalTraceData() throws DataAccessException {
        SelectQuery query   = new SelectQueryImpl(Table.getTable("EDRParam"));
        Column selColumn    = new Column("EDRParam", "*");
        query.addSelectColumn(selColumn);
        // Only these six names are fetched, so rows for detections_view or any other name are
        // ignored.
        query.setCriteria(new Criteria(new Column("EDRParam", "PARAM_NAME"), new String[]{"incident_view", "components_view", "policy_view", "alert_tree_view", NGAV_VIEW, ARW_VIEW}, QueryConstants.IN, false));
        // A DataAccessException here goes to the caller, while parsing errors below are only
        // logged.
        DataObject DO = SyMUtil.getPersistence().get(query);
        JSONObject evalTraceJson = new JSONObject();
        try {
            if (!DO.isEmpty()) {
                Iterator edrParamIt = DO.getRows("EDRParam");
                while (edrParamIt.hasNext()) {
                    Row edrParamRow = (Row) edrParamIt.next();
                    String param_name = (String) edrParamRow.get("PARAM_NAME");
                    // incident_view is reported under the key detections_view, e.g. a row
                    // (incident_view, "7") yields {"detections_view": 7}.
                    if (param_name.equals(INCIDENT_VIEW)) {
                        param_name = DETECTIONS_VIEW;
                    }
                    // A non-numeric value throws and ends the loop, and the keys added up to that
                    // point are still returned.
                    Integer param_value = Integer.valueOf((String) edrParamRow.get("PARAM_VALUE"));
                    evalTraceJson.put(param_name, param_value);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching Eval-tracker data", ex);
        }
        return evalTraceJson;

    }

    public EDREvalTrackerBean addEvalTrackerValues(EDREvalTrackerBean evalTracker) {
        try {
            String paramName = evalTracker.getParam_name();
            Criteria paramNameCriteria = new Criteria(new Column("EDRParam", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRParam", paramNameCriteria);
            // No row yet: insert one with value "1" and report that value on the bean.
            if (DO.isEmpty()) {
                Row paramsRow = new Row("EDRParam");
                paramsRow.set("PARAM_NAME", evalTracker.getParam_name());
                paramsRow.set("PARAM_VALUE", DEFAULT_PARAMS_VALUE);
                evalTracker.setParam_value(DEFAULT_PARAMS_VALUE);
                DO.addRow(paramsRow);
                SyMUtil.getPersistence().add(DO);
            } else {
                Row paramsRow = DO.getRow("EDRParam");
                // Existing row: the stored string is parsed and incremented, e.g. "4" becomes 5
                // and is saved back as "5".
                int countInInt = Integer.parseInt((String) paramsRow.get("PARAM_VALUE")) + INCREMENTAL_COUNT_PARAMS_VALUE;
                String countInString = String.valueOf(countInInt);
                paramsRow.set("PARAM_VALUE", countInString);
                evalTracker.setParam_value(countInString);
                DO.updateRow(paramsRow);
                SyMUtil.getPersistence().update(DO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while adding EvalTracker value", e);
        }
        return evalTracker;
    }

    /**
     * Builds the promo state, where licensePendingDate carries 1 if the add-on has been enabled at
     * least once and 0 otherwise.
     */
    public JSONObject getPromoJSON() {
        JSONObject promoJSON = new JSONObject();
        promoJSON.put("PROMO_LICENSE_STATE", EDRApiFactoryProvider.getEDRPromoAPI().getPromoState());
        Integer promoOneTimeCheck = EDRApiFactoryProvider.getEDRPromoAPI().isAddonEnabledAtleastOnce() ? 1 : 0;
        promoJSON.put("licensePendingDate", promoOneTimeCheck);
        return promoJSON;
    }
}
