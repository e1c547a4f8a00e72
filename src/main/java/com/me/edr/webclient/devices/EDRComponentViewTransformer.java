/*
 * Adjusts the cells of the device component table after the default rendering. renderCell lets
 * DefaultTransformer fill the rendered attribute map, then rewrites VALUE or PAYLOAD for four
 * column aliases. Component status becomes text derived from the component and isolation status,
 * and remarks are chosen from the component and its error code. The name column gets an action
 * payload that renderEDRProfileInfo partly fills, and the checkbox is disabled for inactive
 * components. Any exception is logged, and the cell keeps whatever was already put in the map.
 */
package com.me.edr.webclient.devices;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;
import com.me.edr.webclient.EDRSyMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EDRComponentViewTransformer extends DefaultTransformer
{
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    @Override
    public void renderCell(TransformerContext tableContext)
    {
        try
        {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            HttpServletRequest srvRequest = tableContext.getRequest();

            String isExport = srvRequest.getParameter("isExport");
            // A null status or the code 50 leaves the text null, so both the payload entry and
            // VALUE are set from null. Any other code is resolved together with the isolation
            // status, which may itself be null.
            if(columnalais.equals("ManagedEDRComponent.COMPONENT_STATUS")){
            	String actualComponentStatus = null;
            	Integer componentStatus= (Integer) data;
            	Integer isolationStatus= (Integer) tableContext.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS");
            	
            	if(componentStatus!=null && componentStatus.intValue()!=50) {
            		actualComponentStatus=EDRSupEventDetailsHandler.getInstance().getActualComponentStatus(componentStatus,isolationStatus);
            	}
            	JSONObject statusValue = new JSONObject();
                statusValue.put("componentStatus", actualComponentStatus);
                columnProperties.put("PAYLOAD", statusValue);
            	columnProperties.put("VALUE",actualComponentStatus);
            }
            
            // Remarks are picked in this order. With no COMPONENT_ID the component is yet to be
            // enabled. With a component but no error code, or with error code 41, it counts as
            // activated. Code 35 gives the server OS message. Any other code gives the protection
            // failed text when EDRErrorCodeHandler maps it, and the deactivated text otherwise.
            // For example, a component with error code 35 shows the SERVER_OS_ERR message.
            if(columnalais.equals("ManagedEDRComponent.REMARKS")){
            	String remarkText = I18N.getMsg("dc.edr.component_activated");
            	if(tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_ID")!=null) {
            		if(tableContext.getAssociatedPropertyValue("ManagedEDRComponentToErrCode.ERROR_CODE")!=null){
	            		int errorCode = Integer.parseInt(tableContext.getAssociatedPropertyValue("ManagedEDRComponentToErrCode.ERROR_CODE").toString());
	            		if(errorCode != 41){
	            			if(errorCode == 35){
	            				remarkText= I18N.getMsg("dc.edr.SERVER_OS_ERR");
	            			}
	            			else
	            			{
	            				remarkText = I18N.getMsg("dc.edr.component_deactivated");
		            			if(EDRErrorCodeHandler.getInstance().getErrCodeVal(errorCode)!=null){
		            				remarkText = I18N.getMsg("dc.edr.PROTECTION_FAILED_ERROR",I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(errorCode)));
		            			}
	            			}
	            		}
	            	}
            	}else{
                    remarkText = I18N.getMsg("dc.edr.component_yet_to_enable");
            	}
               columnProperties.put("VALUE",remarkText);
            }
            // Only rendered outside exports; a null RESOURCE_ID throws here, and the outer catch
            // logs it. The same checkBoxValue object goes first to renderResourceActionEmber and
            // then to renderEDRProfileInfo, which adds component fields to it.
            if(columnalais.equals("Resource.NAME") && isExport == null)
            {
            	String resourceId = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
                JSONObject checkBoxValue = new JSONObject();
                EDRSyMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, String.valueOf(resourceId), checkBoxValue);
                renderEDRProfileInfo(checkBoxValue, tableContext);
            }
            
            //to disable the checkbox of devices whose component is not active
            if (columnalais.equals("checkbox")) {
				Integer status = (Integer)tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_STATUS");
				// Only status 1 keeps the checkbox as the parent rendered it. Null or any other
				// value replaces PAYLOAD with a disabled flag and the inactive tooltip.
				if(status == null || status != 1)
				{
					JSONObject checkBoxValue = new JSONObject();
                    checkBoxValue.put("isDisabled", true);
                    checkBoxValue.put("tooltip", I18N.getMsg("dc.edr.protected_state.InActive"));
					columnProperties.put("PAYLOAD", checkBoxValue);
				}	
            }
        }
        catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while transforming component view data", ex);
		}

    }
    
    /**
     * Adds componentId to the given payload as read, even when null. isolationStatus is added only
     * when the component status is 1 and an isolation value exists. A failed cast is logged and
     * keeps any fields already added.
     */
    private void renderEDRProfileInfo(JSONObject payload,TransformerContext tableContext)
    {
    	try
    	{
    		Long componentId = (Long)tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_ID");
        	payload.put("componentId", componentId);
        	
        	Integer status = (Integer)tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_STATUS");
        	if(status != null && status == 1){
		    	if(tableContext.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS")!=null){
		    		int isolationStatus = (Integer)tableContext.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS");
		    		payload.put("isolationStatus", isolationStatus);
		    	}
		    }
    	}
    	catch(Exception ex)
    	{
    		logger.log(Level.SEVERE, "Exception while renderEDRProfileInfo",ex);
    	}
    }

}
