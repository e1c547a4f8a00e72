/*
 * Copies persisted rows for process events and process file information into API model beans, and
 * fetches a single process-event or suspicious-event row by id. The two set methods read each
 * column by name and cast it to the bean's type. A cast failure is logged, the remaining setters
 * are skipped and the partly filled bean is still returned. The two getters return null both when
 * nothing matches and when the query fails, so callers cannot tell these cases apart.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.detection.EDRProcessEventDetailsBean;
import com.me.edr.api.v1.model.detection.EDRProcessInfoBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRBeanSetting {

    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    private static EDRBeanSetting handler;

    /**
     * Created on the first call and reused afterwards.
     */
    public static EDRBeanSetting getInstance() {
        if (handler == null) {
            handler = new EDRBeanSetting();
        }
        return handler;
    }

    /**
     * Expects a row carrying EDRProcessEvent columns, such as the one returned by
     * gettingProcessRowAlone.
     */
    public EDRProcessEventDetailsBean setProcessEventDetails(Row processEventRow) {
        EDRProcessEventDetailsBean processEventDetailsBean = new EDRProcessEventDetailsBean();
        try {
            processEventDetailsBean.setProcess_event_id((Long) processEventRow.get("PROCESS_EVENT_ID"));
            processEventDetailsBean.setComponent_id((Long) processEventRow.get("COMPONENT_ID"));
            processEventDetailsBean.setImage_path((String) processEventRow.get("IMAGE_PATH"));
            processEventDetailsBean.setCommand_line((String) processEventRow.get("COMMAND_LINE"));
            processEventDetailsBean.setProcess_uu_id((String) processEventRow.get("PROCESS_UUID"));
            processEventDetailsBean.setProcess_id((Long) processEventRow.get("PROCESS_ID"));
            processEventDetailsBean.setParent_process_event_id((Long) processEventRow.get("PARENT_PROCESS_EVENT_ID"));
            processEventDetailsBean.setCreated_time((Long) processEventRow.get("CREATED_TIME"));
            // CREATED_TIME is stored both as the raw Long and as a string formatted by
            // Utils.getTime, so both values come from the same column.
            processEventDetailsBean.setCreated_time_str(Utils.getTime((Long) processEventRow.get("CREATED_TIME")));
            processEventDetailsBean.setEnd_time((Long) processEventRow.get("END_TIME"));
            processEventDetailsBean.setEvent_time((Long) processEventRow.get("EVENT_TIME"));

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while  setProcessEventDetails in EDRBeanSetting", e);
        }
        return processEventDetailsBean;
    }

    /**
     * Setters run in column order, so the position of a failing cast decides how much is filled.
     * For example, if IS_SIGNED holds a non-Boolean, sign_algorithm through status stay unset.
     */
    public EDRProcessInfoBean setProcessInfoDetails(Row processInfoRow) {
        EDRProcessInfoBean processInfoBean = new EDRProcessInfoBean();
        try {
            processInfoBean.setProcess_id((Long) processInfoRow.get("PROCESS_ID"));
            processInfoBean.setProduct((String) processInfoRow.get("PRODUCT"));
            processInfoBean.setPublisher((String) processInfoRow.get("PUBLISHER"));
            processInfoBean.setCompany((String) processInfoRow.get("COMPANY"));
            processInfoBean.setDescription((String) processInfoRow.get("DESCRIPTION"));
            processInfoBean.setInternal_name((String) processInfoRow.get("INTERNAL_NAME"));
            processInfoBean.setCopy_rights((String) processInfoRow.get("COPY_RIGHTS"));
            processInfoBean.setOrg_file_name((String) processInfoRow.get("ORG_FILE_NAME"));
            processInfoBean.setProduct_version((String) processInfoRow.get("PRODUCT_VERSION"));
            processInfoBean.setMime_type((String) processInfoRow.get("MIME_TYPE"));
            processInfoBean.setFile_version((String) processInfoRow.get("FILE_VERSION"));
            processInfoBean.setPermission((String) processInfoRow.get("PERMISSION"));
            processInfoBean.setDigest_algorithm((String) processInfoRow.get("DIGEST_ALGORITHM"));
            processInfoBean.setMd5_hash((String) processInfoRow.get("MD5HASH"));
            processInfoBean.setSha1((String) processInfoRow.get("SHA1"));
            processInfoBean.setSha256((String) processInfoRow.get("SHA256"));
            processInfoBean.setSha512((String) processInfoRow.get("SHA512"));
            processInfoBean.setThumb_print((String) processInfoRow.get("THUMBPRINT"));
            processInfoBean.setIs_signed((Boolean) processInfoRow.get("IS_SIGNED"));
            processInfoBean.setSign_algorithm((String) processInfoRow.get("SIGN_ALGORITHM"));
            processInfoBean.setFile_type_ext((String) processInfoRow.get("FILE_TYPE_EXT"));
            processInfoBean.setFile_type((String) processInfoRow.get("FILE_TYPE"));
            // BINARY_TYPE, MACHINE_TYPE and STATUS are read as Integer, while CUSTOMER_ID is read
            // as Long. Changing a column's stored type means changing its cast here.
            processInfoBean.setBinary_type((Integer) processInfoRow.get("BINARY_TYPE"));
            processInfoBean.setMachine_type((Integer) processInfoRow.get("MACHINE_TYPE"));
            processInfoBean.setCustomer_id((Long) processInfoRow.get("CUSTOMER_ID"));
            processInfoBean.setStatus((Integer) processInfoRow.get("STATUS"));

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while  setProcessInfoDetails in EDRBeanSetting", e);
        }
        return processInfoBean;
    }

    /**
     * Looks up one EDRProcessEvent row by PROCESS_EVENT_ID. It returns null when no row matches or
     * the query throws.
     */
    public Row gettingProcessRowAlone(long processEventId) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
            Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventId, 0);
            sq.setCriteria(processEventIdCriteria);
            DataObject DO = SyMUtil.getPersistence().get(sq);
            if ((DO.isEmpty())) {
                return null;
            }
            Row processEventRow = DO.getRow("EDRProcessEvent");
            return processEventRow;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while gettingProcessRowAlone", e);
            return null;
        }
    }

    /**
     * Selects the suspicious event joined to its component through EDRSummaryHandler's join and to
     * EDRIncidentAlertMapping, where SUP_EVENT_ID matches ALERT_ID. The query is filtered by both
     * the event id and EDRSummaryHandler's customer criteria, so an event that belongs to another
     * customer yields null. The component and mapping columns are selected but not read back.
     */
    public JSONObject getSuspiciousEventRow(Long supEventId, long customerId) {
        try {
            Table table = new Table("EDRSuspiciousEvent");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "*"));
            sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
            sq.addJoin(new Join("EDRSuspiciousEvent", "EDRIncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"}, 2));
            Criteria sus_EventIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, 0);
            sq.setCriteria((sus_EventIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId))));

            DataObject DO = SyMUtil.getPersistence().get(sq);
            if ((DO.isEmpty())) {
                return null;
            }
            Row suspiciousEventRow = DO.getRow("EDRSuspiciousEvent");
            JSONObject suspiciousEvent = new JSONObject();
            // These exact key names, including their mixed casing, are what callers read:
            // suspEventID, SuspEventUUID and componentId.
            suspiciousEvent.put("suspEventID", suspiciousEventRow.get("SUP_EVENT_ID"));
            suspiciousEvent.put("SuspEventUUID", suspiciousEventRow.get("EVENT_UUID"));
            suspiciousEvent.put("componentId", suspiciousEventRow.get("COMPONENT_ID"));
            return suspiciousEvent;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getEDRSuspiciousEventRowAlone", e);
            return null;
        }
    }

}
