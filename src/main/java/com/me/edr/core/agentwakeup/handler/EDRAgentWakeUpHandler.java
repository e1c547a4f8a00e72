/*
 * Tries to wake EDR agents with one notification server call per resource. For each component that
 * could not be woken, it writes that component's wake-up time to a JSON file under the customer's
 * client data directory. invokeAgentNotificationProcess first fills each bean's resource id from a
 * component-to-resource map, then calls the list form of notifyAgent; the single-bean form just
 * wraps its bean in a list. The list form returns a map of results and then passes the failed
 * beans to generateAgentWakeUpData, which builds the JSON through EDRAgentWakeUpDataProvider.
 */
package com.me.edr.core.agentwakeup.handler;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.edr.core.agentwakeup.beanHandler.EDRAgentWakeUpDataProvider;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRAgentWakeUpHandler {
	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	private static final String EDR_COMPONENTS_REPO = "components";
	private static EDRAgentWakeUpHandler agentWakeUpHandler = null;
	public static EDRAgentWakeUpHandler getInstance(){
		if (agentWakeUpHandler == null){
			agentWakeUpHandler = new EDRAgentWakeUpHandler();
		}
		return agentWakeUpHandler;
	}

	/**
	 * A component with no entry in the resource map gets a null resource id. If the lookup throws,
	 * the catch below skips notifyAgent, so no agent is called and no file is written.
	 */
	public void invokeAgentNotificationProcess(final List componentIdsList, final List agentNotificationDetailsList, final String applicationType, final Long customerId) {
		EDRAgentWakeUpBean agentWakeUpBean = null;
		try{
			Map resourceIdsMap = EDRComponentRegistrationUtil.getInstance().getResourceIdsAssociatedAsMap(componentIdsList);
			for(int itr=0;itr < agentNotificationDetailsList.size(); itr++){
				agentWakeUpBean = (EDRAgentWakeUpBean)agentNotificationDetailsList.get(itr);
				Object resourceId = resourceIdsMap.get(agentWakeUpBean.getComponent_id());
				agentWakeUpBean.setResource_id((Long) resourceId);
				agentNotificationDetailsList.set(itr, agentWakeUpBean);
			}
			notifyAgent(agentNotificationDetailsList, applicationType, customerId);	
		}catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUPHandler", exp);
		}
	}


	public void notifyAgent(final EDRAgentWakeUpBean agentWakeUpDetail, final String applicationType, final Long customerId){
		List notificationDetails = new ArrayList();
		notificationDetails.add(agentWakeUpDetail);
		notifyAgent(notificationDetails, applicationType, customerId);
	}
	/**
	 * Returns a map from component id to result; when the notification server is disabled, the map
	 * stays empty and every bean counts as failed. An element that is not an EDRAgentWakeUpBean
	 * throws outside the inner try, which ends the loop, but the failures gathered so far are
	 * still written.
	 */
	public Map notifyAgent(final List notificationDetails, final String applicationType, final Long customerId) {
		EDRAgentWakeUpBean agentWakeUpBean = null;
		List notificationFailedComponents = new ArrayList();
		Map notifyStatus = new HashMap();
		try{
			Boolean isNSEnabled = EDRApiFactoryProvider.getEdrAgentRequestAPI().isNSEnabled();
			if(isNSEnabled){
				for(int itr=0;itr < notificationDetails.size(); itr++){
					agentWakeUpBean = (EDRAgentWakeUpBean)notificationDetails.get(itr);
					try {
						Long resourceId = agentWakeUpBean.getResource_id();
						Boolean isNotified = EDRApiFactoryProvider.getEdrAgentRequestAPI().executeApplicationNIO(resourceId, applicationType, null);
						// A null result counts as a failure, yet null is what is stored in the
						// status map for that component.
						if (!Boolean.TRUE.equals(isNotified)) {
							notificationFailedComponents.add(agentWakeUpBean);
						}
						notifyStatus.put(agentWakeUpBean.getComponent_id(),isNotified);
					}
					catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occurred during EDR Agent NS Wakeup Call",e);
						notificationFailedComponents.add(agentWakeUpBean);
						notifyStatus.put(agentWakeUpBean.getComponent_id(),false);
					}
				}
			}else{
				// This is the caller's own list, not a copy.
				notificationFailedComponents = notificationDetails;
			}
		}catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUPHandler", exp);
		}
		// Runs even when every call succeeded; with no failures the folder is still ensured, but
		// no file is written.
		generateAgentWakeUpData(notificationFailedComponents, customerId);
		return notifyStatus;
	}

	private void generateAgentWakeUpData(final List notificationFailedComponents, final Long customerId) {
		// The map is built outside the try, so an exception from the provider reaches
		// notifyAgent's caller.
		Map wakeUpDetailsMap = EDRAgentWakeUpDataProvider.getInstance().getWakeUpDetailsMap(notificationFailedComponents);
		try{
			DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
			String clientDir = metadataUtil.getClientDataDir(customerId);
			// Missing folders are created first so that the per-component files below can be
			// written.
			String edrResourcesDirectory = clientDir+File.separator+"edr" + File.separator+ EDR_COMPONENTS_REPO;
			if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(edrResourcesDirectory)) {
				ApiFactoryProvider.getFileAccessAPI().createDirectory(edrResourcesDirectory)	;
			}

			// An exception on any component ends the loop, so later components get no file.
			for (Object componentId : wakeUpDetailsMap.keySet()) {
				Long componentIdLong = (Long) componentId;
				JSONObject lastContactJSON = (JSONObject)wakeUpDetailsMap.get(componentId);
				// For component 42 this is <client data dir>/edr/components/42.json, which then
				// holds {"commandWakeUpTime": <time>}.
				String fileName =  metadataUtil.getClientDataDir(customerId)+File.separator+"edr" + File.separator+ EDR_COMPONENTS_REPO + File.separator + componentIdLong.toString() + ".json";
				if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName)) {
					ApiFactoryProvider.getFileAccessAPI().createNewFile(fileName);
				}
				ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, lastContactJSON.toString().getBytes());
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUpHandler", exp);
		}
	}

}
