/*
 * Stores health reports sent by EDR components and summarises the stored data across components.
 * addOrUpdateHealthReport handles one message. A nonzero error code only updates the error code
 * and component status. A message without a Health section goes to the flat EDRComponentHealth
 * table through updateHealthReport. A Health section is staged into per-component engine, queue,
 * telemetry and NextGenAV rows inside one DataObject, which a final persistence call writes. An
 * EDRParam row named HEALTHTRACKING_CODE, looked up by name only and so shared by every component,
 * records which report format has been seen, so the order in which messages arrive decides where
 * later ones go. getHealthTrackingJSON and populateHealthTrackingData run grouped aggregate
 * queries filtered on LAST_CONTACT_TIME against now and one day earlier, then fold the rows into
 * per-type JSON summaries, while getHealthTrackingDataTemp summarises the flat table.
 */
package com.me.edr.core.health;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRHealthTrackingHandler {
    /**
     * Named logger for this class; every catch block here except the one in
     * checkIfHealthTrackingInfoExist writes a SEVERE entry to it before swallowing or rethrowing.
     */
    private static Logger logger=Logger.getLogger("EDRHealthLogger");
    /**
     * Single instance handed out by getInstance; the class holds no other instance state, so each
     * method works only on its arguments and the database.
     */
    private static EDRHealthTrackingHandler handler=null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EDRHealthTrackingHandler getInstance()
    {
        if(handler==null)
        {
            handler=new EDRHealthTrackingHandler();
        }
        return handler;
    }

    /**
     * Handles one component report. componentId comes from the message itself, and the other three
     * header values are read before the try block. A message missing ReportingTime, ErrorCode or
     * ProtectionStatus therefore throws a JSONException to the caller, while any failure after
     * that point is only logged. On a nonzero ErrorCode the method returns right after the error
     * bookkeeping and never touches the EDRParam flag or the health tables.
     */
    public void addOrUpdateHealthReport(EDRMessage message) {

        long componentId = message.componentId;
        Long reportingTime =  message.messageBody.getLong("ReportingTime");
        long errorCode = message.messageBody.getLong("ErrorCode");
        Boolean protectionStatus = message.messageBody.getBoolean("ProtectionStatus");
        try{
            // If ErrorCode is Present.
            if(errorCode!=0){
                // The reported code is stored for the component first, whether protection is on or
                // off.
                EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(componentId, (int) errorCode,null);
                // Protection still on: the component gets status 1 and the localized text looked
                // up for code 0, although the nonzero code stays recorded. With protection off it
                // gets status 4 and the text for the reported code.
                if(protectionStatus){
                EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId,1,
                            I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(0),new Object[0]));
                }else{
                    EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId,4,
                            I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal((int) errorCode),new Object[0]));
                }
                // Code 49 also carries Health.Driver, whose DriverCrashAddress is stored through
                // updateDriverStalledState. If that object is missing, the exception is caught and
                // logged below, after the error code and status have already been saved.
                if(errorCode == 49){
                    JSONObject driverObject = message.messageBody.getJSONObject("Health").getJSONObject("Driver");
                    updateDriverStalledState(componentId,driverObject);
                }
                return;
            }

            // A message without a Health key is in the flat format that updateHealthReport stores;
            // this flag picks the branch below.
            Boolean oldCode = !message.messageBody.has("Health");
            // The flag row is set to 0 when the first report seen has no Health key, and to 1 as
            // soon as a report with Health arrives. Once it is 1, no path in this method sets it
            // back to 0.
            DataObject tempDO = getHealthTrackingParamInfo();
            Boolean paramRowExist;
            Row paramRow;
            if(tempDO.getRow("EDRParam") != null){
                paramRowExist = true;
                paramRow = tempDO.getRow("EDRParam");
                // Flag still 0: flat reports keep going to updateHealthReport without rewriting
                // the flag, while a Health report flips it to 1 and continues.
                if(Long.parseLong(paramRow.get("PARAM_VALUE").toString()) == 0){
                    if(oldCode){
                        updateHealthReport(message);
                        return;
                    }
                    paramRow.set("PARAM_VALUE",1);
                }
            }
            else{
                // No flag row yet, so this report decides its starting value. For a flat report
                // the row is added as 0 after updateHealthReport has run. Because that method logs
                // its failures instead of throwing, the flag is stored even when the report itself
                // was not.
                paramRowExist = false;
                paramRow = new Row("EDRParam");
                paramRow.set("PARAM_NAME","HEALTHTRACKING_CODE");
                if(oldCode){
                    paramRow.set("PARAM_VALUE",0);
                    updateHealthReport(message);
                    tempDO.addRow(paramRow);
                    SyMUtil.getPersistence().add(tempDO);
                    return;
                }
                paramRow.set("PARAM_VALUE",1);
            }
            // Reached by every Health report and, once the flag is 1, by flat reports too. The
            // flag is written before any health data, so it stays 1 even if staging below fails.
            // An existing row already at 1 is rewritten with the same value.
            if(paramRowExist){
                tempDO.updateRow(paramRow);
                SyMUtil.getPersistence().update(tempDO);
            }
            else{
                tempDO.addRow(paramRow);
                SyMUtil.getPersistence().add(tempDO);
            }


            // For success + Protection On
            if(errorCode==0 && (protectionStatus==true)) {
                // Nonzero codes returned earlier, so errorCode is always 0 here and
                // ProtectionStatus alone picks this branch or the else. One query loads this
                // component's tracking row together with its engine, queue, telemetry and
                // NextGenAV rows, joined on COMPONENT_ID. The helpers below only find or stage
                // rows inside this DataObject, so nothing reaches the database until the
                // persistence call after them.
                SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
                sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));
                sq.addSelectColumn(new Column("EDRComponentEngineHealth", "*"));
                sq.addSelectColumn(new Column("EDRComponentQueueHealth", "*"));
                sq.addSelectColumn(new Column("EDRComponentTelemetry", "*"));
                sq.addSelectColumn(new Column("EDRNextGenAVMetrics", "*"));
                sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentEngineHealth", new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, 1));
                sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentQueueHealth", new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, 1));
                sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRComponentTelemetry", new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, 1));
                sq.addJoin(new Join("EDRComponentHealthTrackingInfo", "EDRNextGenAVMetrics", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));

                sq.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo","COMPONENT_ID"), componentId, 0));
                DataObject dataObject = SyMUtil.getPersistence().get(sq);

                // Health.Performance and Health.Queue are required, and getJSONObject throws when
                // either is absent. A flat report arriving after the flag became 1 throws at this
                // point because it has no Health key. NextGenAV is optional: optJSONObject returns
                // null when the key is missing.
                JSONObject performanceObject = message.messageBody.getJSONObject("Health").getJSONObject("Performance");
                JSONObject queueObject = message.messageBody.getJSONObject("Health").getJSONObject("Queue");
                JSONObject ngAvObject = message.messageBody.getJSONObject("Health").optJSONObject("NextGenAV");
                // Update EDRComponentEngineHealth
                addOrUpdateComponentEngineHealth(performanceObject, dataObject,componentId);
                // Update EDRComponentQueue
                addOrUpdateComponentHealthQueue(queueObject, dataObject,componentId);

                // Telemetry staging reads Health.Telemetry, which must also be present. Because a
                // throw in any helper skips the write below, staged rows are never stored
                // partially.
                addOrUpdateComponentTelemetry(message,dataObject,componentId,errorCode);

                if (ngAvObject != null) {
                    // Update to EDRNextGenAVMetrics table
                    addOrUpdateNextGenMetrics(ngAvObject, dataObject, componentId);
                }
                // The joined query returned no tracking row for this component.
                Row healthTrackingInfoRow = dataObject.getRow("EDRComponentHealthTrackingInfo");
                if(healthTrackingInfoRow == null) {
                // A second, plain query is run. If it finds the row, that row gets the reporting
                // time and is updated on its own; otherwise a new tracking row is staged into
                // dataObject. Either way the staged DataObject is then written with add.
                DataObject healthTrackingDO = checkIfHealthTrackingInfoExist(componentId);
                    if(!healthTrackingDO.isEmpty()){
                        healthTrackingInfoRow = healthTrackingDO.getRow("EDRComponentHealthTrackingInfo");
                        healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                        healthTrackingDO.updateRow(healthTrackingInfoRow);
                        SyMUtil.getPersistence().update(healthTrackingDO);

                    }else{
                     healthTrackingInfoRow = new Row("EDRComponentHealthTrackingInfo");
                    healthTrackingInfoRow.set("COMPONENT_ID", componentId);
                    healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                    dataObject.addRow(healthTrackingInfoRow);

                }
                    // add writes the staged child rows and, in the no-row case, the new tracking
                    // row.
                    SyMUtil.getPersistence().add(dataObject);
                }else{
                    // for the normal case
                    // Update EDRComponentHealthTrackingInfo in the Data Object
                healthTrackingInfoRow.set("LAST_CONTACT_TIME", reportingTime);
                // Normal case: LAST_CONTACT_TIME takes the component's own ReportingTime, not
                // server time. The summary queries filter on this column, so a component only
                // shows up in summaries while that time falls within their one-day bounds.
                dataObject.updateRow(healthTrackingInfoRow);
                SyMUtil.getPersistence().update(dataObject);
            }
            // Delete the component's error code
                EDRComponentRegistrationUtil.getInstance().deleteErrorCode(componentId);
                // The stored error code is cleared and the status set to 1 with the code-0 text
                // only after the health data was written. A failure above skips both steps and
                // leaves any earlier error state in place.
                EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId,1,
                        I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(0),new Object[0]));

            }else{
                // Success report with protection off: code 0 itself is recorded as the component's
                // error code and the status becomes 4 with the code-0 text. No health tables are
                // written.
                EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(componentId, (int) errorCode,null);
                EDRComponentRegistrationUtil.getInstance().updateComponentStatus(componentId,4,
                        I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal((int) errorCode),new Object[0]));
                if(errorCode == 49){
                    JSONObject driverObject = message.messageBody.getJSONObject("Health").getJSONObject("Driver");
                    updateDriverStalledState(componentId,driverObject);
                }
            }
                logger.log(Level.INFO,"Success Updating Agent Data to Server-ComponentId:",componentId);
        } catch (Exception exp){
            // Every failure after the header reads ends here. It is logged with the component ID
            // and not rethrown, so callers cannot tell a stored report from a dropped one.
            logger.log(Level.SEVERE,String.format("Error Updating Agent Data to Server-ComponentId:%s", componentId),exp);
        }
    }

    /**
     * Stores the DriverCrashAddress of a code-49 report in this component's EDRComponentTelemetry
     * row, inserting the row when none exists. It goes through getPersistenceLite rather than
     * getPersistence. A missing or non-numeric DriverCrashAddress throws a JSONException to the
     * caller, and the next successful Health report clears the value again, because
     * addOrUpdateComponentTelemetry sets DRIVER_CRASH_ADDRESS to null.
     */
    public void updateDriverStalledState(Long componentId,JSONObject driverObject) throws Exception
    {
                SelectQuery sq = updateDriverStalledStateSQ(componentId);
                DataObject DO = SyMUtil.getPersistenceLite().get(sq);
                if (DO.isEmpty()) {
                    // A row created here holds only the ID and the address; the cleanup times and
                    // DB_SPACE are filled later by addOrUpdateComponentTelemetry.
                    Row componentTelemetryRow = new Row("EDRComponentTelemetry");
                    componentTelemetryRow.set("COMPONENT_ID", componentId);
                    componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", driverObject.getLong("DriverCrashAddress"));
                    DO.addRow(componentTelemetryRow);
                    SyMUtil.getPersistenceLite().add(DO);
                }else{
                    // getRow takes the first matching row, so one telemetry row per component is
                    // expected.
                    Row componentTelemetryRow = DO.getRow("EDRComponentTelemetry");
                    componentTelemetryRow.set("DRIVER_CRASH_ADDRESS", driverObject.getLong("DriverCrashAddress"));
                    DO.updateRow(componentTelemetryRow);
                    SyMUtil.getPersistenceLite().update(DO);
                }
    }

    /**
     * Builds a query for every EDRComponentTelemetry column of one component, matched on
     * COMPONENT_ID.
     */
    public SelectQuery updateDriverStalledStateSQ(Long componentId)
    {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentTelemetry"));
        Column edrComponentTelemetry = new Column("EDRComponentTelemetry", "*");
       sq.addSelectColumn(edrComponentTelemetry);
        sq.setCriteria(new Criteria(new Column("EDRComponentTelemetry", "COMPONENT_ID"), componentId, 0));

        return sq;
    }
    /**
     * Stages this component's telemetry row inside dataObject from Health.Telemetry without
     * writing it. AvgCleanUptimeTaken and MaxCleanUptimeTaken must be numeric for getLong.
     * DbUsedSpace goes through optString, which yields an empty string when the key is absent, so
     * Double.parseDouble throws NumberFormatException. Any failure is logged and rethrown wrapped,
     * which stops the caller before its persistence call. The errorCode parameter is not read.
     */
    public void addOrUpdateComponentTelemetry(EDRMessage message,DataObject dataObject,Long componentId,long errorCode) throws Exception {
        try{
        JSONObject telemetryObject = message.messageBody.getJSONObject("Health").getJSONObject("Telemetry");
            Row componentTelemetryRow = (Row) dataObject.getRow("EDRComponentTelemetry");
            if(componentTelemetryRow == null) {
                componentTelemetryRow = new Row("EDRComponentTelemetry");
                componentTelemetryRow.set("COMPONENT_ID", componentId);
                componentTelemetryRow.set("AVG_CLEANUP_TIME", telemetryObject.getLong("AvgCleanUptimeTaken"));
                componentTelemetryRow.set("MAX_CLEANUP_TIME", telemetryObject.getLong("MaxCleanUptimeTaken"));
                componentTelemetryRow.set("DB_SPACE", Double.parseDouble(telemetryObject.optString("DbUsedSpace")));
                // Both branches reset DRIVER_CRASH_ADDRESS to null, so a successful report removes
                // the address that updateDriverStalledState saved for a code-49 report.
                componentTelemetryRow.set("DRIVER_CRASH_ADDRESS",null);
                dataObject.addRow(componentTelemetryRow);
            }else {
                    componentTelemetryRow.set("AVG_CLEANUP_TIME", telemetryObject.getLong("AvgCleanUptimeTaken"));
                    componentTelemetryRow.set("MAX_CLEANUP_TIME", telemetryObject.getLong("MaxCleanUptimeTaken"));
                    componentTelemetryRow.set("DB_SPACE", Double.parseDouble(telemetryObject.optString("DbUsedSpace")));
                    componentTelemetryRow.set("DRIVER_CRASH_ADDRESS",null);
                    dataObject.updateRow(componentTelemetryRow);
            }
        }catch (Exception e){
        logger.log(Level.SEVERE,"Error while Updating EDRComponentQueue Table in EDRHealthTrackingHandler",e);
        throw new Exception(e);
        }
    }
    /**
     * Stages one EDRComponentQueueHealth row per key of the Queue object, typed by the value
     * QUEUE_MAPPING gives for that key. An existing row is found inside dataObject by QUEUE_TYPE
     * alone, which is enough because dataObject was loaded for a single component. Each entry
     * needs a numeric Health, and FilesInDir, AvgLag and MaxLag that parse as doubles; otherwise
     * the exception is logged and rethrown wrapped.
     */
    public void addOrUpdateComponentHealthQueue(JSONObject queueObject,DataObject dataObject,Long componentId) throws Exception {
        try{
        // names() returns null for an empty JSONObject, so an empty Queue section fails on the
        // length call and aborts the whole report.
        JSONArray queueObjectKeys = queueObject.names();
            for(int i=0; i < queueObjectKeys.length(); i++){
                String key = queueObjectKeys.getString(i);
                JSONObject currObject = queueObject.getJSONObject(key);
                // A key that QUEUE_MAPPING does not contain gives a null type, which is then used
                // both for the lookup and as the stored QUEUE_TYPE.
                Object queueType = EDRHealthTrackingConstants.QUEUE_MAPPING.get(key);

                Criteria queueTypeCriteria = new Criteria(new Column("EDRComponentQueueHealth", "QUEUE_TYPE"), queueType ,0);
                Row componentQueueHealthRow = (Row) dataObject.getRow("EDRComponentQueueHealth", queueTypeCriteria);
                if(componentQueueHealthRow == null) {
                    componentQueueHealthRow = new Row("EDRComponentQueueHealth");
                    componentQueueHealthRow.set("COMPONENT_ID", componentId);
                    componentQueueHealthRow.set("FILE_DIRECTORY_COUNT", Double.parseDouble(currObject.optString("FilesInDir")));
                    componentQueueHealthRow.set("AVG_LAG", Double.parseDouble(currObject.optString("AvgLag")));
                    componentQueueHealthRow.set("MAX_LAG", Double.parseDouble(currObject.optString("MaxLag")));
                    componentQueueHealthRow.set("QUEUE_HEALTH_STATUS", currObject.getLong("Health"));
                    componentQueueHealthRow.set("VERSION", currObject.optString("Version"));
                    // QUEUE_TYPE is set only on new rows, because an existing row was found by
                    // this same value.
                    componentQueueHealthRow.set("QUEUE_TYPE", queueType);
                    dataObject.addRow(componentQueueHealthRow);
                } else {
                    componentQueueHealthRow.set("FILE_DIRECTORY_COUNT", Double.parseDouble(currObject.optString("FilesInDir")));
                    componentQueueHealthRow.set("AVG_LAG", Double.parseDouble(currObject.optString("AvgLag")));
                    componentQueueHealthRow.set("MAX_LAG", Double.parseDouble(currObject.optString("MaxLag")));
                    componentQueueHealthRow.set("QUEUE_HEALTH_STATUS", currObject.getLong("Health"));
                    componentQueueHealthRow.set("VERSION", currObject.optString("Version"));
                    dataObject.updateRow(componentQueueHealthRow);
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE,"Error while Updating EDRComponentQueue Table in EDRHealthTrackingHandler",e);
            throw new Exception(e);
        }
    }

    /**
     * Stages one EDRComponentEngineHealth row per key of the Performance object, typed through
     * ENGINE_MAPPING and matched to an existing row in dataObject by ENGINE_TYPE. AvgCPU, MaxCPU,
     * AvgRAM, MaxRAM and DumpCount are parsed from optString, so a missing one throws
     * NumberFormatException, and Health must be numeric for getLong. Failures are logged and
     * rethrown wrapped, so the caller stops before writing anything.
     */
    public void addOrUpdateComponentEngineHealth(JSONObject performanceObject,DataObject dataObject,Long componentId) throws Exception {
        try {
            // As with the queue section, an empty Performance object makes names() return null and
            // the loop throws.
            JSONArray performanceObjectKeys = performanceObject.names();
            for (int i = 0; i < performanceObjectKeys.length(); i++) {
                String key = performanceObjectKeys.getString(i);
                JSONObject currObject = performanceObject.getJSONObject(key);
                Object engineType = EDRHealthTrackingConstants.ENGINE_MAPPING.get(key);

                Criteria componentHealthType = new Criteria(new Column("EDRComponentEngineHealth", "ENGINE_TYPE"), engineType, 0);
                Row engineHealthRow = (Row) dataObject.getRow("EDRComponentEngineHealth", componentHealthType);
                if (engineHealthRow == null) {
                    engineHealthRow = new Row("EDRComponentEngineHealth");

                    engineHealthRow.set("COMPONENT_ID", componentId);
                    engineHealthRow.set("AVG_CPU_USAGE", Double.parseDouble(currObject.optString("AvgCPU")));
                    engineHealthRow.set("MAX_CPU_USAGE", Double.parseDouble(currObject.optString("MaxCPU")));
                    engineHealthRow.set("AVG_RAM_USAGE", Double.parseDouble(currObject.optString("AvgRAM")));
                    engineHealthRow.set("MAX_RAM_USAGE", Double.parseDouble(currObject.optString("MaxRAM")));
                    // The raw Health value is stored. The summary methods later count status 1
                    // under good_count, 2 under bad_count and any other value under v_bad_count.
                    engineHealthRow.set("ENGINE_HEALTH_STATUS", currObject.getLong("Health"));
                    engineHealthRow.set("DUMP_COUNT", Double.parseDouble(currObject.optString("DumpCount")));
                    engineHealthRow.set("VERSION", currObject.optString("Version"));
                    // ENGINE_TYPE is written only on insert, since updates locate the row by it.
                    engineHealthRow.set("ENGINE_TYPE", engineType);
                    dataObject.addRow(engineHealthRow);
                } else {
                    engineHealthRow.set("AVG_CPU_USAGE", Double.parseDouble(currObject.optString("AvgCPU")));
                    engineHealthRow.set("MAX_CPU_USAGE", Double.parseDouble(currObject.optString("MaxCPU")));
                    engineHealthRow.set("AVG_RAM_USAGE", Double.parseDouble(currObject.optString("AvgRAM")));
                    engineHealthRow.set("MAX_RAM_USAGE", Double.parseDouble(currObject.optString("MaxRAM")));
                    engineHealthRow.set("ENGINE_HEALTH_STATUS", currObject.getLong("Health"));
                    engineHealthRow.set("DUMP_COUNT", Double.parseDouble(currObject.optString("DumpCount")));
                    engineHealthRow.set("VERSION", currObject.optString("Version"));
                    dataObject.updateRow(engineHealthRow);
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in addOrUpdateComponentEngineHealth method",e);
            throw new Exception(e);
        }
    }
    /**
     * Stages the single NextGenAV row for this component, creating it when dataObject holds none.
     * Both branches fill every column through populateNextGenAvMetricsRow, so new and existing
     * rows carry the same fields. Failures are logged and rethrown wrapped.
     */
    public void addOrUpdateNextGenMetrics(JSONObject ngAvObject, DataObject dataObject, Long componentId) throws Exception {
        try {
            // Without a criterion getRow returns the first row of the table, which is this
            // component's since dataObject was loaded by COMPONENT_ID.
            Row nextGenAvRow = (Row) dataObject.getRow("EDRNextGenAVMetrics");
            if (nextGenAvRow == null) {
                nextGenAvRow = new Row("EDRNextGenAVMetrics");
                populateNextGenAvMetricsRow(nextGenAvRow, ngAvObject, componentId);
                dataObject.addRow(nextGenAvRow);
            } else {
                populateNextGenAvMetricsRow(nextGenAvRow, ngAvObject, componentId);
                dataObject.updateRow(nextGenAvRow);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error in addOrUpdateNextGenMetrics method",e);
            throw new Exception(e);
        }

    }
    /**
     * Copies the NextGenAV fields onto the row; each getInt or getLong throws if its key is
     * missing or not numeric. COMPONENT_ID is rewritten on existing rows with the same value.
     */
    private Row populateNextGenAvMetricsRow(Row nextGenAvRow, JSONObject ngAvObject, Long componentId) {
        nextGenAvRow.set("COMPONENT_ID", componentId);
        nextGenAvRow.set("MC_STATUS", ngAvObject.getInt("MCStatus"));
        nextGenAvRow.set("VERSION_MODEL", ngAvObject.getLong("VersionModel"));
        nextGenAvRow.set("EXE_SCANNED_ML_COUNT", ngAvObject.getLong("ExeScannedMLCount"));
        nextGenAvRow.set("MALWARE_NB_COUNT", ngAvObject.getLong("MalwareNBCount"));
        nextGenAvRow.set("CLP_RULE_VERSION", ngAvObject.getLong("clp_rule_version"));
        nextGenAvRow.set("TOTAL_BEHAVIOURS_INSERTED", ngAvObject.getLong("TotalNoOfBehavioursInserted"));
        nextGenAvRow.set("TOTAL_BEHAVIOURS_INSERTED_CURRENT_DAY", ngAvObject.getLong("NoOfBehavioursInsertedInLast24hrs"));
        // MODIFIED_TIME takes the server's current time rather than the report's ReportingTime.
        // getNextGenMetricsSQ uses this column to choose which rows feed its current-day columns.
        nextGenAvRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
        return nextGenAvRow;
    }

    /**
     * Builds the cross-component health summary as one JSONObject and mirrors each part into the
     * given Properties. Four queries run in turn on one connection: engine groups, queue groups,
     * telemetry aggregates and driver crash addresses. getNextGenAVMetricJSON then opens its own
     * connection for the NextGenAV part. Any exception stops the remaining steps and is logged,
     * and the partly filled JSON is still returned.
     */
    public JSONObject getHealthTrackingJSON(Properties edrIncidentTrackerProperties){
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
      JSONObject healthJSON = new JSONObject();
        try {

            SelectQuery sq = getComponentEngineHealthTrackingSQ();
            conn =  relApi.getConnection();
            ds = relApi.executeQuery(sq, conn);
            // Engine type of the group being accumulated. Starting at 0 means no group is open
            // yet, so rows of a type whose value is 0 would never be flushed.
            Long healthTrackingTypeCounter = 0L;
            JSONObject engineJSON = null;
            String healthPerformanceTypeName = null;
            Double maxRam = 0.0,maxCpu = 0.0;
            // Per-group buffers: each row adds its average and its component count, so
            // calculateAverage can weight the averages. The max values keep the largest value seen
            // in the group.
            ArrayList avgCpu = new ArrayList(), avgRam = new ArrayList(), avgDump = new ArrayList(), componentCount = new ArrayList();
            while(ds.next()){
                Long currEngineType = Long.parseLong(ds.getValue("ENGINE_TYPE").toString());
                Double currAvgRam = Double.parseDouble(ds.getValue("AVG_RAM").toString());
                Double currAvgCpu = Double.parseDouble(ds.getValue("AVG_CPU").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Double currAvgDumpCount = Double.parseDouble(ds.getValue("AVG_DUMP_COUNT").toString());
                Double currMaxRam = Double.parseDouble(ds.getValue("MAX_RAM").toString());
                Double currMaxCpu = Double.parseDouble(ds.getValue("MAX_CPU").toString());
                Long engineHealthStatus = Long.parseLong(ds.getValue("ENGINE_HEALTH_STATUS").toString());

            // Rows are sorted by engine type; flush the previous type's totals when the type changes
            if(healthTrackingTypeCounter != currEngineType) {
                // Flushes the finished group under the name found by reversing ENGINE_MAPPING,
                // with averages weighted by component count. Example: a status-1 row with average
                // CPU 10 over 3 components and a status-2 row with average CPU 20 over 1 component
                // give (10*3 + 20*1) / 4 = 12.5.
                if (healthTrackingTypeCounter != 0) {
                    healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, healthTrackingTypeCounter);
                    engineJSON.put("avg_ram_usage", calculateAverage(avgRam, componentCount));
                    engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu, componentCount));
                    engineJSON.put("max_cpu_usage", maxCpu);
                    engineJSON.put("max_ram_usage", maxRam);
                    engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                    healthJSON.put(healthPerformanceTypeName, engineJSON);
                    edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);

                }
                // Each new group starts with all three buckets at 0, so a status with no rows for
                // this type still appears as 0.
                healthTrackingTypeCounter = currEngineType;
                engineJSON = new JSONObject();
                engineJSON.put("good_count", 0);
                engineJSON.put("bad_count", 0);
                engineJSON.put("v_bad_count", 0);
                maxRam = 0.0;
                maxCpu = 0.0;
                avgCpu = new ArrayList();
                avgRam = new ArrayList();
                avgDump = new ArrayList();
                componentCount = new ArrayList();
            }

                // Each row is one type and status pair, so its COMPONENT_COUNT goes into the
                // bucket for its status.
                if (engineHealthStatus == 1L){
                    engineJSON.put("good_count", ds.getValue("COMPONENT_COUNT"));
                }
                else if(engineHealthStatus == 2L){
                    engineJSON.put("bad_count", ds.getValue("COMPONENT_COUNT"));
                }else{
                    engineJSON.put("v_bad_count", ds.getValue("COMPONENT_COUNT"));
                }

                componentCount.add(currComponentCount);
                avgCpu.add(currAvgCpu);
                avgRam.add(currAvgRam);
                avgDump.add(currAvgDumpCount);

                // Maxima are taken across all status rows of the type, starting from 0.0.
                maxRam = Math.max(maxRam, currMaxRam);
                maxCpu = Math.max(maxCpu, currMaxCpu);
            }
            // The loop only flushes when a different type arrives, so the last type is flushed
            // here. With no rows the tracker is still 0 and nothing is added.
            if ((long) healthTrackingTypeCounter != 0) {
                healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, healthTrackingTypeCounter);
                engineJSON.put("avg_ram_usage", calculateAverage(avgRam, componentCount));
                engineJSON.put("avg_cpu_usage", calculateAverage(avgCpu, componentCount));
                engineJSON.put("max_cpu_usage", maxCpu);
                engineJSON.put("max_ram_usage", maxRam);
                engineJSON.put("avg_dump_count", calculateAverage(avgDump, componentCount));
                healthJSON.put(healthPerformanceTypeName, engineJSON);
                edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
            }


            // Queue groups follow the same pattern with lag and directory count, reusing the
            // tracker reset to 0 and a fresh componentCount list.
            sq = getComponentQueueHealthTrackingSQ();
           ds = relApi.executeQuery(sq, conn);
            JSONObject queueHealthJSON = null;
            String queueTypeName = null;
            healthTrackingTypeCounter = 0l;
            Double maxLag = 0.0;
            ArrayList avgLag = new ArrayList(), avgFileDirectoryCount = new ArrayList();
            componentCount = new ArrayList();
          while(ds.next()){
              Long currQueueType = Long.parseLong(ds.getValue("QUEUE_TYPE").toString());
              Double currAvgLag = Double.parseDouble(ds.getValue("AVG_LAG").toString());
              Double currMaxLag = Double.parseDouble(ds.getValue("MAX_LAG").toString());
              Double currAvgFileDirectoryCount = Double.parseDouble(ds.getValue("AVG_FILE_DIR_COUNT").toString());
              Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
              Long queueHealthStatus = Long.parseLong(ds.getValue("QUEUE_HEALTH_STATUS").toString());

              // Rows are sorted by queue type; flush the previous type's totals when the type changes
              if(healthTrackingTypeCounter != currQueueType) {
                  // Flushes the finished queue type: avg_lag and avg_dir_count are weighted by
                  // component count, and max_lag is the largest group maximum.
                  if (healthTrackingTypeCounter != 0) {
                      queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, healthTrackingTypeCounter);
                      queueHealthJSON.put("avg_lag", calculateAverage(avgLag, componentCount));
                      queueHealthJSON.put("max_lag", maxLag);
                      queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                      healthJSON.put(queueTypeName, queueHealthJSON);
                      edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);

                  }
                  healthTrackingTypeCounter = currQueueType;
                  queueHealthJSON = new JSONObject();
                  queueHealthJSON.put("good_count", 0);
                  queueHealthJSON.put("bad_count", 0);
                  queueHealthJSON.put("v_bad_count", 0);
                  componentCount = new ArrayList();
                  maxLag = 0.0;
                  avgLag = new ArrayList();
                  avgFileDirectoryCount = new ArrayList();
              }

              if(queueHealthStatus == 1L){
                  queueHealthJSON.put("good_count", ds.getValue("COMPONENT_COUNT"));
              }
              else if(queueHealthStatus == 2L){
                  queueHealthJSON.put("bad_count", ds.getValue("COMPONENT_COUNT"));
              }
              else{
                  queueHealthJSON.put("v_bad_count", ds.getValue("COMPONENT_COUNT"));
              }

              componentCount.add(currComponentCount);
              avgLag.add(currAvgLag);
              avgFileDirectoryCount.add(currAvgFileDirectoryCount);

              maxLag = Math.max(maxLag, currMaxLag);

          }
            // Flushes the last queue type, if any queue row was read.
            if ((long) healthTrackingTypeCounter != 0) {
                queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, healthTrackingTypeCounter);
                queueHealthJSON.put("avg_lag", calculateAverage(avgLag, componentCount));
                queueHealthJSON.put("max_lag", maxLag);
                queueHealthJSON.put("avg_dir_count", calculateAverage(avgFileDirectoryCount, componentCount));
                healthJSON.put(queueTypeName, queueHealthJSON);
                edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
            }

            // The telemetry query has no grouping, so at most one row is read. A null aggregate
            // leaves its key out, because org.json removes a key when put is given null.
            sq = getComponentTelemetryHealthTrackingSQ();
            JSONObject telemetryHealthJSON = new JSONObject();
            ds = relApi.executeQuery(sq, conn);
            if(ds.next()){
                telemetryHealthJSON.put("avg_cleanup_time", ds.getValue("AVG_CLEANUP_TIME"));
                telemetryHealthJSON.put("max_cleanup_time", ds.getValue("MAX_CLEANUP_TIME"));
                telemetryHealthJSON.put("avg_db_size", ds.getValue("AVG_DB_SIZE"));
            }

            // Driver rows arrive grouped by crash address and ordered on their count. The first
            // three addresses are joined with commas and every row's count is summed. Example:
            // counts A=5, B=3, C=2 and D=1 give top3_stalled_adrs "A,B,C" and stalled_device_count
            // 11.
            sq = getComponentDriverHealthSQ();
            ds = relApi.executeQuery(sq,conn);
            Long totalStalledState = 0l;
            int count = 0;
            String driverAddressConcatString = "";
            while(ds.next()){
                if(count < 3) {
                    driverAddressConcatString = driverAddressConcatString + (String) ds.getValue("DRIVER_CRASH_ADDRESS")+",";
                }
                count++;
                totalStalledState = totalStalledState + Long.parseLong(ds.getValue("DRIVER_STALLED_STATE_COUNT").toString());
            }
            // Drops the comma appended after the last kept address. With no rows the string is
            // still the initial empty literal, so it is left as is.
            if(driverAddressConcatString != "" && driverAddressConcatString.charAt(driverAddressConcatString.length()-1)==',') {//if last char is ','
                driverAddressConcatString = driverAddressConcatString.substring(0, driverAddressConcatString.length() - 1);//remove last char
            }

            JSONObject driverHealthJSON = new JSONObject();
            driverHealthJSON.put("stalled_device_count",totalStalledState);
            driverHealthJSON.put("top3_stalled_adrs",driverAddressConcatString);

            // Unlike populateHealthTrackingData, this method stores the telemetry and driver parts
            // in the Properties as JSONObjects rather than strings.
            healthJSON.put("TelemetryHealth", telemetryHealthJSON);
            edrIncidentTrackerProperties.put("TelemetryHealth",telemetryHealthJSON);

            healthJSON.put("DriverHealth", driverHealthJSON);
            edrIncidentTrackerProperties.put("DriverHealth",driverHealthJSON);

            // getNextGenAVMetricJSON also stores the string form of this part in the Properties
            // under the same key.
            healthJSON.put("nextGenAVMetrics",getNextGenAVMetricJSON(edrIncidentTrackerProperties));
        }
            catch(Exception exp)
            {
                logger.log(Level.SEVERE,"Exception occurred in EDRHealthTrackingHandler",exp);
            }
            finally {
                // Closes the last DataSet assigned and the shared connection. A failure while
                // closing is logged and does not change the returned JSON.
                try {
                    if(ds!=null) {
                    ds.close();
                    }
                    if(conn!=null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing connection in EDRHealthTrackingHandler" , ex);
                }
            }
        return healthJSON;

    }

    private void getNextGenAVMetric(Properties edrIncidentTrackerProperties) {
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try{
            SelectQuery selectQuery = getNextGenMetricsSQ();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            JSONObject nextGenMetricsJson = new JSONObject();

            while (ds.next()) {
                nextGenMetricsJson.put("Version", ds.getValue("VERSION"));
                nextGenMetricsJson.put("clp_rule_version",ds.getValue("CLP_RULE_VERSION"));
                nextGenMetricsJson.put("mc_enabled_count", ds.getValue("MC_ENABLED"));
                nextGenMetricsJson.put("mc_disabled_count", ds.getValue("MC_DISABLED"));
                nextGenMetricsJson.put("mc_total_count", ds.getValue("MC_TOTAL"));
                nextGenMetricsJson.put("avg_exe_scanned_count", ds.getValue("AVG_EXE_SCANNED"));
                nextGenMetricsJson.put("max_exe_scanned_count", ds.getValue("MAX_EXE_SCANNED"));
                nextGenMetricsJson.put("total_exe_scanned_count", ds.getValue("TOTAL_EXE_SCANNED"));
                nextGenMetricsJson.put("avg_malware_nb_count", ds.getValue("AVG_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("max_malware_nb_count", ds.getValue("MAX_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("total_malware_nb_count", ds.getValue("TOTAL_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("avg_behaviour_count", ds.getValue("AVG_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("max_behaviour_count", ds.getValue("MAX_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count", ds.getValue("TOTAL_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count_in_current_day", ds.getValue("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("avg_behaviour_count_in_current_day", ds.getValue("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("max_behaviour_count_in_current_day", ds.getValue("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
            }
            edrIncidentTrackerProperties.put("nextGenAVMetrics", nextGenMetricsJson.toString());
        } catch(Exception exception) {
            logger.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric" , exception);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric", ex);
            }
        }
    }

    /**
     * Fills the given Properties with the same engine, queue, telemetry and driver summaries as
     * getHealthTrackingJSON, without the NextGenAV part. Engine and queue summaries go in as
     * JSONObjects, telemetry and driver as their string form. The returned Properties object is
     * created empty and receives no entries, so callers read the results from the argument.
     * Failures are logged and stop the remaining steps.
     */
    public Properties populateHealthTrackingData(Properties edrIncidentTrackerProperties){
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Properties healthProperties= new Properties();
        try{
            SelectQuery sq = getComponentEngineHealthTrackingSQ();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(sq, conn);
            // Same grouping state as in getHealthTrackingJSON: 0 marks that no engine group is
            // open yet.
            Long healthTrackingTypeCounter = 0L;
            JSONObject engineJSON = null;
            String healthPerformanceTypeName = null;
            Double maxRam =0.0, maxCpu =0.0;
            ArrayList avgCpu = new ArrayList(), avgRam = new ArrayList(), avgDump = new ArrayList(), componentCount = new ArrayList();
            while(ds.next()){
                Long currEngineType = Long.parseLong(ds.getValue("ENGINE_TYPE").toString());
                Double currAvgRam = Double.parseDouble(ds.getValue("AVG_RAM").toString());
                Double currAvgCpu = Double.parseDouble(ds.getValue("AVG_CPU").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Double currAvgDumpCount = Double.parseDouble(ds.getValue("AVG_DUMP_COUNT").toString());
                Double currMaxRam = Double.parseDouble(ds.getValue("MAX_RAM").toString());
                Double currMaxCpu = Double.parseDouble(ds.getValue("MAX_CPU").toString());
                Long engineHealthStatus = Long.parseLong(ds.getValue("ENGINE_HEALTH_STATUS").toString());

                // Rows are sorted by engine type; flush the previous type's totals when the type changes
                if(healthTrackingTypeCounter != currEngineType){
                    // Flushes the finished engine type into the Properties only, with averages
                    // weighted by component count through calculateAverage.
                    if ((long) healthTrackingTypeCounter != 0) {
                        healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, healthTrackingTypeCounter);
                        engineJSON.put("avg_ram_usage",calculateAverage(avgRam, componentCount));
                        engineJSON.put("avg_cpu_usage",calculateAverage(avgCpu, componentCount));
                        engineJSON.put("max_cpu_usage", maxCpu);
                        engineJSON.put("max_ram_usage", maxRam);
                        engineJSON.put("avg_dump_count",calculateAverage(avgDump, componentCount));
                        edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON );
                    }
                    healthTrackingTypeCounter = currEngineType;
                    engineJSON = new JSONObject();
                    engineJSON.put("good_count", 0);
                    engineJSON.put("bad_count",0);
                    engineJSON.put("v_bad_count",0);
                    maxRam =0.0;
                    maxCpu =0.0;
                    avgCpu = new ArrayList();
                    avgRam = new ArrayList();
                    avgDump = new ArrayList();
                    componentCount = new ArrayList();
                }

                // Bucket by status as in getHealthTrackingJSON: 1 good, 2 bad, any other value
                // very bad.
                if (engineHealthStatus == 1L){
                    engineJSON.put("good_count", ds.getValue("COMPONENT_COUNT"));
                }
                else if(engineHealthStatus == 2L){
                    engineJSON.put("bad_count", ds.getValue("COMPONENT_COUNT"));
                }else{
                    engineJSON.put("v_bad_count", ds.getValue("COMPONENT_COUNT"));
                }

                componentCount.add(currComponentCount);
                avgCpu.add(currAvgCpu);
                avgRam.add(currAvgRam);
                avgDump.add(currAvgDumpCount);
                maxRam = Math.max(maxRam,  currMaxRam);
                maxCpu = Math.max(maxCpu,  currMaxCpu);
            }
            // Flushes the last engine type, if any engine row was read.
            if ((long) healthTrackingTypeCounter != 0) {
                healthPerformanceTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.ENGINE_MAPPING, healthTrackingTypeCounter);
                engineJSON.put("avg_ram_usage",calculateAverage(avgRam, componentCount));
                engineJSON.put("avg_cpu_usage",calculateAverage(avgCpu, componentCount));
                engineJSON.put("max_cpu_usage", maxCpu);
                engineJSON.put("max_ram_usage", maxRam);
                engineJSON.put("avg_dump_count",calculateAverage(avgDump, componentCount));
                edrIncidentTrackerProperties.put(healthPerformanceTypeName, engineJSON);
            }

            // Queue groups are accumulated the same way, starting again from tracker 0.
            sq = getComponentQueueHealthTrackingSQ();
            ds = relApi.executeQuery(sq, conn);
            JSONObject queueHealthJSON = null;
            String queueTypeName = null;
            healthTrackingTypeCounter = 0l;
            Double maxLag = 0.0;
            ArrayList avgLag = new ArrayList(), avgFileDirectoryCount = new ArrayList();
            componentCount = new ArrayList();
            while(ds.next()){
                Long currQueueType = Long.parseLong(ds.getValue("QUEUE_TYPE").toString());
                Double currAvgLag = Double.parseDouble(ds.getValue("AVG_LAG").toString());
                Double currMaxLag = Double.parseDouble(ds.getValue("MAX_LAG").toString());
                Double currAvgFileDirectoryCount = Double.parseDouble(ds.getValue("AVG_FILE_DIR_COUNT").toString());
                Long currComponentCount = Long.parseLong(ds.getValue("COMPONENT_COUNT").toString());
                Long queueHealthStatus = Long.parseLong(ds.getValue("QUEUE_HEALTH_STATUS").toString());
                // Rows are sorted by queue type; flush the previous type's totals when the type changes
                if(healthTrackingTypeCounter != currQueueType){
                    // Flushes the finished queue type with count-weighted averages and the largest
                    // maximum lag.
                    if ((long) healthTrackingTypeCounter != 0) {
                        queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, healthTrackingTypeCounter);
                        queueHealthJSON.put("avg_lag",calculateAverage(avgLag, componentCount));
                        queueHealthJSON.put("max_lag", maxLag);
                        queueHealthJSON.put("avg_dir_count",calculateAverage(avgFileDirectoryCount, componentCount));
                        edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);

                    }
                    healthTrackingTypeCounter = currQueueType;
                    queueHealthJSON = new JSONObject();
                    queueHealthJSON.put("good_count", 0);
                    queueHealthJSON.put("bad_count", 0);
                    queueHealthJSON.put("v_bad_count", 0);
                    componentCount = new ArrayList();
                    maxLag = 0.0;
                    avgLag = new ArrayList();
                    avgFileDirectoryCount = new ArrayList();
                }

                if(queueHealthStatus == 1L){
                    queueHealthJSON.put("good_count", ds.getValue("COMPONENT_COUNT"));
                }
                else if(queueHealthStatus == 2L){
                    queueHealthJSON.put("bad_count", ds.getValue("COMPONENT_COUNT"));
                }
                else {
                    queueHealthJSON.put("v_bad_count", ds.getValue("COMPONENT_COUNT"));
                }

                componentCount.add(currComponentCount);
                avgLag.add(currAvgLag);
                avgFileDirectoryCount.add(currAvgFileDirectoryCount);
                maxLag = Math.max(maxLag,  currMaxLag);

            }
            // Flushes the last queue type, if any queue row was read.
            if ((long) healthTrackingTypeCounter != 0) {
                queueTypeName = getHashMapKeyFromValue(EDRHealthTrackingConstants.QUEUE_MAPPING, healthTrackingTypeCounter);
                queueHealthJSON.put("avg_lag",calculateAverage(avgLag, componentCount));
                queueHealthJSON.put("max_lag", maxLag);
                queueHealthJSON.put("avg_dir_count",calculateAverage(avgFileDirectoryCount, componentCount));
                edrIncidentTrackerProperties.put(queueTypeName, queueHealthJSON);
            }

            // Single aggregate telemetry row; keys whose aggregate is null are left out of the
            // JSON.
            sq = getComponentTelemetryHealthTrackingSQ();
            JSONObject telemetryHealthJSON = new JSONObject();
            ds = relApi.executeQuery(sq, conn);
            if(ds.next()){
                telemetryHealthJSON.put("avg_cleanup_time", ds.getValue("AVG_CLEANUP_TIME"));
                telemetryHealthJSON.put("max_cleanup_time", ds.getValue("MAX_CLEANUP_TIME"));
                telemetryHealthJSON.put("avg_db_size", ds.getValue("AVG_DB_SIZE"));
            }

            // Top three crash addresses by count, plus the total count over all address groups,
            // built as in getHealthTrackingJSON.
            sq = getComponentDriverHealthSQ();
            ds = relApi.executeQuery(sq,conn);
            Long totalStalledState = 0l;
            int count = 0;
            String driverAddressConcatString = "";
            while(ds.next()){
                if(count < 3) {
                    driverAddressConcatString = driverAddressConcatString + (String) ds.getValue("DRIVER_CRASH_ADDRESS")+",";
                }
                count++;
                totalStalledState = totalStalledState + Long.parseLong(ds.getValue("DRIVER_STALLED_STATE_COUNT").toString());
            }
            // Removes the trailing comma; an empty string is left unchanged.
            if(driverAddressConcatString != "" && driverAddressConcatString.charAt(driverAddressConcatString.length()-1)==',') {//if last char is ','
                driverAddressConcatString = driverAddressConcatString.substring(0, driverAddressConcatString.length() - 1);//remove last char
            }

            JSONObject driverHealthJSON = new JSONObject();
            driverHealthJSON.put("stalled_device_count",totalStalledState);
            driverHealthJSON.put("top3_stalled_adrs",driverAddressConcatString);

            // Stored as JSON text, unlike the engine and queue entries above.
            edrIncidentTrackerProperties.put("TelemetryHealth",telemetryHealthJSON.toString());
            edrIncidentTrackerProperties.put("DriverHealth", driverHealthJSON.toString());

        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRHealthTrackingHandler",exp);

        }
        finally {
            // Closes the last DataSet and the connection; close failures are only logged.
            try {
                if(ds!=null) {
                    ds.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRHealthTrackingHandler" , ex);
            }
        }

       // Always the empty Properties created at the start.
       return healthProperties;
    }

    /**
     * Runs getNextGenMetricsSQ on its own connection and returns its aggregate row as JSON, also
     * storing the JSON text under nextGenAVMetrics in the Properties. The query has no grouping,
     * so one row is expected; if several came back, the last one's values would remain. On failure
     * the empty JSONObject created at the start is returned and the Properties entry is not
     * written.
     */
    private JSONObject getNextGenAVMetricJSON(Properties edrIncidentTrackerProperties){
        JSONObject ngavMetricJSON = new JSONObject();
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try{
            SelectQuery selectQuery = getNextGenMetricsSQ();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            JSONObject nextGenMetricsJson = new JSONObject();

            while (ds.next()) {
                nextGenMetricsJson.put("Version", ds.getValue("VERSION"));
                nextGenMetricsJson.put("clp_rule_version",ds.getValue("CLP_RULE_VERSION"));
                nextGenMetricsJson.put("mc_enabled_count", ds.getValue("MC_ENABLED"));
                nextGenMetricsJson.put("mc_disabled_count", ds.getValue("MC_DISABLED"));
                nextGenMetricsJson.put("mc_total_count", ds.getValue("MC_TOTAL"));
                nextGenMetricsJson.put("avg_exe_scanned_count", ds.getValue("AVG_EXE_SCANNED"));
                nextGenMetricsJson.put("max_exe_scanned_count", ds.getValue("MAX_EXE_SCANNED"));
                nextGenMetricsJson.put("total_exe_scanned_count", ds.getValue("TOTAL_EXE_SCANNED"));
                nextGenMetricsJson.put("avg_malware_nb_count", ds.getValue("AVG_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("max_malware_nb_count", ds.getValue("MAX_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("total_malware_nb_count", ds.getValue("TOTAL_MALWARE_NB_COUNT"));
                nextGenMetricsJson.put("avg_behaviour_count", ds.getValue("AVG_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("max_behaviour_count", ds.getValue("MAX_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count", ds.getValue("TOTAL_BEHAVIOUR_COUNT"));
                nextGenMetricsJson.put("total_behaviour_count_in_current_day", ds.getValue("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("avg_behaviour_count_in_current_day", ds.getValue("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
                nextGenMetricsJson.put("max_behaviour_count_in_current_day", ds.getValue("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY"));
            }
            // The Properties entry is written only after the whole row was read without an
            // exception.
            ngavMetricJSON = nextGenMetricsJson;
            edrIncidentTrackerProperties.put("nextGenAVMetrics", nextGenMetricsJson.toString());
        } catch(Exception exception) {
            logger.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric" , exception);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in getNextGenAVMetric", ex);
            }
        }

        return ngavMetricJSON;
    }


    /**
     * Groups EDRComponentTelemetry by DRIVER_CRASH_ADDRESS and counts rows per address as
     * DRIVER_STALLED_STATE_COUNT. The result is ordered on that count so callers can keep the
     * first three rows. Unlike the other summary queries it has no join and no LAST_CONTACT_TIME
     * filter.
     */
    private SelectQuery getComponentDriverHealthSQ() {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentTelemetry"));

        // --- Aggregate Columns --
        Column driverCrashAddress = new Column("EDRComponentTelemetry", "DRIVER_CRASH_ADDRESS");
        Column stalledStateCount = driverCrashAddress.count();
        stalledStateCount.setColumnAlias("DRIVER_STALLED_STATE_COUNT");
        sq.addSelectColumn(stalledStateCount);
        sq.addSelectColumn(driverCrashAddress);

        //----- Group Column ---
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(driverCrashAddress);
        GroupByClause groupByDriverCrashAddress = new GroupByClause(groupByListColumns);
        sq.setGroupByClause(groupByDriverCrashAddress);

        //----- Sort Column ---------
        sq.addSortColumn(new SortColumn(stalledStateCount,false));

        // The only condition compares DRIVER_CRASH_ADDRESS with null. Every successful Health
        // report writes null to that column, so this condition decides whether such rows form a
        // group.
        sq.setCriteria(new Criteria(new Column("EDRComponentTelemetry", "DRIVER_CRASH_ADDRESS"), null, 1));
        return sq;

    }
    /**
     * Averages cleanup time and DB space and takes the largest MAX_CLEANUP_TIME over telemetry
     * rows whose component's tracking row matches the two LAST_CONTACT_TIME conditions. The join
     * to EDRComponentHealthTrackingInfo only supplies that column for filtering.
     */
    private SelectQuery getComponentTelemetryHealthTrackingSQ() {

        // Read once so both time bounds come from the same instant.
        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentTelemetry"));

        // --- Aggregate Columns --
        Column avgCleanUpTimeTaken = new Column("EDRComponentTelemetry", "AVG_CLEANUP_TIME").average();
        Column maxCleanUpTimeTaken = new Column("EDRComponentTelemetry", "MAX_CLEANUP_TIME").maximum();
        Column avgDbUsedSize = new Column("EDRComponentTelemetry", "DB_SPACE").average();

        avgCleanUpTimeTaken.setColumnAlias("AVG_CLEANUP_TIME");
        maxCleanUpTimeTaken.setColumnAlias("MAX_CLEANUP_TIME");
        avgDbUsedSize.setColumnAlias("AVG_DB_SIZE");

        sq.addSelectColumn(avgCleanUpTimeTaken);
        sq.addSelectColumn(maxCleanUpTimeTaken);
        sq.addSelectColumn(avgDbUsedSize);

        // -- Join --

        sq.addJoin(new Join("EDRComponentTelemetry", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));

        // ------Criteria ----------
        Criteria currentTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), 5);
        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria));
        return sq;

    }

    /**
     * Groups queue rows by QUEUE_TYPE and QUEUE_HEALTH_STATUS, so each result row covers one
     * status of one queue type, and COMPONENT_COUNT is the number of rows in that group. Sorting
     * on QUEUE_TYPE keeps a type's rows adjacent, which the callers' flush-on-change loops depend
     * on.
     */
    private SelectQuery getComponentQueueHealthTrackingSQ() {

        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentQueueHealth"));

        //------Select Column ---------
        Column queueTypeColumn = new Column("EDRComponentQueueHealth", "QUEUE_TYPE");
        Column componentId = new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID");
        Column queueHealthStatus = new Column("EDRComponentQueueHealth", "QUEUE_HEALTH_STATUS");

        //----- Group Column ---
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(queueTypeColumn);
        groupByListColumns.add(queueHealthStatus);

        // --- Aggregate Columns --
        Column avgFileDirectoryCount = new Column("EDRComponentQueueHealth", "FILE_DIRECTORY_COUNT").average();
        Column avgLag = new Column("EDRComponentQueueHealth", "AVG_LAG").average();
        Column maxLag = new Column("EDRComponentQueueHealth", "MAX_LAG").maximum();
        Column queueHealthStatusCount = queueHealthStatus.count();

        // Both group columns are also selected, so the callers can read QUEUE_TYPE and
        // QUEUE_HEALTH_STATUS from each row.
        GroupByClause groupByType = new GroupByClause(groupByListColumns);
        avgLag.setColumnAlias("AVG_LAG");
        maxLag.setColumnAlias("MAX_LAG");
        avgFileDirectoryCount.setColumnAlias("AVG_FILE_DIR_COUNT");
        queueHealthStatusCount.setColumnAlias("COMPONENT_COUNT");

        sq.addSelectColumn(queueTypeColumn);
        sq.addSelectColumn(avgFileDirectoryCount);
        sq.addSelectColumn(avgLag);
        sq.addSelectColumn(maxLag);
        sq.addSelectColumn(queueHealthStatus);
        sq.addSelectColumn(queueHealthStatusCount);
        sq.addSortColumn(new SortColumn(queueTypeColumn,true));
        sq.setGroupByClause(groupByType);

        // -- Join --
        sq.addJoin(new Join("EDRComponentQueueHealth", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));

        // ------Criteria ----------
        Criteria currentTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), 5);

        // A further condition on QUEUE_HEALTH_STATUS against the value 4, ANDed with the time
        // bounds.
        Criteria unknownEngineHealthStatusCriteria = new Criteria(
            new Column("EDRComponentQueueHealth", "QUEUE_HEALTH_STATUS"), 4L, 1);

        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(unknownEngineHealthStatusCriteria));
        return sq;

    }

    /**
     * Engine counterpart of the queue query: groups by ENGINE_TYPE and ENGINE_HEALTH_STATUS, sorts
     * by type and computes average and maximum CPU and RAM, average dump count and the row count
     * per group. It applies the same LAST_CONTACT_TIME bounds through the tracking-info join.
     */
    private SelectQuery getComponentEngineHealthTrackingSQ(){

        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentEngineHealth"));

        //------Select Column ---------
        Column componentId = new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID");
        Column typeColumn = new Column("EDRComponentEngineHealth", "ENGINE_TYPE");
        Column engineHealthStatus = new Column("EDRComponentEngineHealth", "ENGINE_HEALTH_STATUS");

        //----- Group Column ---
        List groupByListColumns = new ArrayList();
        groupByListColumns.add(typeColumn);
        groupByListColumns.add(engineHealthStatus);

        // --- Aggregate Columns --
        Column avgCPU = new Column("EDRComponentEngineHealth", "AVG_CPU_USAGE").average();
        Column maxCPU = new Column("EDRComponentEngineHealth", "MAX_CPU_USAGE").maximum();
        Column avgRAM = new Column("EDRComponentEngineHealth", "AVG_RAM_USAGE").average();
        Column maxRAM = new Column("EDRComponentEngineHealth", "MAX_RAM_USAGE").maximum();
        Column avgDumpCount = new Column("EDRComponentEngineHealth", "DUMP_COUNT").average();
        Column engineHealthStatusCount = engineHealthStatus.count();

        GroupByClause groupByType = new GroupByClause(groupByListColumns);
        avgCPU.setColumnAlias("AVG_CPU");
        maxCPU.setColumnAlias("MAX_CPU");
        avgRAM.setColumnAlias("AVG_RAM");
        maxRAM.setColumnAlias("MAX_RAM");
        avgDumpCount.setColumnAlias("AVG_DUMP_COUNT");
        engineHealthStatusCount.setColumnAlias("COMPONENT_COUNT");
        sq.addSelectColumn(typeColumn);
        sq.addSelectColumn(engineHealthStatus);
        sq.addSelectColumn(avgRAM);
        sq.addSelectColumn(avgCPU);
        sq.addSelectColumn(maxCPU);
        sq.addSelectColumn(maxRAM);
        sq.addSelectColumn(avgDumpCount);
        sq.addSelectColumn(engineHealthStatusCount);
        sq.addSortColumn(new SortColumn(typeColumn,true));
        sq.setGroupByClause(groupByType);

        // -- Join --
        sq.addJoin(new Join("EDRComponentEngineHealth", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));

        // ------Criteria ----------

        Criteria currentTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(
                new Column("EDRComponentHealthTrackingInfo", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), 5);

        // Adds a condition on AVG_CPU_USAGE against null and one on ENGINE_HEALTH_STATUS against
        // 4, both ANDed with the time bounds.
        Criteria notNullCriteria = new Criteria(
                new Column("EDRComponentEngineHealth", "AVG_CPU_USAGE"), null, 1);

        Criteria unknownEngineHealthStatusCriteria = new Criteria(
            new Column("EDRComponentEngineHealth", "ENGINE_HEALTH_STATUS"), 4L, 1);

        sq.setCriteria(currentTimeCriteria.and(previousTimeCriteria).and(notNullCriteria).and(unknownEngineHealthStatusCriteria));
        return sq;

    }
    /**
     * Aggregates EDRNextGenAVMetrics into one row with no grouping and no WHERE clause, so every
     * stored component row takes part in the averages, maxima and sums. Only the current-day
     * columns look at time, through a CASE on MODIFIED_TIME.
     */
    private SelectQuery getNextGenMetricsSQ() {

        long currentTime = SyMUtil.getCurrentTime();
        SelectQuery nextGenMetricsSQ = new SelectQueryImpl(Table.getTable(
            "EDRNextGenAVMetrics"));

        // Aggregate Columns
        Column avgExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").average();
        Column maxExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").maximum();
        Column countExeScannedMLCount = new Column("EDRNextGenAVMetrics", "EXE_SCANNED_ML_COUNT").summation();

        Column avgMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").average();
        Column maxMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").maximum();
        Column totalMalwareNBCount = new Column("EDRNextGenAVMetrics", "MALWARE_NB_COUNT").summation();

        Column avgBehaviourCount = new Column("EDRNextGenAVMetrics", "TOTAL_BEHAVIOURS_INSERTED").average();
        Column maxBehaviourCount = new Column("EDRNextGenAVMetrics", "TOTAL_BEHAVIOURS_INSERTED").maximum();
        Column totalBehaviourCount = new Column("EDRNextGenAVMetrics", "TOTAL_BEHAVIOURS_INSERTED").summation();

        // VERSION and CLP_RULE_VERSION are the largest values over all components, not values of
        // any single component.
        Column maxVersion = new Column("EDRNextGenAVMetrics", "VERSION_MODEL").maximum();
        Column maxCLPRuleVersion = new Column("EDRNextGenAVMetrics", "CLP_RULE_VERSION").maximum();

        // McEnable
        Column mcTotalCount = new Column("EDRNextGenAVMetrics", "MC_STATUS").count();
        // MC_ENABLED sums 1 for each row with MC_STATUS 1 and 0 otherwise, and MC_DISABLED does
        // the same for status 0. MC_TOTAL counts MC_STATUS values. Example: statuses 1, 1 and 0
        // give enabled 2, disabled 1 and total 3.
        CaseExpression mcEnableCe = new CaseExpression("MC_ENABLED");
        mcEnableCe.addWhen(new Criteria(Column.getColumn("EDRNextGenAVMetrics", "MC_STATUS"),
            1, 0), 1);
        mcEnableCe.elseVal(0);
        Column mcEnabled = mcEnableCe.summation();

        // McDisabled
        CaseExpression mcDisableCe = new CaseExpression("MC_DISABLED");
        mcDisableCe.addWhen(new Criteria(Column.getColumn("EDRNextGenAVMetrics", "MC_STATUS"),
            0, 0), 1);
        mcDisableCe.elseVal(0);
        Column mcDisabled = mcDisableCe.summation();

        //Get totalBehaviourCount, Max and Avg in last 24hrs
        Criteria currentTimeCriteria = new Criteria(
            new Column("EDRNextGenAVMetrics", "MODIFIED_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(
            new Column("EDRNextGenAVMetrics", "MODIFIED_TIME"), getPreviousDay(currentTime), 5);

        Criteria behaviourCountInCurrentDayCri = currentTimeCriteria.and(previousTimeCriteria);

        // The CASE yields TOTAL_BEHAVIOURS_INSERTED_CURRENT_DAY only for rows matching both
        // MODIFIED_TIME conditions. With no else value the other rows give SQL NULL, which SUM,
        // AVG and MAX skip, so the average covers only the matching rows.
        CaseExpression behaviourCountInCurrentDayCe = new CaseExpression("BEHAVIOUR_IN_CURRENT_DAY");
        behaviourCountInCurrentDayCe.addWhen(behaviourCountInCurrentDayCri,new Column("EDRNextGenAVMetrics", "TOTAL_BEHAVIOURS_INSERTED_CURRENT_DAY"));

        Column totalBehaviourCountInCurrentDay = behaviourCountInCurrentDayCe.summation();
        Column avgBehaviourCountInCurrentDay= behaviourCountInCurrentDayCe.average();
        Column maxBehaviourCountInCurrentDay = behaviourCountInCurrentDayCe.maximum();

        maxVersion.setColumnAlias("VERSION");
        maxCLPRuleVersion.setColumnAlias("CLP_RULE_VERSION");
        mcEnabled.setColumnAlias("MC_ENABLED");
        mcDisabled.setColumnAlias("MC_DISABLED");
        mcTotalCount.setColumnAlias("MC_TOTAL");
        avgExeScannedMLCount.setColumnAlias("AVG_EXE_SCANNED");
        maxExeScannedMLCount.setColumnAlias("MAX_EXE_SCANNED");
        countExeScannedMLCount.setColumnAlias("TOTAL_EXE_SCANNED");
        avgMalwareNBCount.setColumnAlias("AVG_MALWARE_NB_COUNT");
        maxMalwareNBCount.setColumnAlias("MAX_MALWARE_NB_COUNT");
        totalMalwareNBCount.setColumnAlias("TOTAL_MALWARE_NB_COUNT");
        avgBehaviourCount.setColumnAlias("AVG_BEHAVIOUR_COUNT");
        maxBehaviourCount.setColumnAlias("MAX_BEHAVIOUR_COUNT");
        totalBehaviourCount.setColumnAlias("TOTAL_BEHAVIOUR_COUNT");
        totalBehaviourCountInCurrentDay.setColumnAlias("TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY");
        avgBehaviourCountInCurrentDay.setColumnAlias("AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY");
        maxBehaviourCountInCurrentDay.setColumnAlias("MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY");

        nextGenMetricsSQ.addSelectColumn(maxVersion);
        nextGenMetricsSQ.addSelectColumn(maxCLPRuleVersion);
        nextGenMetricsSQ.addSelectColumn(mcEnabled);
        nextGenMetricsSQ.addSelectColumn(mcDisabled);
        nextGenMetricsSQ.addSelectColumn(mcTotalCount);
        nextGenMetricsSQ.addSelectColumn(avgExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(maxExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(countExeScannedMLCount);
        nextGenMetricsSQ.addSelectColumn(avgMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(maxMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(totalMalwareNBCount);
        nextGenMetricsSQ.addSelectColumn(avgBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(maxBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(totalBehaviourCount);
        nextGenMetricsSQ.addSelectColumn(totalBehaviourCountInCurrentDay);
        nextGenMetricsSQ.addSelectColumn(avgBehaviourCountInCurrentDay);
        nextGenMetricsSQ.addSelectColumn(maxBehaviourCountInCurrentDay);

        return nextGenMetricsSQ;
    }
    /**
     * Looks up the tracking row by COMPONENT_ID alone. The caller uses it when the joined query
     * returned none. Any failure is replaced by an Exception with a fixed message and no cause, so
     * the caller's log does not carry the original error.
     */
    private DataObject checkIfHealthTrackingInfoExist(Long componentId) throws Exception{
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRComponentHealthTrackingInfo"));
            sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));
            sq.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, 0));
            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            return dataObject;
        }catch(Exception e){
            throw new Exception("Error finding Data in EDRComponentHealthTrackingInfo");
        }

    }
    /**
     * Subtracts 86,400,000 ms. The product 24*60*60*1000 is computed in int and fits well within
     * its range. Example: 172,800,000 gives 86,400,000.
     */
    private long getPreviousDay(long currentTime) {
        long milliSecondsInDay = 24 * 60 * 60 * 1000;
        return (currentTime - milliSecondsInDay);
    }
    /**
     * Weighted mean of per-group averages: each value in sumArray is multiplied by the count at
     * the same index in nArray, and the total is divided by the sum of the counts. Example: [10.0,
     * 20.0] with [3, 1] gives (30 + 20) / 4 = 12.5. Both lists must be at least as long as
     * sumArray, and empty lists give 0.0 / 0, which is NaN.
     */
    private Double calculateAverage(ArrayList sumArray, ArrayList nArray){
        Double currSum, result = 0.0;
        Long currN, total = 0l;
        for(int i=0; i < sumArray.size(); i++){
            currSum = Double.parseDouble(sumArray.get(i).toString());
            currN = Long.parseLong(nArray.get(i).toString());
            total += currN;
            result += currSum*currN;
        }
        return result/total;
    }

    /**
     * Returns the EDRParam rows named HEALTHTRACKING_CODE. When the flag was never written the
     * DataObject holds no such row, which addOrUpdateHealthReport detects through getRow returning
     * null.
     */
    public DataObject getHealthTrackingParamInfo() throws Exception{
        Criteria healthTrackingParamCriteria = new Criteria(new Column("EDRParam", "PARAM_NAME"),  "HEALTHTRACKING_CODE",0);
        return SyMUtil.getPersistence().get("EDRParam",healthTrackingParamCriteria);

    }

    /**
     * Writes a flat-format report into this component's EDRComponentHealth row, inserting the row
     * when absent. avgCPU, maxCPU, avgRAM, maxRAM and LocalDBSize go through optString and
     * Double.parseDouble, so any missing one throws NumberFormatException. ReportingTime,
     * bsodCount and agentCrashCount default to 0 when missing. Failures are only logged, so
     * addOrUpdateHealthReport cannot see them.
     */
    public void updateHealthReport(EDRMessage message)
    {
        try {
            long componentId = message.componentId;
            Criteria componentIdCriteria = new Criteria(new Column("EDRComponentHealth", "COMPONENT_ID"), componentId, 0);
            // An empty DataObject means the component has no flat row yet, which selects the
            // insert branch.
            DataObject DO = SyMUtil.getPersistence().get("EDRComponentHealth", componentIdCriteria);
            if (DO.isEmpty()) {
                Row row = new Row("EDRComponentHealth");
                row.set("COMPONENT_ID", componentId);
                row.set("AVG_CPU_USAGE", Double.parseDouble(message.messageBody.optString("avgCPU")));
                row.set("MAX_CPU_USAGE", Double.parseDouble(message.messageBody.optString("maxCPU")));
                row.set("AVG_RAM_USAGE", Double.parseDouble(message.messageBody.optString("avgRAM")));
                row.set("MAX_RAM_USAGE", Double.parseDouble(message.messageBody.optString("maxRAM")));
                row.set("DB_SIZE_USAGE", Double.parseDouble(message.messageBody.optString("LocalDBSize")));
                row.set("LAST_CONTACT_TIME", message.messageBody.optLong("ReportingTime"));
                row.set("BSOD_COUNT", message.messageBody.optInt("bsodCount"));
                row.set("AGENT_CRASH_COUNT", message.messageBody.optInt("agentCrashCount"));
                DO.addRow(row);
                SyMUtil.getPersistence().add(DO);
            } else {
                Row row = DO.getRow("EDRComponentHealth");

                row.set("AVG_CPU_USAGE", Double.parseDouble(message.messageBody.optString("avgCPU")));
                row.set("MAX_CPU_USAGE", Double.parseDouble(message.messageBody.optString("maxCPU")));
                row.set("AVG_RAM_USAGE", Double.parseDouble(message.messageBody.optString("avgRAM")));
                row.set("MAX_RAM_USAGE", Double.parseDouble(message.messageBody.optString("maxRAM")));
                row.set("DB_SIZE_USAGE", Double.parseDouble(message.messageBody.optString("LocalDBSize")));
                row.set("LAST_CONTACT_TIME", message.messageBody.optLong("ReportingTime"));
                row.set("BSOD_COUNT", message.messageBody.optInt("bsodCount"));
                row.set("AGENT_CRASH_COUNT", message.messageBody.optInt("agentCrashCount"));
                DO.updateRow(row);
                SyMUtil.getPersistence().update(DO);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRHealthTrackingHandler",exp);
        }
    }
    /**
     * Summarises the flat EDRComponentHealth table into seven fixed Properties keys. Values are
     * read by position, 1 to 7, following the order of the addSelectColumn calls in
     * getHealthTrackingSQ; reordering those calls moves values under other keys. A null aggregate
     * makes Properties.put throw NullPointerException, which the catch logs, keeping only the keys
     * put before it.
     */
    public Properties getHealthTrackingDataTemp(){
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        Properties healthProperties= new Properties();
        try{
            SelectQuery sq = getHealthTrackingSQ();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(sq, conn);
            while(ds.next()){
                // The casts assume the database returns Double for the averages and maxima and
                // Integer for the two sums; another type throws ClassCastException into the catch.
                healthProperties.put("average_ram_usage", (Double) ds.getValue(1));
                healthProperties.put("average_cpu_usage",(Double) ds.getValue(2));
                healthProperties.put("maximum_cpu_usage",(Double) ds.getValue(3));
                healthProperties.put("maximum_ram_usage", (Double) ds.getValue(4));
                healthProperties.put("database_size", (Double) ds.getValue(5));
                healthProperties.put("bsod_count", (Integer) ds.getValue(6));
                healthProperties.put("agent_crash_count", (Integer) ds.getValue(7));
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRHealthTrackingHandler",exp);

        }
        finally {
            try {
                if(ds!=null) {
                    ds.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRHealthTrackingHandler" , ex);
            }
        }

        return healthProperties;
    }

    /**
     * Builds a single-row aggregate over EDRComponentHealth: averages of CPU, RAM and DB size,
     * maxima of CPU and RAM, and sums of the BSOD and agent crash counts. Rows are filtered by
     * LAST_CONTACT_TIME against now and one day earlier, plus a condition on AVG_CPU_USAGE against
     * null. getHealthTrackingDataTemp reads by position, so the aliases set here do not affect it.
     */
    private SelectQuery getHealthTrackingSQ() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentHealth"));

        Column avgCPU = new Column("EDRComponentHealth", "AVG_CPU_USAGE").average();
        Column maxCPU = new Column("EDRComponentHealth", "MAX_CPU_USAGE").maximum();
        Column avgRAM = new Column("EDRComponentHealth", "AVG_RAM_USAGE").average();
        Column maxRAM = new Column("EDRComponentHealth", "MAX_RAM_USAGE").maximum();
        Column dbSize = new Column("EDRComponentHealth", "DB_SIZE_USAGE").average();
        Column bsodCount = new Column("EDRComponentHealth", "BSOD_COUNT").summation();
        Column agentCrashCount = new Column("EDRComponentHealth", "AGENT_CRASH_COUNT").summation();

        avgCPU.setColumnAlias("AVG_CPU");
        maxCPU.setColumnAlias("MAX_CPU");
        avgRAM.setColumnAlias("AVG_RAM");
        maxRAM.setColumnAlias("MAX_RAM");
        dbSize.setColumnAlias("DB_SIZE");
        bsodCount.setColumnAlias("BSOD_COUNT");
        agentCrashCount.setColumnAlias("CRASH_COUNT");

        sq.addSelectColumn(avgRAM);
        sq.addSelectColumn(avgCPU);
        sq.addSelectColumn(maxCPU);
        sq.addSelectColumn(maxRAM);
        sq.addSelectColumn(dbSize);
        sq.addSelectColumn(bsodCount);
        sq.addSelectColumn(agentCrashCount);

        long currentTime = SyMUtil.getCurrentTime();

        Criteria currentTimeCriteria = new Criteria(
                new Column("EDRComponentHealth", "LAST_CONTACT_TIME"), currentTime, 7);
        Criteria previousTimeCriteria = new Criteria(
                new Column("EDRComponentHealth", "LAST_CONTACT_TIME"), getPreviousDay(currentTime), 5);
        Criteria notNullCriteria = new Criteria( new Column("EDRComponentHealth", "AVG_CPU_USAGE"),
               null, 1);

        Criteria timeCriteria = currentTimeCriteria.and(previousTimeCriteria);
        sq.setCriteria(notNullCriteria.and(timeCriteria));
        return sq;
    }
    /**
     * Reverse lookup in a type mapping by linear scan: returns the first key whose value equals
     * the given Long, or null. The value's own equals decides, so an Integer value never matches a
     * Long. A null result reaches the callers' put calls as a key, where both JSONObject and
     * Properties throw.
     */
    private String getHashMapKeyFromValue(HashMap map, Long value){
        for(Object e: map.keySet()){
            if(map.get(e).equals(value)){
                return e.toString();
            }
        }
        return null;
    }
}
