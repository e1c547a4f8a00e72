/*
 * Renders cells of the suspicious-event list. The default rendering runs first. Then, based on the
 * column alias, the cell's VALUE is replaced with localized text or left blank, and a JSON PAYLOAD
 * is attached for the client to draw from. The checkbox column gets the event id only outside
 * export and only for users with the EDR_Write role. Any exception is logged and swallowed, so the
 * cell keeps whatever was written before the failure.
 */
package com.me.edr.webclient.alerts;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EDRDetectionViewTransformer extends DefaultTransformer {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    public EDRDetectionViewTransformer() {
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            // The returned map is changed in place, and every put below changes the rendered cell.
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();

            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            // Any non-null isExport parameter counts as an export.
            String isExport = srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            Long technicianID = SYMClientUtil.getLoginId(srvRequest);

            // Only the checkbox alias is matched without regard to case. Every other alias must
            // match exactly.
            if (columnalais.equalsIgnoreCase("checkbox")) {
                // During an export, or for users without write access, VALUE is blank, so no event
                // id is offered for selection.
                if (isExport == null && DMUserHandler.isUserInRole(technicianID, "EDR_Write")) {
                    // The SUP_EVENT_ID value must be a non-null Long. Otherwise the unboxing
                    // throws, and the catch below handles it.
                    long eventId = (long) (Long) tableContext.getAssociatedPropertyValue("EDRSuspiciousEvent.SUP_EVENT_ID");
                    columnProperties.put("VALUE", eventId);
                } else {
                    columnProperties.put("VALUE", "");
                }
            }
            // The payload carries the numeric id, and VALUE gets a text prefix. For example, id 42
            // gives "Alert_id 42".
            if (columnalais.equals("EDRSuspiciousEvent.SUP_EVENT_ID")) {
                long alertId = (Long) data;

                JSONObject payload = new JSONObject();
                payload.put("alertId", alertId);

                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "Alert_id " + alertId);
            }
            // The (int) cast needs an Integer. VALUE is blanked so that the client renders from
            // the payload.
            if (columnalais.equals("EDRSuspiciousEvent.TICKET_STATUS")) {
                int ticketStatus = (int) data;

                JSONObject payload = new JSONObject();
                payload.put("ticketStatus", ticketStatus);

                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");
            }
            if (columnalais.equals("EDRSuspiciousEvent.EVENT_STATUS")) {
                int eventStatus = (int) data;

                JSONObject payload = new JSONObject();
                payload.put("eventStatus", eventStatus);

                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");
            }
            // Only 1 and 2 map to text. Any other value leaves VALUE as the default rendering set
            // it.
            if (columnalais.equals("EDRSuspiciousEvent.ATTACK_STATUS")) {

                int attackStatus = (int) data;
                String textValue = "";
                if (attackStatus == 1) {
                    textValue = I18N.getMsg("dc.rep.reportIntro.inprog");
                    columnProperties.put("VALUE", textValue);
                } else if (attackStatus == 2) {
                    textValue = I18N.getMsg("dc.common.COMPLETED");
                    columnProperties.put("VALUE", textValue);
                }
            }
            if (columnalais.equals("EDRSuspiciousEvent.SUSP_REASON")) {

                JSONObject payload = new JSONObject();
                // The raw reason object goes into the payload without conversion.
                payload.put("suspReason", data);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");

            }
            if (columnalais.equals("EDRProcessEvent.IMAGE_PATH")) {
                String maliciousProcess = (String) data;
                // All three sibling columns must be non-null, since toString on a null throws
                // before the payload is set.
                String eventId = tableContext.getAssociatedPropertyValue("EDRSuspiciousEvent.SUP_EVENT_ID").toString();
                String suspReason = tableContext.getAssociatedPropertyValue("EDRSuspiciousEvent.SUSP_REASON").toString();
                String attackStatus = tableContext.getAssociatedPropertyValue("EDRSuspiciousEvent.ATTACK_STATUS").toString();
                JSONObject payload = new JSONObject();
                payload.put("processName", maliciousProcess);
                payload.put("suspReason", suspReason);
                payload.put("attackStatus", attackStatus);
                payload.put("eventId", eventId);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");
            }


            if (columnalais.equals("EDRSuspiciousEvent.AGENT_ACTION")) {
                // Only 1, 2 and 3 map to text. Other values leave VALUE as the default rendering
                // set it.
                int agentAction = (int) data;
                String textValue = "";
                if (agentAction == 1) {
                    textValue = I18N.getMsg("dc.common.NO_ACTION");
                    columnProperties.put("VALUE", textValue);
                } else if (agentAction == 2) {
                    textValue = I18N.getMsg("dc.common.KILLED");
                    columnProperties.put("VALUE", textValue);
                } else if (agentAction == 3) {
                    textValue = I18N.getMsg("dc.mdm.eas.quarantine");
                    columnProperties.put("VALUE", textValue);
                }

            }
            if (columnalais.equals("AaaUser.FIRST_NAME")) {
                String textValue = (String) data;
                JSONObject payload = new JSONObject();
                // The user's first name is sent to the client through the payload, and the visible
                // text stays blank.
                payload.put("user", textValue);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");

            }

        } catch (Exception ex) {
            // The exception is swallowed, so one bad row does not stop the rest of the list from
            // rendering.
            logger.log(Level.SEVERE, "Exception while transforming suspicious event list view", ex);
        }

    }
}
