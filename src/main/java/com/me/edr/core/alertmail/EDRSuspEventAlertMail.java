/*
 * Builds and sends alert emails about a suspicious event on a managed component. sendMail finds
 * the customer that owns the component, checks that customer's admin-mail setting, and then fills
 * a Properties map of template placeholders from the alert bean and the component details. It then
 * sends one mail per comma-separated recipient and changes only the recipient key between sends.
 * The helper methods turn numeric codes into localized labels; each catches its own exceptions and
 * falls back to an empty string or 0.
 */
package com.me.edr.core.alertmail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.detection.beanHandler.EDRComponentDetailsHandler;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class EDRSuspEventAlertMail {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	private static EDRSuspEventAlertMail mailer;

	/**
	 * Creates the shared instance lazily on the first call and returns that same object
	 * afterwards.
	 */
	public static EDRSuspEventAlertMail getInstance(){
		if(mailer==null){
			mailer = new EDRSuspEventAlertMail();
		}
		return mailer;
	}

	public void sendMail(long componentId, EDRSuspEventAlertBean edrSuspEventAlertBean, Long incidentId){
		try{
			// If the lookup fails, getcustomerId logs the error and returns 0, and that 0 is still
			// used for the settings and name lookups that follow.
			long customerId = getcustomerId(componentId);
			Boolean suspSettingAlertVal = EDRSuspEventSettingHandler.getInstance().getAdminMailStatus(customerId);
			// The returned Boolean is unboxed here, so a null setting throws NullPointerException,
			// which the outer catch logs, and no mail is sent.
			if(suspSettingAlertVal){
				EDRManagedComponentDetailsBean componentBean = EDRComponentDetailsHandler.getInstance().getComponentDetails(componentId, customerId, null);
				// Properties is a Hashtable, so putting a null value throws; any null text coming
				// from the bean or component details aborts the whole send through the catch
				// below.
				Properties mailProp = new Properties();
				mailProp.put("$user_name$", getCustomerName(customerId));
				// Date.toString renders the time in the JVM's default time zone.
				mailProp.put("$susp_detect_time$", getTime(edrSuspEventAlertBean.getDetection_time()).toString());
				mailProp.put("$susp_report_time$", getTime(edrSuspEventAlertBean.getReported_time()).toString());
				mailProp.put("$susp_attack_status$", getattackStatus(edrSuspEventAlertBean.getAttack_status()));
				mailProp.put("$susp_agent_action$", getAgentTaken(edrSuspEventAlertBean.getAgent_action()));
				mailProp.put("$susp_attack_criticality$", getattackCriticality(edrSuspEventAlertBean.getPriority_rating()));
				mailProp.put("$susp_attack_indicators$", getSuspReason(edrSuspEventAlertBean.getSusp_reason()));
				mailProp.put("$component_name$", componentBean.getComponent_name());
				mailProp.put("$domain_name$", componentBean.getDomain_name());
				mailProp.put("$component_status$", getmanagedStatus(componentBean.getComponent_status()));
				mailProp.put("$component_version$", componentBean.getComponent_version());
				mailProp.put("$activated_time$", getTime(componentBean.getActivated_time()).toString());
				mailProp.put("$last_contact_time$", getTime(componentBean.getLast_contact_time()).toString());
				// Calling toString on incidentId means a null incident id throws here and stops
				// the mail.
				mailProp.put("$susp_alert_link$", getSuspAlertUrlPath(incidentId));
				mailProp.put("$support_tab_link$", getSupportTabUrlPath());
				mailProp.put("$detection_source$", edrSuspEventAlertBean.getDetectionSource());
				mailProp.put("$image_path$", edrSuspEventAlertBean.getImagePath());
				mailProp.put("$process_name$", edrSuspEventAlertBean.getProcessName());
				mailProp.put("$sha_value$", edrSuspEventAlertBean.getSha256());
				mailProp.put("$command_line$", edrSuspEventAlertBean.getCommandLine());
				String[] allEmailId = EDRSuspEventSettingHandler.getInstance().getcustomerMailId(customerId).split("[,]", 0);
				// A new alert selects the V2 alert type; otherwise the original type is used.
				long alertType = edrSuspEventAlertBean.getNewAlert()? EDRAlertConstants.ALERT_TYPE_V2 : EDRAlertConstants.ALERT_TYPE;
				for (String emailId : allEmailId) {
					// Every recipient gets the same placeholder values; only this key is
					// overwritten on each pass.
					mailProp.put("$user_emailid$",emailId.trim());
					new EDRAlertMailGeneratorUtil().sendMail(alertType,EDRAlertConstants.MODULE_NAME,customerId,mailProp);
				}
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
	}

	/**
	 * Code 1 maps to no action and 2 to killed; every other value, 0 included, falls through to
	 * the quarantine label, and an I18N failure leaves the result empty.
	 */
	public String getAgentTaken(int actionTaken){
		String agentAction="";
		try{
			if(actionTaken==1){
				agentAction= I18N.getMsg("dc.common.NO_ACTION");
			}else if(actionTaken==2){
				agentAction= I18N.getMsg("dc.common.KILLED");
			}else{
				agentAction= I18N.getMsg("dc.mdm.eas.quarantine");
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return agentAction;
	}

	/**
	 * Each code from 0 to 8 adds its label followed by ", ", and other codes are skipped: for
	 * example "[0,5]" yields "label0, label5, " with a trailing separator.
	 */
	public String getSuspReason(String suspArray){
		String suspResult = "";
		try{
			JSONArray reasonJSONArray = new JSONArray(suspArray);
			for(int itr=0;itr<reasonJSONArray.length();itr++){
				// Casting the element to int unboxes an Integer; a non-integer element throws, and
				// the labels added so far are still returned.
				int value = (int)reasonJSONArray.get(itr);
				if(value==0){
					suspResult+=I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE")+", ";
				}else if(value==1){
					suspResult+=I18N.getMsg("dc.edr.common.ORIGINAL_FILE_DELETED_AND_NEW_ENCRYPTED_FILE_CREATED")+", ";
				}else if(value==2){
					suspResult+=I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE_AND_RENAMED")+", ";
				}else if(value==3){
					suspResult+= I18N.getMsg("dc.edr.common.ORIGINAL_FILE_RENAMED_AND_OVERWRITE")+", ";
				}else if(value==4){
					suspResult+=I18N.getMsg("dc.edr.common.ORIGINAL_FILE_RENAMED_AND_OVERWRITE_AND_RENAMED")+", ";
				}else if(value==5){
					suspResult+=I18N.getMsg("dc.edr.common.DECOY_MODIFIED")+", ";
				}else if(value==6){
					suspResult+=I18N.getMsg("dc.edr.common.DECOY_RENAMED")+", ";
				}else if(value==7){
					suspResult+=I18N.getMsg("dc.edr.common.DECOY_DELETED")+", ";
				}else if(value==8){
					suspResult+=I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE_BY_FILE_MAPPING")+", ";
				}
			}
		}
		catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return suspResult;
	}

	/**
	 * Reads the argument as milliseconds since the epoch.
	 */
	public Date getTime(long timeLong){
		Date resultTime = new Date(timeLong);
		return resultTime;
	}

	/**
	 * Only status 1 counts as managed; any other value shows the uninstalled label.
	 */
	public String getmanagedStatus(int managedStatus){
		String managedResult = "";
		try{
			if(managedStatus==1){
				managedResult = I18N.getMsg("dc.addon.managed");
			}else{
				managedResult = I18N.getMsg("dc.edr.common.UNINSTALLED");
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return managedResult;
	}

	/**
	 * Rating 1 maps to critical, 2 to high and 3 to medium; any other value, 0 included, shows
	 * low.
	 */
	public String getattackCriticality(int attackCriticality){
		String criticalityResult="";
		try{
			if(attackCriticality==1){
				criticalityResult = I18N.getMsg("dc.common.CRITICAL");
			}else if(attackCriticality==2){
				criticalityResult = I18N.getMsg("dc.common.HIGH");
			}else if(attackCriticality==3){
				criticalityResult= I18N.getMsg("dc.edr.Medium");
			}else{
				criticalityResult = I18N.getMsg("dc.edr.Low");
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return criticalityResult;
	}

	/**
	 * Status 1 shows in progress; every other value shows completed.
	 */
	public String getattackStatus(int attackStatus){
		String attackResult="";
		try{
			if(attackStatus==1){
				attackResult=I18N.getMsg("dc.edr.common.IN_PROGRESS");
			}else{
				attackResult = I18N.getMsg("dc.common.COMPLETED");
			}
		}catch (Exception exp) {
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return attackResult;
	}

	/**
	 * Any failure while querying or reading the CustomerInfo row is logged, and an empty name is
	 * returned.
	 */
	public String getCustomerName(long customerId){
		String customerName="";
		try{
			Criteria customerInfoCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
			DataObject DO = SyMUtil.getPersistence().get("CustomerInfo", customerInfoCriteria);
			Row customerInfoRow = DO.getRow("CustomerInfo");
			customerName = (String)customerInfoRow.get("CUSTOMER_NAME");
			return customerName;
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return customerName;
	}

	/**
	 * Reads CUSTOMER_ID from the component's ManagedEDRComponent row as a Long; on any failure it
	 * logs the error and returns 0.
	 */
	public long getcustomerId(long componentId){
		long customerId = 0;
		try{
			Criteria managedEDRComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, 0);
			DataObject DO = SyMUtil.getPersistence().get("ManagedEDRComponent", managedEDRComponentCriteria);
			Row managedEDRComponentRow = DO.getRow("ManagedEDRComponent");
			customerId = (Long)managedEDRComponentRow.get("CUSTOMER_ID");
			return customerId;
		}catch(Exception exp){
			logger.log(Level.SEVERE,"Exception occured at EDRSuspEventAlertMail",exp);
		}
		return customerId;
	}

	/**
	 * Appends the web client's route fragment to the server URL; failures from the URL lookup
	 * propagate to sendMail.
	 */
	public String getSupportTabUrlPath() throws Exception{
		return ApiFactoryProvider.getUtilAccessAPI().getServerURL() +"/webclient#/uems/support";
	}

	/**
	 * The incident id goes into the path, so the link opens that incident's summary page.
	 */
	public String getSuspAlertUrlPath(Long incidentId) throws Exception{
		return ApiFactoryProvider.getUtilAccessAPI().getServerURL() + "/webclient#/uems/edr/incidents/"+ incidentId.toString() + "/summary";
	}

}
