/*
 * Controls which exclusion list columns are shown and turns stored codes into display text.
 * checkIfColumnRendererable hides the row checkbox and EXCLUSION_ID columns in exports, hides
 * EXCLUSION_ID from users with EDR_Read but not EDR_Write, and otherwise defers to the parent.
 * renderCell lets the parent render first, then overwrites the VALUE attribute for the value,
 * exclusion type and detection source columns.
 */
package com.me.edr.webclient.exclusion;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRWhiteListingTransformer extends DefaultTransformer
{
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnalais = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        boolean isRead = request.isUserInRole("EDR_Read");	
		boolean isWrite = request.isUserInRole("EDR_Write");

        // An isExport parameter with any value, even an empty one, counts as an export.
        if ((columnalais.equals("checkbox") || columnalais.equals("Exclusion.EXCLUSION_ID")) && (isExport != null))
        {
            return false;
        }

        if (columnalais.equals("Exclusion.EXCLUSION_ID") && !isWrite && isRead)
        {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }

	public void renderCell(TransformerContext tableContext)
	{
		try
		{
			// The parent renders first, so the VALUE entries written below replace its output for
			// the matched columns.
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			HttpServletRequest srvRequest = tableContext.getRequest();
			ViewContext viewCtx = tableContext.getViewContext();
			String viewName = viewCtx.getUniqueId();
			Object data = tableContext.getPropertyValue();
			String isExport = srvRequest.getParameter("isExport");
			String columnalais = tableContext.getPropertyName();
			if (columnalais.equals("Exclusion.VALUE"))
			{
                Integer type = (Integer) tableContext.getAssociatedPropertyValue("Exclusion.EXCLUSION_TYPE");
                // Only glob-type values (code 4) are rewritten; a null type fails on unboxing and
                // is handled by the catch below.
                if (type == 4 && data != null) {
                    String value = (String) data;
                    // The pattern matches a pair of literal backslashes and the replacement is a
                    // single one, so a stored value such as C:\\Windows is shown as C:\Windows.
                    columnProperties.put("VALUE", value.replaceAll("\\\\\\\\", "\\\\"));
                }
			}	

			if( columnalais.equals("Exclusion.EXCLUSION_TYPE"))
			{
                int type = (Integer) data;
                // Type codes outside 1 to 4 match no branch, so the cell text becomes empty.
                String typeText = "";

                if(type == 1){
                    typeText = I18N.getMsg("dc.edr.common.SIGNER");
				}else if(type == 2){
                    typeText = I18N.getMsg("dc.edr.common.HASH");
				}else if(type == 3){
                    typeText = I18N.getMsg("dc.edr.common.PEPATH");
				}else if(type == 4){
                    typeText = I18N.getMsg("dc.edr.common.GLOB");
				}
                columnProperties.put("VALUE", typeText);
			}

            if( columnalais.equals("Exclusion.DETECTION_SOURCE"))
            {
                int type = (Integer) data;
                String typeText = "";

                if(type == 1){
                    typeText = I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE");
                }else if(type == 2){
                    typeText = I18N.getMsg("dc.edr.common.BEHAVIOR_ENGINE");
                }else if(type == 3){
                    typeText = I18N.getMsg("dc.edr.common.ML_ENGINE");
                }else if(type == 0){
                    typeText = I18N.getMsg("dc.edr.common.ALL_ENGINES");
                }
                columnProperties.put("VALUE", typeText);
            }

		}
        catch (Exception ex)
		{
			// Any failure, such as a null or non-Integer cell value, is only logged, and the cell
			// keeps whatever was rendered before the failure.
			logger.log(Level.SEVERE, "Exception while transforming EDRWhiteListing Transformer",ex);
		}
	}
}
