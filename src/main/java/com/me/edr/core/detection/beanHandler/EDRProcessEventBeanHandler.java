/*
 * Builds one EDRProcessEventBean for a process inside a suspicious event. A single query joins the
 * event with its process events, their process info and the managed component, limited by the
 * login's role-based scope and by event id plus customer. The loaded DataObject is then read
 * twice: first to fill the bean from the process event whose PROCESS_ID equals the requested one,
 * then to collect every process event whose parent is that matched event. Any exception is logged
 * and gives a null result, so callers must handle null.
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
import com.me.edr.api.v1.model.detection.EDRProcessEventBean;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class EDRProcessEventBeanHandler {
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    private static EDRProcessEventBeanHandler handler;

    public static EDRProcessEventBeanHandler getInstance(){
        // The shared instance is created on the first call and the same object is returned
        // afterwards.
        if(handler == null){
            handler = new EDRProcessEventBeanHandler();
        }
        return handler;
    }

    public EDRProcessEventBean getEDRProcessEventDetails(long customerID, long susEventId, long processId, boolean fileEvent, Long loginId){
        try {
            //**********		 Framing query	 **********//
            Table table = new Table("EDRSuspiciousEvent");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
            // All five tables are selected so later lookups (DO.getRow and the tree handler) read
            // process info and component data from this one DataObject without a second query.
            sq.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, 1));
            sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
            sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));
            sq.addJoin(new Join("EDRProcessEvent","EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, 1));

            // The event and customer criteria are added after role scoping, onto the query object
            // that the scoping call returns.
            sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
            Criteria eventIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), susEventId, 0);
            Criteria criteria = eventIdCriteria.and(EDRSummaryHandler.getInstance().getEventCustomerCriteria(customerID));
            sq = EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, criteria);

            DataObject DO = SyMUtil.getPersistence().get(sq);
            EDRProcessEventBean processEventBean = new EDRProcessEventBean();
            // This stays null unless some row's PROCESS_ID equals processId, and the child scan
            // below compares parents against it.
            Long mainProcessEventId = null;
            if (!DO.isEmpty()) {
                Iterator processEventIt = DO.getRows("EDRProcessEvent");
                while (processEventIt.hasNext()) {
                    Row processEventRow = (Row) processEventIt.next();
                    // If several rows share the PROCESS_ID, each one overwrites the bean fields,
                    // so the last row the iterator yields wins.
                    if (processId == (Long)processEventRow.get("PROCESS_ID")) {
                        mainProcessEventId = (Long) processEventRow.get("PROCESS_EVENT_ID");
                        processEventBean.setProcess_event_id((Long) processEventRow.get("PROCESS_EVENT_ID"));
                        processEventBean.setComponent_id((Long) processEventRow.get("COMPONENT_ID"));
                        processEventBean.setImage_path((String) processEventRow.get("IMAGE_PATH"));
                        processEventBean.setCommand_line((String) processEventRow.get("COMMAND_LINE"));
                        processEventBean.setProcess_uu_id((String) processEventRow.get("PROCESS_UUID"));
                        processEventBean.setParent_process_event_id((Long) processEventRow.get("PARENT_PROCESS_EVENT_ID"));
                        processEventBean.setCreated_time((Long) processEventRow.get("CREATED_TIME"));
                        processEventBean.setEnd_time((Long) processEventRow.get("END_TIME"));
                        processEventBean.setEvent_time((Long) processEventRow.get("EVENT_TIME"));

                        // Process info is taken from the already loaded DataObject by this event's
                        // PROCESS_ID rather than fetched again.
                        Criteria processIdCriteria = new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), processEventRow.get("PROCESS_ID"), 0);
                        Row processInfoRow = DO.getRow("EDRProcessInfo", processIdCriteria);
                        processEventBean.setProcess_info_details(EDRBeanSetting.getInstance().setProcessInfoDetails(processInfoRow));
                    }
                }
            }
            // This second pass over the same rows treats a row as a child when its
            // PARENT_PROCESS_EVENT_ID equals the matched event's id; for example, with main event
            // 10, a row with parent 10 is added and a row with parent 11 is not.
            Iterator childProcessIt = DO.getRows("EDRProcessEvent");
            JSONArray childProcessDetails = new JSONArray();
            while (childProcessIt.hasNext()) {
                Row childEventRow = (Row) childProcessIt.next();
                Long parent_processId = (Long) childEventRow.get("PARENT_PROCESS_EVENT_ID");
                // equals is needed because both sides are boxed Long values, and == would compare
                // references for values outside the small cached range.
                if (mainProcessEventId.equals(parent_processId)) {
                    Criteria processInfoCriteria = new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), childEventRow.get("PROCESS_ID"), 0);
                    Row processInfoRow = DO.getRow("EDRProcessInfo", processInfoCriteria);
                    // Each child is rendered by the tree handler, which also receives the whole
                    // DataObject.
                    childProcessDetails.put(EDRProcessEventTreeHandler.getInstance().setProcessDetails(processInfoRow, childEventRow, DO));
                }
            }
            processEventBean.setChild_process_details(childProcessDetails);
            return processEventBean;
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while getting EDRProcessEventDetails", e);
            return null;
        }
    }
}
