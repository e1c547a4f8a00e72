/*
 * Imports behaviour definitions from a JSON file into the EDRIOA tables and reads them back as
 * beans for exclusion lists. addOrUpdateIOA compares the file's "version" string with the
 * IOAFileVersion row in EDRParam and re-imports only when that row is missing or holds a different
 * value. An import loads all existing behaviour, MITRE, tactic-mapping and reference rows into one
 * DataObject. It then walks each entry under the "behaviour" and "alert" keys, rewriting that
 * entry's MITRE row and tactic links, then its behaviour row, then its references, and writes to
 * the database every 50 entries. The file comes from the customer's client data directory when
 * present there, otherwise from the server's conf directory.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRExclusionBehaviourBean;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRBehaviorHandler {

    /**
     * Created lazily by getInstance on first use and returned unchanged afterwards.
     */
    public static EDRBehaviorHandler handler;
    /**
     * BEHAVIOUR_TYPE stored for entries under the file's "behaviour" key; getBehaviorAlert filters
     * on this column.
     */
    public static final int BEHAVIOUR = 1;
    /**
     * BEHAVIOUR_TYPE stored for entries under the file's "alert" key.
     */
    public static final int BEHAVIOUR_ALERT = 2;
    /**
     * Number of processed entries between persistence updates in addOrUpdateBehaviourData.
     */
    public static final int BATCH_SIZE = 50;
    private static final String BEHAVIOUR_FILE_NAME = "behaviourData.json";
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    public Map<String, Long> tacticMap = new HashMap();

    public static EDRBehaviorHandler getInstance() {
        if (handler == null) {
            handler = new EDRBehaviorHandler();
        }
        return handler;
    }

    /**
     * Builds a map from TACTIC text to TACTIC_ID by reading all of EDRIOATactic on every call. If
     * two rows share the same text, the later row wins. On a failure it logs and returns whatever
     * was collected so far, which may be empty.
     */
    private HashMap getTacticMap() {
        HashMap tacticMap = new HashMap();
        try {
            SelectQuery sQ = new SelectQueryImpl(new Table("EDRIOATactic"));
            sQ.addSelectColumn(new Column("EDRIOATactic", "*"));
            DataObject dO = SyMUtil.getPersistence().get(sQ);
            if (!dO.isEmpty()) {
                Iterator tacticIt = dO.getRows("EDRIOATactic");
                while (tacticIt.hasNext()) {
                    Row tacticRow = (Row) tacticIt.next();
                    long tacticID = (Long) tacticRow.get("TACTIC_ID");
                    String tactic = (String) tacticRow.get("TACTIC");
                    tacticMap.put(tactic, tacticID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred will setting tacticMap details", ex);
        }
        return tacticMap;
    }

    public JSONObject readBehaviorFile(String behaviorFilePath, boolean isClientDataFile) {
        JSONObject behaviorData = new JSONObject();
        try {
            // Client data files go through the file access API and others through FileAccessUtil.
            // Either path yields the whole file as one string for JSON parsing.
            String fileContent = isClientDataFile ? ApiFactoryProvider.getFileAccessAPI().readFileIntoString(behaviorFilePath) : FileAccessUtil.secureReadFileToString(behaviorFilePath);
            behaviorData = new JSONObject(fileContent);
        } catch (Exception ex) {
            // A missing file or invalid JSON leaves behaviorData empty, so callers find no
            // "behaviour", "alert" or "version" keys instead of getting an exception.
            logger.log(Level.SEVERE, "Exception occurred while readBehaviorFile", ex);
        }
        return behaviorData;
    }

    /**
     * Every join is a left join, so behaviours without references or MITRE data still come back.
     * The DataObject built from this query holds all related rows, which lets the helpers find
     * existing rows in memory by criteria.
     */
    public SelectQuery getBehaviourDetailsSQ() {
        SelectQuery sQ = new SelectQueryImpl(new Table("EDRIOA"));
        sQ.addSelectColumn(new Column("EDRIOA", "*"));
        sQ.addSelectColumn(new Column("EDRIOAReference", "*"));
        sQ.addSelectColumn(new Column("IOAMitre", "*"));
        sQ.addSelectColumn(new Column("EDRIOAReferenceMapping", "*"));
        sQ.addSelectColumn(new Column("IOAMitreToTacticMapping", "*"));
        sQ.addJoin(new Join("EDRIOA", "EDRIOAReferenceMapping", new String[]{"BEHAVIOUR_ID"}, new String[]{"BEHAVIOUR_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("EDRIOAReferenceMapping", "EDRIOAReference", new String[]{"REFERENCE_ID"}, new String[]{"REFERENCE_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("EDRIOA", "IOAMitre", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("IOAMitre", "IOAMitreToTacticMapping", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        return sQ;
    }

    /**
     * Both sections share one DataObject, so rows found or added while importing "behaviour" are
     * visible when "alert" is processed. A section missing from the file is skipped without
     * touching its rows.
     */
    public void populateBehaviourData(Long customerID, Boolean isFileDownloaded) throws Exception {
        DataObject dO = SyMUtil.getPersistence().get(getBehaviourDetailsSQ());
        String behaviorFilePath = getBehaviourFilePath(customerID, isFileDownloaded);
        JSONObject data = readBehaviorFile(behaviorFilePath, isFileDownloaded);
        JSONObject behaviourData = data.optJSONObject("behaviour");
        if (behaviourData != null) {
            addOrUpdateBehaviourData(behaviourData, dO, BEHAVIOUR);
        }
        JSONObject alertData = data.optJSONObject("alert");
        if (alertData != null) {
            addOrUpdateBehaviourData(alertData, dO, BEHAVIOUR_ALERT);
        }
    }

    private void addOrUpdateBehaviourData(JSONObject behaviourData, DataObject dO, int type) throws DataAccessException {
        // Counts entries since the last write. With 120 entries, writes happen after entries 50
        // and 100, and the remaining 20 are written after the loop.
        int rowIndex = 0;
        for (String behaviourID : behaviourData.keySet()) {
            rowIndex++;
            // Each value must be a JSON object; any other value throws a ClassCastException, which
            // ends the import.
            JSONObject behaviour = (JSONObject) behaviourData.get(behaviourID);
            // The JSON key is matched against AGENT_BEHAVIOUR_ID; a null row means the behaviour
            // is new.
            Row behaviourRow = dO.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), behaviourID, QueryConstants.EQUAL));
            // MITRE is handled first because its MITRE_ID goes into the behaviour row, and the
            // behaviour's BEHAVIOUR_ID is then needed to link its references.
            Object mitreID = addOrUpdateMitreData(dO, behaviour, behaviourRow);
            Object behaviourServerID = addOrUpdateBehaviour(dO, behaviour, behaviourID, mitreID, behaviourRow, type);
            deleteAdnUpdateBehaviourReference(dO, behaviour, behaviourServerID);
            if (rowIndex == BATCH_SIZE) {
                SyMUtil.getPersistence().update(dO);
                rowIndex = 0;
            }
        }
        // Writes the last partial batch; when the count is an exact multiple of 50, rowIndex is
        // already 0 and nothing is left to write.
        if (rowIndex > 0) {
            SyMUtil.getPersistence().update(dO);
        }
    }

    /**
     * Returns the MITRE_ID the behaviour row should point to, or null when the entry has no
     * "mitredetails" or an exception is caught.
     */
    private Object addOrUpdateMitreData(DataObject dO, JSONObject behaviour, Row behaviourRow) {
        try {
            JSONObject mitreDetails = behaviour.optJSONObject("mitredetails");
            if (mitreDetails != null) {
                Row mitreRow;
                if (behaviourRow == null) {
                    mitreRow = new Row("IOAMitre");
                } else {
                    // Looks up the MITRE row the existing behaviour already points to, so it can
                    // be reused instead of adding a second one.
                    mitreRow = dO.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), behaviourRow.get("MITRE_ID"), QueryConstants.EQUAL));
                    if (mitreRow != null) {
                        // Old tactic links of a reused MITRE row are deleted here and rebuilt from
                        // the file's "tactic" array below, so tactics removed from the file
                        // disappear.
                        Iterator allowedPathIt = dO.getRows("IOAMitreToTacticMapping", new Criteria(new Column("IOAMitreToTacticMapping", "MITRE_ID"), mitreRow.get("MITRE_ID"), QueryConstants.EQUAL));
                        while (allowedPathIt.hasNext()) {
                            dO.deleteRow((Row) allowedPathIt.next());
                        }
                    } else {
                        mitreRow = new Row("IOAMitre");
                    }
                }
                setTechAndSubTechValues(mitreDetails, mitreRow);
                // The row is updated only when the behaviour exists and its MITRE_ID is already a
                // Long; newly created rows are added instead.
                if (behaviourRow != null && mitreRow.get("MITRE_ID") instanceof Long) {
                    dO.updateRow(mitreRow);
                } else {
                    dO.addRow(mitreRow);
                }
                // Tactic links are added after the MITRE row so that they carry its MITRE_ID. A
                // missing or non-array "tactic" throws, and the outer catch then returns null.
                mapTacticToMetre(dO, (JSONArray) mitreDetails.get("tactic"), mitreRow.get("MITRE_ID"));
                return mitreRow.get("MITRE_ID");
            } else {
                try {
                    // Without "mitredetails", the MITRE row the behaviour pointed to is removed.
                    // For a new behaviour behaviourRow is null, so this throws and only a warning
                    // is logged.
                    dO.deleteRows("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), behaviourRow.get("MITRE_ID"), QueryConstants.EQUAL));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "------ No Mitre data mapping ------");
                }
                return null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while addOrUpdateMitreData", ex);
            return null;
        }

    }

    private void mapTacticToMetre(DataObject dO, JSONArray tacticArray, Object mitreID) throws DataAccessException {
        for (int i = 0; i < tacticArray.length(); i++) {
            // Each array element must be an object whose "id" is a string.
            JSONObject tacticObj = (JSONObject) tacticArray.get(i);
            String tacticIDValue = (String) tacticObj.get("id");
            // Keeps the text after the first dot, for example "x.y" becomes "y"; an id with no dot
            // is used whole, since indexOf returns -1.
            String tacticIDStr = tacticIDValue.substring(tacticIDValue.indexOf(".") + File.separator.length());
            HashMap tacticMap = getTacticMap();
            // An unknown tactic yields null, and the link row is still added with a null
            // TACTIC_ID.
            Long tacticId = (Long) tacticMap.get(tacticIDStr);

            Row mitreTacticMappingRow = new Row("IOAMitreToTacticMapping");
            mitreTacticMappingRow.set("MITRE_ID", mitreID);
            mitreTacticMappingRow.set("TACTIC_ID", tacticId);

            dO.addRow(mitreTacticMappingRow);
        }
    }

    /**
     * Absent "technique" or "sub-technique" objects set their columns to null, so an update clears
     * values that were dropped from the file. A present object lacking "id" or "name" throws a
     * JSONException.
     */
    private void setTechAndSubTechValues(JSONObject mitreDetails, Row mitreRow) {
        JSONObject technique = mitreDetails.optJSONObject("technique");
        if (technique != null) {
            mitreRow.set("TECHNIQUE_ID", technique.get("id"));
            mitreRow.set("TECHNIQUE_NAME", technique.get("name"));
        } else {
            mitreRow.set("TECHNIQUE_ID", null);
            mitreRow.set("TECHNIQUE_NAME", null);
        }
        JSONObject subTechnique = mitreDetails.optJSONObject("sub-technique");
        if (subTechnique != null) {
            mitreRow.set("SUB_TECHNIQUE_ID", subTechnique.get("id"));
            mitreRow.set("SUB_TECHNIQUE_NAME", subTechnique.get("name"));
        } else {
            mitreRow.set("SUB_TECHNIQUE_ID", null);
            mitreRow.set("SUB_TECHNIQUE_NAME", null);
        }
    }

    /**
     * Returns the row's BEHAVIOUR_ID for reference linking, or null if setting the details throws;
     * in that case the row is neither added nor updated.
     */
    private Object addOrUpdateBehaviour(DataObject dO, JSONObject behaviour, String agentID, Object mitreID, Row behaviourRow, int type) {
        try {
            if (behaviourRow != null) {
                behaviourRow = dO.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), agentID, QueryConstants.EQUAL));
                setBehaviourDetails(behaviourRow, behaviour, agentID, mitreID, type);
                dO.updateRow(behaviourRow);
            } else {
                behaviourRow = new Row("EDRIOA");
                setBehaviourDetails(behaviourRow, behaviour, agentID, mitreID, type);
                dO.addRow(behaviourRow);
            }
            return behaviourRow.get("BEHAVIOUR_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while set behaviourData", ex);
        }
        return null;
    }

    private void setBehaviourDetails(Row behaviourRow, JSONObject behaviour, String agentID, Object mitreID, int type) {
        // The JSON key must be numeric, for example "1024" becomes 1024L; any other key throws
        // NumberFormatException, which the caller catches.
        behaviourRow.set("AGENT_BEHAVIOUR_ID", Long.valueOf(agentID));
        behaviourRow.set("BEHAVIOUR_TYPE", type);
        // "displayname" and "description" are required; get throws when either is missing.
        behaviourRow.set("BEHAVIOR_NAME", behaviour.get("displayname"));
        behaviourRow.set("DESCRIPTION", behaviour.get("description"));
        behaviourRow.set("MITRE_ID", mitreID);
        // "falsepositives" must be a JSON array and is stored as its JSON text, for example
        // ["a","b"].
        JSONArray fsArray = (JSONArray) behaviour.get("falsepositives");
        behaviourRow.set("FALSE_POSITIVE", fsArray.toString());
    }

    /**
     * Replaces the behaviour's references. Each old mapping is deleted along with the reference
     * row it points to, then one reference row and one mapping are added per entry in
     * "references".
     */
    private void deleteAdnUpdateBehaviourReference(DataObject dO, JSONObject behaviour, Object behaviourID) {
        try {
            Iterator allowedPathIt = dO.getRows("EDRIOAReferenceMapping", new Criteria(new Column("EDRIOAReferenceMapping", "BEHAVIOUR_ID"), behaviourID, QueryConstants.EQUAL));
            while (allowedPathIt.hasNext()) {
                Row refMappingRow = (Row) allowedPathIt.next();
                Long refID = (Long) refMappingRow.get("REFERENCE_ID");
                dO.deleteRows("EDRIOAReference", new Criteria(new Column("EDRIOAReference", "REFERENCE_ID"), refID, QueryConstants.EQUAL));
                dO.deleteRow(refMappingRow);
            }
            JSONArray refArray = behaviour.optJSONArray("references");
            // An absent or empty "references" array leaves the behaviour with no references after
            // the deletions above.
            if (refArray != null && refArray.length() > 0) {
                Iterator refArrayIt = refArray.iterator();
                while (refArrayIt.hasNext()) {

                    Row refRow = new Row("EDRIOAReference");
                    refRow.set("REFERENCE", refArrayIt.next());

                    Row refMappingRow = new Row("EDRIOAReferenceMapping");
                    refMappingRow.set("BEHAVIOUR_ID", behaviourID);
                    // The mapping takes REFERENCE_ID from the new reference row, so both rows
                    // share the same id value.
                    refMappingRow.set("REFERENCE_ID", refRow.get("REFERENCE_ID"));

                    dO.addRow(refRow);
                    dO.addRow(refMappingRow);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred will setting tacticMap details", ex);
        }
    }

    //Behavior Alert for Exclusions
    public List<EDRExclusionBehaviourBean> getBehaviorAlert(int type) throws DataAccessException {
        // Returns one bean per EDRIOA row whose BEHAVIOUR_TYPE matches type, with
        // AGENT_BEHAVIOUR_ID as a string id, for example type 2 lists the entries imported from
        // "alert".
        List<EDRExclusionBehaviourBean> behaviorAlerts = new ArrayList();
        DataObject behaviourAlertsDO = SyMUtil.getPersistence().get("EDRIOA", new Criteria(new Column("EDRIOA", "BEHAVIOUR_TYPE"), Integer.valueOf(type), QueryConstants.EQUAL));
        Iterator behaviorAlertsItr = behaviourAlertsDO.getRows("EDRIOA");
        while (behaviorAlertsItr.hasNext()) {
            Row behaviourRow = (Row) behaviorAlertsItr.next();
            EDRExclusionBehaviourBean edrExclusionBehaviourBean = new EDRExclusionBehaviourBean();
            edrExclusionBehaviourBean.setId(String.valueOf(behaviourRow.getLong("AGENT_BEHAVIOUR_ID")));
            edrExclusionBehaviourBean.setLabel(behaviourRow.getString("BEHAVIOR_NAME"));
            edrExclusionBehaviourBean.setDescription(behaviourRow.getString("DESCRIPTION"));
            behaviorAlerts.add(edrExclusionBehaviourBean);
        }
        return behaviorAlerts;
    }

    private void populateAllAlert(List<EDRExclusionBehaviourBean> behaviorAlerts) {
        EDRExclusionBehaviourBean edrExclusionBehaviourBean = new EDRExclusionBehaviourBean();
        edrExclusionBehaviourBean.setId(String.valueOf(0L));
        edrExclusionBehaviourBean.setLabel("ALL");
        behaviorAlerts.add(edrExclusionBehaviourBean);
    }

    public void addOrUpdateIOA(boolean readFrom) {
        getTacticMap();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            // optString yields an empty string when "version" is absent or the file could not be
            // read, so the blank check below skips the import in those cases.
            String latestIOAVersion = getIOAFileVersion(customerID, readFrom);
            if (latestIOAVersion != null && !latestIOAVersion.trim().equals("")) {
                SelectQuery sq = new SelectQueryImpl(new Table("EDRParam"));
                sq.addSelectColumn(new Column("EDRParam", "*"));
                sq.setCriteria(new Criteria(new Column("EDRParam", "PARAM_NAME"), "IOAFileVersion", QueryConstants.EQUAL));
                DataObject dO = SyMUtil.getPersistence().get(sq);
                // With no stored version, the data is imported and a new IOAFileVersion row is
                // recorded.
                if (dO.isEmpty()) {
                    populateBehaviourData(customerID, false);
                    Row ioaParamRow = new Row("EDRParam");
                    ioaParamRow.set("PARAM_NAME", "IOAFileVersion");
                    ioaParamRow.set("PARAM_VALUE", latestIOAVersion);
                    dO.addRow(ioaParamRow);
                    logger.log(Level.SEVERE, "BehaviourData populated in DB");
                } else {
                    Row ioaParamRow = dO.getRow("EDRParam");
                    String currentIOAVersion = (String) ioaParamRow.get("PARAM_VALUE");
                    // A stored value differing in any way, not only a newer one, triggers a
                    // re-import.
                    if (!currentIOAVersion.equals(latestIOAVersion)) {
                        populateBehaviourData(customerID, readFrom);
                        ioaParamRow.set("PARAM_VALUE", latestIOAVersion);
                        dO.updateRow(ioaParamRow);
                        logger.log(Level.SEVERE, "BehaviourData updated in DB");
                    } else {
                        logger.log(Level.SEVERE, "VERSION not updated No need to Update the DB data");
                    }
                }
                // Behaviour rows were already written inside populateBehaviourData. This write
                // persists only the version row, and it is reached only when the import did not
                // throw, so a failed import keeps the old version and is retried on the next call.
                SyMUtil.getPersistence().update(dO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while addOrUpdateIOA  from conf", ex);
        }
    }

    /**
     * Returns the file's "version" value, an empty string when the key is missing or the file is
     * unreadable, or null if an exception is caught here.
     */
    private String getIOAFileVersion(Long customerID, boolean readFrom) {
        String fileVersion = null;
        try {

            String behaviourFilePath = getBehaviourFilePath(customerID, readFrom);
            JSONObject behaviourData = readBehaviorFile(behaviourFilePath, readFrom);
            fileVersion = behaviourData.optString("version");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getIOAFileVersion", ex);
        }
        return fileVersion;
    }

    /**
     * Prefers the customer's downloaded file and falls back to the default file when the
     * downloaded one does not exist.
     */
    private String getBehaviourFilePath(Long customerID, Boolean isFileDownloaded) {
        String behaviorFilePath = getDownloadedIOAFilePath(customerID);
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(behaviorFilePath)) {
            logger.log(Level.SEVERE, "Read Behaviour file from clientData");
        } else {
            logger.log(Level.SEVERE, "Read Behaviour file from conf");
            behaviorFilePath = getDefaultIOAFilePath();
        }
        return behaviorFilePath;
    }

    private String getDownloadedIOAFilePath(Long customerID) {
        // Builds the downloaded file path as <client data parent
        // dir>/edr/agent_files/behaviourData.json.
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr" + File.separator + "agent_files" + File.separator + BEHAVIOUR_FILE_NAME;
    }

    private String getDefaultIOAFilePath() {
        // Builds the default file path as <server.home>/conf/EDR/behaviourData.json.
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "EDR" + File.separator + BEHAVIOUR_FILE_NAME;
    }
}
