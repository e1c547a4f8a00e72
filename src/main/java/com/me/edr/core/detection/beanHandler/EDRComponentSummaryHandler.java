/*
 * Builds a customer's component summary by gathering counts from EDRSummaryHandler and
 * EDRComponentManageHandler into an EDRComponentSummaryBean. The summary includes the share of
 * managed computers not yet running the EDR component.
 */
package com.me.edr.core.detection.beanHandler;

import com.me.edr.api.v1.model.component.EDRComponentSummaryBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRComponentSummaryHandler {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	private static EDRComponentSummaryHandler handler;

	public static EDRComponentSummaryHandler getInstance() {
		if (handler == null) {
			handler = new EDRComponentSummaryHandler();
		}
		return handler;
	}

	/**
	 * The yet-to-manage share is managed computers minus EDR-enabled computers, divided by managed
	 * computers and rounded. For example, 200 managed and 150 enabled give 50/200*100 = 25, stored
	 * as "25%". With zero managed and zero enabled, the double division yields NaN, which
	 * Math.round turns into 0. For any addon status other than 2, the value stays "0%".
	 */
	public EDRComponentSummaryBean getComponentSummary(long customerId,Long loginId) throws Exception {
		EDRSummaryHandler summaryHandler = new EDRSummaryHandler();
		EDRComponentSummaryBean componentSummaryBean = new EDRComponentSummaryBean();
		JSONObject componentJSON = summaryHandler.getManagedAndUnManagedComponentsCount(customerId,loginId);
		int enabledComponents = EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerId);
		double dcManagedComputersCount = summaryHandler.getDCManagedComputersCount();
		double yetToManage = dcManagedComputersCount - enabledComponents;
		int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId);
		int percentage =0;
		// percentage is only computed when the addon status is enabled (2)
		if(addonStatus == 2) {
			percentage =(int) Math.round((yetToManage/dcManagedComputersCount)*100);
		}

		// optInt gives 0 when a key is missing from the JSON, so absent counts appear as zero.
		componentSummaryBean.setManaged_components_count(componentJSON.optInt("managed_component"));
		componentSummaryBean.setUn_managed_components_count(componentJSON.optInt("un_managed_component"));
		componentSummaryBean.setUnhealthy_components_count(summaryHandler.getUnHealthyComponentsCount(customerId));
		componentSummaryBean.setNot_updated_components_count(summaryHandler.getNotUpDatedComponentsCount(customerId));
		componentSummaryBean.setInfected_components_count(summaryHandler.getInfectedComponentsCount(customerId, loginId));
		componentSummaryBean.setYet_to_manage_components_percentage(percentage+"%");

		return componentSummaryBean;
	}

}
