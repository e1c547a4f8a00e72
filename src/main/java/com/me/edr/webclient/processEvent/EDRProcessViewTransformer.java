/*
 * Reworks the product column of the process event list. After the parent renders the cell, the
 * product value is moved into a JSON PAYLOAD attribute under processName and the visible VALUE is
 * cleared. All other columns keep the parent's rendering.
 */
package com.me.edr.webclient.processEvent;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EDRProcessViewTransformer extends DefaultTransformer {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    public void renderCell(TransformerContext tableContext)
    {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            ViewContext viewCtx = tableContext.getViewContext();
            String viewName = viewCtx.getUniqueId();
            Object data = tableContext.getPropertyValue();
            String isExport = srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("EDRProcessInfo.PRODUCT")) {
                // A non-String value throws ClassCastException, which is only logged; with
                // org.json, a null product leaves processName out of the payload.
                String processName = (String) data;
                JSONObject payload = new JSONObject();
                payload.put("processName", processName);
                columnProperties.put("PAYLOAD", payload);
                // Clearing VALUE leaves the payload as the only place this cell carries the
                // product name.
                columnProperties.put("VALUE", "");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while transforming process event list view", ex);
        }
    }
}
