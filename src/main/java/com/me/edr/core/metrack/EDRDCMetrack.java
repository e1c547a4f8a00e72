/*
 * Gathers EDR usage and status figures for the current customer into two parallel collections: a
 * Properties map holding each section as a JSON string, and a JSONObject holding the same sections
 * as nested objects. getEDRTrackerProperties runs a fixed sequence of add steps. Each step reads
 * from a handler or utility singleton, builds one section and writes it under the same key into
 * both collections. Most steps catch and log their own exceptions, so a failed section is skipped
 * while later ones are still filled. The steps share state only through the two instance fields,
 * so a run must go through a single object.
 */
package com.me.edr.core.metrack;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.api.v1.model.detection.EDRDetectionPolicyBean;
import com.me.edr.api.v1.model.detection.EDRDetectionStatusBean;
import com.me.edr.api.v1.model.detection.EDRExclusionStatusBean;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.detection.beanHandler.EDRExclusionHandler;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.edr.core.health.EDRHealthTrackingHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.policy.EDRPolicyHandler;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.service.EDRServiceUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRDCMetrack {


    /**
     * Shared logger, used directly and also passed to SyMLogger.
     */
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    /**
     * Each section is stored here as a JSON string. getEDRTrackerProperties returns this field
     * itself, and replaces it with a fresh instance at the start of any run that finds it
     * non-empty.
     */
    private Properties edrIncidentTrackerProperties = new Properties();
    /**
     * JSON form of the same sections. Unlike the properties, it is never replaced, so a key
     * written in an earlier run remains until a later run writes that key again.
     */
    private JSONObject edrMETrackDetailsJSON = new JSONObject();
    /**
     * Class name reported to SyMLogger in the start message.
     */
    private String sourceClass = "MEDCTrackerEdrImpl";
    
    

    /**
     * Runs the full collection and returns the JSON form. Any exception is logged, and the
     * sections already added are still returned.
     */
    public JSONObject getEDRTrackerPropertiesAsJSON()
    {
        try {
            getEDRTrackerProperties();
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred while getting METrackData",exp);
        }
        return edrMETrackDetailsJSON;
    }

    /**
     * The multi-catch covers only SQL, data access and query construction failures that escape a
     * step. Such a failure stops every remaining step, but the properties built so far are still
     * returned.
     */
    public Properties getEDRTrackerProperties() {
        try {
        	 // The customer id is fetched once and passed to each customer-scoped step. The eval
        	 // trace, health, error code and ARW license steps take none.
        	 Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SyMLogger.info(logger, sourceClass, "getProperties", "EDR METracking starts...");
            // A new instance, rather than clear(), also detaches the object returned by the
            // previous run.
            if (!edrIncidentTrackerProperties.isEmpty()) {
                edrIncidentTrackerProperties = new Properties();
            }
            addDetectionsCount(customerID);
            addComponentDetails(customerID);
            addPolicyData(customerID);
            addEvalTraceData();
            addEDRHealthTrackingDetails();
            addDetectionMetaData(customerID);
            addEdrPromoDetails(customerID);
            addEdrErrorCodeSummary();
            addEdrExclusionsCount(customerID);
            addEdrNGAVPolicyStatusDetails(customerID);
            addARWLicenseSummary();


        } catch (SQLException | DataAccessException | QueryConstructionException throwables) {
            logger.log(Level.SEVERE, "Exception occurred in EDRDCMetrack", throwables);
        }
        return getSoMTrackerProperties();
    }

    /**
     * Records exclusion counts by kind (signer, hash, executable path, glob) plus their total. Any
     * failure, including a null bean, is logged and the section is left out.
     */
    public void addEdrExclusionsCount(Long customerID)
    {
        try {
            EDRExclusionStatusBean bean = EDRExclusionHandler.getInstance().getExclusionCountDetails(customerID);
            JSONObject exclusionJson = new JSONObject();
            exclusionJson.put("total_signer_count", bean.getExclusionSignerCount());
            exclusionJson.put("total_hash_count", bean.getExclusionSHACount());
            exclusionJson.put("total_pe_count", bean.getExclusionEXEPathCount());
            exclusionJson.put("total_glob_count", bean.getExclusionGlobCount());
            exclusionJson.put("total_exclusions_count", bean.getExclusionTotalCount());
            edrIncidentTrackerProperties.setProperty("edr_exclusions_summary", exclusionJson.toString());
            edrMETrackDetailsJSON.put("edr_exclusions_summary", exclusionJson);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding Exclusion Tracking Data",ex);
        }

    }

    public void addEdrNGAVPolicyStatusDetails(Long customerId)
    {
        // This fetch sits outside the try block, so an exception thrown here is not handled by
        // this method and reaches the caller.
        EDRDetectionPolicyBean bean = EDRPreferenceHandler.getInstance().getNGAVPolicyStatusDetails(customerId);
        JSONObject detectionPolicyStatusJson = new JSONObject();
        try {
            detectionPolicyStatusJson.put("arw_detection_status",bean.getArwDetectionStatus());
            detectionPolicyStatusJson.put("ml_detection_status",bean.getMlDetectionStatus());
            detectionPolicyStatusJson.put("behaviour_detection_status",bean.getBehaviorDetectionStatus());
            detectionPolicyStatusJson.put("arw_prevention_status",bean.getArwPreventionStatus());
            detectionPolicyStatusJson.put("ml_prevention_status",bean.getMlPreventionStatus());
            // The four per-target exclusion counts come from the exclusion bean nested inside the
            // policy bean.
            detectionPolicyStatusJson.put("ransomware_exclusion_count",bean.getExclusionBean().getExcludeForRansomwareCount());
            detectionPolicyStatusJson.put("mc_exclusion_count",bean.getExclusionBean().getExcludeForMcCount());
            detectionPolicyStatusJson.put("behaviour_exclusion_count",bean.getExclusionBean().getExcludeForBehaviorCount());
            detectionPolicyStatusJson.put("all_exclusion_count",bean.getExclusionBean().getExcludeForAllCount());
            detectionPolicyStatusJson.put("edr_disable_remarks",bean.getRemarks());
            detectionPolicyStatusJson.put("ngav_disable_remarks", bean.getNgavDisableRemarks());
            edrIncidentTrackerProperties.setProperty("edr_NGAV_detection_policy_status", detectionPolicyStatusJson.toString());
            edrMETrackDetailsJSON.put("edr_NGAV_detection_policy_status", detectionPolicyStatusJson);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding Detection Policy status Details Data",ex);
        }
    }
    /**
     * Records new, false positive, true positive and total detection counts.
     */
    private void addDetectionsCount(Long customerID) throws SQLException, QueryConstructionException {
        // This fetch sits outside the try block, so an SQL or query construction error propagates
        // to the catch in getEDRTrackerProperties, and every later step is skipped.
        EDRDetectionStatusBean bean = EDRSummaryHandler.getInstance().getEdrDetectionsDetails(customerID);
        JSONObject detectionJson = new JSONObject();
        try {
            detectionJson.put("new_detections", bean.getNew_detection());
            detectionJson.put("false_positive_detections", bean.getFalse_positive_detection());
            detectionJson.put("true_positive_detections", bean.getTrue_positive_detection());
            detectionJson.put("total_detections", bean.getTotal_detection());
            edrIncidentTrackerProperties.setProperty("edr_detections_summary", detectionJson.toString());
            edrMETrackDetailsJSON.put("edr_detections_summary", detectionJson);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding Detection Tracking Data",ex);
        }
    }
    

    private void addComponentDetails(Long customerID) throws SQLException, DataAccessException {
        JSONObject componentJson = new JSONObject();
        try {
            // Each figure is a separate query. If any one throws, the whole components section is
            // dropped rather than written partly.
            componentJson.put("total_number_of_components", EDRSummaryHandler.getInstance().getTotalComponentsCount(customerID));
            componentJson.put("not_updated_components", EDRSummaryHandler.getInstance().getNotUpDatedComponentsCount(customerID));
            componentJson.put("un_healthy_components", EDRSummaryHandler.getInstance().getUnHealthyComponentsCount(customerID));
            componentJson.put("edr_crash_components", EDRSummaryHandler.getInstance().getEDRDriverCrashCount(customerID));
            componentJson.put("registration_failed_components", EDRSummaryHandler.getInstance().getEDRRegistrationFailedComponents(customerID));
            componentJson.put("uninstall_failed_components", EDRSummaryHandler.getInstance().getEDRUninstallFailedComponents(customerID));
            componentJson.put("update_failed_components", EDRSummaryHandler.getInstance().getEDRUpdateFailedComponents(customerID));
            // The only entry in this section that is not scoped to the customer.
            componentJson.put("windows_component_version_in_server", EDRServiceUtil.getInstance().getWindowsComponentVersionFromDB());
            edrIncidentTrackerProperties.setProperty("edr_components_summary", componentJson.toString());
            edrMETrackDetailsJSON.put("edr_components_summary", componentJson);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding edrComponents Tracking Data",ex);
        }
    }

    private void addPolicyData(Long customerID) throws SQLException {
        JSONObject policyJson = new JSONObject();
        try {
            // getEDRPolicy is called once for each field read.
            policyJson.put("arw_detection", EDRPolicyHandler.getInstance().getEDRPolicy(customerID).getArw_detection());
            policyJson.put("arw_prevention",  EDRPolicyHandler.getInstance().getEDRPolicy(customerID).getArw_prevention());
            edrIncidentTrackerProperties.setProperty("edr_policy_data", policyJson.toString());
            edrMETrackDetailsJSON.put("edr_policy_data", policyJson);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding Policy Tracking Data",ex);
        }
    }

    private void addEvalTraceData() throws SQLException, DataAccessException {
        try {
            // The eval trace data is fetched twice, once for the string form and once for the JSON
            // form.
            edrIncidentTrackerProperties.setProperty("edr_eval_trace", EDREvalTrackerHandler.getInstance().getEDREvalTraceData().toString());
            edrMETrackDetailsJSON.put("edr_eval_trace", EDREvalTrackerHandler.getInstance().getEDREvalTraceData());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding EvalTracking Data",ex);
        }
    }

    private void addEDRHealthTrackingDetails() throws SQLException, DataAccessException {
        try {
            // Parameter row that chooses between the basic and the advanced health report.
            DataObject tempDO = EDRHealthTrackingHandler.getInstance().getHealthTrackingParamInfo();
            // An empty result writes no health section under either key.
            if(!tempDO.isEmpty()){
                // Parses PARAM_VALUE of the EDRParam row as a long. A value of 0 selects the basic
                // snapshot, and any other number selects the advanced form. A non-numeric value
                // throws NumberFormatException, which the catch below logs.
                if (Long.parseLong(tempDO.getRow("EDRParam").get("PARAM_VALUE").toString()) == 0) {
                    JSONObject healthTrackingJSON = new JSONObject();
                    Properties healthTrackingProp =  EDRHealthTrackingHandler.getInstance().getHealthTrackingDataTemp();
                    healthTrackingJSON.put("database_size", healthTrackingProp.get("database_size"));
                    healthTrackingJSON.put("ReportingTime", healthTrackingProp.get("ReportingTime"));
                    healthTrackingJSON.put("average_cpu_usage", healthTrackingProp.get("average_cpu_usage"));
                    healthTrackingJSON.put("maximum_cpu_usage", healthTrackingProp.get("maximum_cpu_usage"));
                    healthTrackingJSON.put("average_ram_usage", healthTrackingProp.get("average_ram_usage"));
                    healthTrackingJSON.put("maximum_ram_usage", healthTrackingProp.get("maximum_ram_usage"));
                    healthTrackingJSON.put("bsod_count", healthTrackingProp.get("bsod_count"));
                    healthTrackingJSON.put("agent_crash_count", healthTrackingProp.get("agent_crash_count"));
                    // Put stores the same string value that setProperty would.
                    edrIncidentTrackerProperties.put("edr_health_tracking", healthTrackingJSON.toString());
                    edrMETrackDetailsJSON.put("edr_health_tracking", healthTrackingJSON);
                } else {
                    // The advanced form goes only into the JSON, under a separate key. The
                    // properties object is handed to the handler instead of receiving a value
                    // here.
                    edrMETrackDetailsJSON.put("edr_health_tracking_adv", EDRHealthTrackingHandler.getInstance().getHealthTrackingJSON(edrIncidentTrackerProperties));
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in while adding Health Tracking Data", ex);
        }
    }


    private void addDetectionMetaData(Long customerID) {
        try {
            // The handler is called twice: with the boxed id for the string form, and with its
            // primitive value for the JSON form.
            edrIncidentTrackerProperties.setProperty("alerts_sha_list", EDRSummaryHandler.getInstance().addDetectionMetaDetails(customerID).toString());
            edrMETrackDetailsJSON.put("alerts_sha_list", EDRSummaryHandler.getInstance().addDetectionMetaDetails(customerID.longValue()));
           

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception  while adding Detections-meta Tracking Data",ex);
        }
    }


    private void addEdrErrorCodeSummary() {
        try {
            edrIncidentTrackerProperties.setProperty("error_code_summery_json",EDRSummaryHandler.getInstance().getErrorCodeSummary().toString());
            edrMETrackDetailsJSON.put("error_code_summery_json", EDRSummaryHandler.getInstance().getErrorCodeSummary());
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while adding ErrorCode summary Data", ex);
        }
    }

 

	/**
	 * The two collections get different addon data. The properties hold the local addon status and
	 * the integer enable type. The JSON holds only the 1/0 flag from getMETrackEDRAddonStatusJSON.
	 */
	private void addEdrPromoDetails(Long customerId) {
		 JSONObject addonStatusJSON = new JSONObject();
	        try {
	        	// If the promo fetch throws, no key of this section is written to either
	        	// collection.
	        	edrIncidentTrackerProperties.setProperty("edr_promo_detail", EDREvalTrackerHandler.getInstance().getPromoJSON().toString());
	        	addonStatusJSON.put("edr_addon_status", EDRCoreAddonHandler.getInstance().getEDRAddonStatusLocal(customerId));
	        	 addonStatusJSON.put("edr_enable_type", EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId));
	            edrIncidentTrackerProperties.setProperty("edr_addon_details", addonStatusJSON.toString());
	            edrMETrackDetailsJSON.put("edr_promo_detail", EDREvalTrackerHandler.getInstance().getPromoJSON());
	            JSONObject addonDataJSON = getMETrackEDRAddonStatusJSON(customerId);
	            edrMETrackDetailsJSON.put("edr_addon_details",addonDataJSON);	           
	        } catch (Exception ex) {
	        	 logger.log(Level.SEVERE,"Exception  while adding promoLicense Tracking Data", ex);
	        }
	}
	
	/**
	 * Reports whether the EDR addon is enabled for the customer as a number.
	 */
	public JSONObject getMETrackEDRAddonStatusJSON(Long customerId)
	{
      JSONObject addonDataJSON = new JSONObject();
      try {
    	  // The boolean is stored as 1 for true and 0 for false. On failure an empty object is
    	  // returned, so the caller still writes the key with no fields.
    	  addonDataJSON.put("edr_addon_status", EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatus(customerId) ? 1 : 0);
      	}
      	catch(Exception exp)
      	{
      		logger.log(Level.SEVERE, "Exception occurred while fetching edr addon status data for METrack",exp);
      	}
      return addonDataJSON;
    }

     /**
      * Returns the live field, so later runs that write to it without resetting it also change
      * what earlier callers hold.
      */
     private Properties getSoMTrackerProperties() {
        return edrIncidentTrackerProperties;
    }
	
     /**
      * Summarises ARW licensing: the license state, the managed and ARW-licensed resource counts,
      * and the grace period.
      */
     public void addARWLicenseSummary()
     {
    	 try {
    		 JSONObject arwLicenseJson = new JSONObject();
    		 // A blank bean is filled only so that its license type can be read.
    		 EDRProductMetaBean meta = new EDRProductMetaBean();
    		 EDRARWLicenseUtil.getInstance().populateLicenseType(meta);
    		 
    		 arwLicenseJson.put(EDRMETrackConstants.EDR_ARW_LICENSE_STATE, meta.getLicenseType());
    		 // A null count is recorded as 0. For example, a null managed count with an ARW count
    		 // of 25 gives 0 and 25. Each getter is called twice, once for the null check and once
    		 // for the value.
    		 arwLicenseJson.put(EDRMETrackConstants.DC_LICENSE_COUNT, EDRARWLicenseUtil.getInstance().getDCManagedCount()==null?0:EDRARWLicenseUtil.getInstance().getDCManagedCount().intValue());
    		 arwLicenseJson.put(EDRMETrackConstants.ARW_LICENSE_COUNT, EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount()==null?0:EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount().intValue());
    		 arwLicenseJson.put(EDRMETrackConstants.GRACE_EXPIRY_TIME, EDRARWLicenseUtil.getInstance().getGracePeriodDays());

    		 edrIncidentTrackerProperties.setProperty(EDRMETrackConstants.EDR_ARW_LICENSE_SUMMARY, arwLicenseJson.toString());
    		 edrMETrackDetailsJSON.put(EDRMETrackConstants.EDR_ARW_LICENSE_SUMMARY, arwLicenseJson);
         } catch (Exception ex) {
             logger.log(Level.SEVERE, "Exception  while adding ARW License Summary Tracking Data", ex);
         }
     }

}
