/*
 * Renders the incident devices table. checkIfColumnRendererable drops two columns from exports.
 * renderCell turns the numeric RECOVERY_STATUS column, which the incident devices controller
 * selects under that alias, into localized text through identifyStatus.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRIncidentDevicesViewTransformer extends DefaultTransformer {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String columnAlias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		// Checkbox and incident id columns are left out of exports
		if ((columnAlias.equals("checkbox") || columnAlias.equals("Incident.INCIDENT_ID")) && isExport != null) {
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			HttpServletRequest srvRequest = tableContext.getRequest();
			tableContext.getViewContext().getUniqueId();
			Object data = tableContext.getPropertyValue();
			srvRequest.getParameter("isExport");
			String columnAlias = tableContext.getPropertyName();
			if (columnAlias.equals("RECOVERY_STATUS")) {
				// The cell value is cast to int. A null value throws, and the catch below only
				// logs it, leaving the default rendering.
				int recoveryStatus = (int) data;
				String statusValue = identifyStatus(recoveryStatus);
				columnProperties.put("VALUE", statusValue);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while transforming incident devices recovery status view",exp);
		}
	}

	/**
	 * Maps recovery codes to message keys: 1 in progress, 2 failure, 3 partial success, 4 success,
	 * 5 and -1 inapplicable. Every other code, such as 0, means not initiated. If the message
	 * lookup throws, the empty string is returned.
	 */
	public String identifyStatus(int recoveryStatus) {
		String statusValue = "";
		try {
			if (recoveryStatus == 1) {
				statusValue = I18N.getMsg("dc.edr.common.IN_PROGRESS");
			} else if (recoveryStatus == 2) {
				statusValue = I18N.getMsg("dc.common.FAILURE");
			} else if (recoveryStatus == 3) {
				statusValue = I18N.getMsg("dc.edr.restore.partialSuccess");
			} else if (recoveryStatus == 4) {
				statusValue = I18N.getMsg("dc.admin.fos.success");
			} else if (recoveryStatus == 5|| recoveryStatus == -1) {
				statusValue = I18N.getMsg("dc.edr.restore.inapplicable");
			} else {
				statusValue = I18N.getMsg("dc.edr.restore.notInitiated");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while transforming incident devices recovery status view",exp);
		}
		return statusValue;
	}

}
