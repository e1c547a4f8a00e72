/*
 * Stores and serves one EDRSuspEventSetting row per customer: a clean-up span in days, a
 * comma-joined alert email list, an admin mail flag and an end-user notify flag. Defaults are
 * inserted on demand, updates go through updateSettings or updateSuspEventSetting, and reads build
 * an EDRSuspEventSettingBean that also carries mail server and mobile push data. The admin flag
 * and email list are mirrored in a cache under keys built from the table name, column name and
 * customer id. Lookups try the cache first and fall back to the database. Reads use the lite
 * persistence handle, while writes go through the full one.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRSuspEventSettingBean;
import com.me.edr.core.preferences.EDRPreferenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single shared handler obtained through getInstance; it holds no per-customer state of its own,
 * only the logger and the instance.
 */
public class EDRSuspEventSettingHandler {      
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	private static EDRSuspEventSettingHandler handler = null;	 
	 
	 /**
	  * Creates the instance on the first call and returns that same object afterwards.
	  */
	 public static EDRSuspEventSettingHandler getInstance(){
		 if(handler == null){
			 handler = new EDRSuspEventSettingHandler();
		 }
		 return handler;
	 }
	 
	 /**
	  * Inserts the default row only when the customer has none, so calling it again changes
	  * nothing: a 60 day span, an empty email list and both mail flags off. Any failure is logged
	  * and not rethrown.
	  */
	 public void populateDefaultSuspEventSetting(Long customerId) {
			try {
				Criteria suspEventSettingCriteria = new Criteria(new Column ("EDRSuspEventSetting", "CUSTOMER_ID"), customerId,0);
				DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",suspEventSettingCriteria);
				
				if (DO.isEmpty()) {
					Row suspEventSettingRow = new Row("EDRSuspEventSetting");
					suspEventSettingRow.set("CUSTOMER_ID", customerId);
					suspEventSettingRow.set("DAYS_SPAN", 60);
		       suspEventSettingRow.set("EMAIL_ADDRESS", "");
		       suspEventSettingRow.set("ADMIN_MAIL_STATUS", false);
		       suspEventSettingRow.set("USER_MAIL_STATUS", false);
					DO.addRow(suspEventSettingRow);
					SyMUtil.getPersistence().add(DO);
				}
			 } catch (Exception exp) {
				 logger.log(Level.SEVERE, "Exception while populating default suspicious event settings", exp);
			 }
		}

    /**
     * Expects email_address as an ArrayList and admin_mail_status and end_user_notify as Booleans.
     * A missing entry fails, because the list feeds a set constructor and the flags are unboxed
     * into boolean parameters. Mobile push settings are updated from the same map before the mail
     * settings.
     */
    public void updateSettings(Map notificationSettingsMap, Long customerID) throws EDRAPIException {
        ArrayList emailArray = (ArrayList) notificationSettingsMap.get("email_address");
        EDRAlertMobileAppNotificationHandler.getInstance().deleteAndUpdateMobNotificationSettings(notificationSettingsMap, customerID);
        // Drops repeated addresses while keeping first-seen order, so [a@x, b@x, a@x] is joined
        // into "a@x,b@x".
        LinkedHashSet<String> hashEmailSet = new LinkedHashSet<>(emailArray);
        emailArray = new ArrayList<>(hashEmailSet);
        String emailAddress = String.join(",", emailArray);
        updateSuspEventSetting((Boolean) notificationSettingsMap.get("admin_mail_status"), (Boolean) notificationSettingsMap.get("end_user_notify"), emailAddress, customerID);
    }

	 /**
	  * Changes nothing in the table when the customer has no row, but still passes endUserStatus
	  * to the preference handler.
	  */
	 public void updateSuspEventSetting(boolean adminMailStatus, boolean endUserStatus, String emailAddress, Long customerId) throws EDRAPIException {
		try {
			Criteria suspEventSettingCriteria = new Criteria(new Column ("EDRSuspEventSetting", "CUSTOMER_ID"), customerId,0);
			DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",suspEventSettingCriteria);
				
			if (!DO.isEmpty()) {
				Row suspEventSettingRow = (Row)DO.getRow("EDRSuspEventSetting");
				suspEventSettingRow.set("ADMIN_MAIL_STATUS", adminMailStatus);
	         // Enabling admin mail without a configured mail server throws before the row is
	         // saved, so neither the table nor the cache changes.
	         if (adminMailStatus) {
	             // Check whether mail server is configured                
	            if (!ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) { // Mail server not configured
	                throw new EDRAPIException("EDRSETTING002", "Mail Server Not Configured");
	            }
	            else {
	               suspEventSettingRow.set("EMAIL_ADDRESS", emailAddress);
	            }
	         }
	         // Turning admin mail off clears the stored list, so a later read returns no
	         // addresses.
	         if (!adminMailStatus) {
		         suspEventSettingRow.set("EMAIL_ADDRESS", "");
		     }
				suspEventSettingRow.set("USER_MAIL_STATUS", endUserStatus);  
				DO.updateRow(suspEventSettingRow);
				DO = SyMUtil.getPersistence().update(DO);
				// Cache entries are refreshed only after the database update returns; the email
				// entry gets the emailAddress argument as passed.
				addOrUpdateAdminMailStatusFromCache(adminMailStatus, customerId);
				addOrUpdateCustomerEmailInCache(emailAddress, customerId);
			}
			EDRPreferenceHandler.getInstance().updateEDRPolicyUIPopUp(endUserStatus,customerId);
	 	} catch (EDRAPIException edrAPIEx) {
            throw edrAPIEx;
        } catch (Exception exp) {
                 logger.log(Level.SEVERE," Exception in updating Suspicious Event Setting ",exp);
         }                
	 }
	 
	 /**
	  * Fills the bean field by field; if a step throws, the error is logged and the bean is
	  * returned with whatever was set up to that point.
	  */
	 public EDRSuspEventSettingBean getEDRSuspEventSetting(Long customerId,Long loginId) {
	 	 EDRSuspEventSettingBean suspEventSettingBean = new EDRSuspEventSettingBean();
		 String[] emailArray = new String[0];
		 try {
		 	Criteria suspEventSettingCriteria = new Criteria(new Column ("EDRSuspEventSetting", "CUSTOMER_ID"), customerId,0);
		 	DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",suspEventSettingCriteria);
				
			Row suspEventSettingRow = (Row)DO.getRow("EDRSuspEventSetting");
			suspEventSettingBean.setDays_span((Integer) suspEventSettingRow.get("DAYS_SPAN"));
			String emailID = (String) suspEventSettingRow.get("EMAIL_ADDRESS");
			// An empty stored list yields a zero-length array, because splitting "" would give one
			// empty element; "a@x,b@x" gives two.
			if(emailID.length() != 0) {
            	emailArray = emailID.split(",");
			}
			suspEventSettingBean.setEmail_address(emailArray);
	      suspEventSettingBean.setAdmin_mailstatus((Boolean) suspEventSettingRow.get("ADMIN_MAIL_STATUS"));
	      suspEventSettingBean.setEnd_user_notify((Boolean) suspEventSettingRow.get("USER_MAIL_STATUS"));
                      
          suspEventSettingBean.setMail_server_configured(ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()); 
          List mobileUsersList = EDRAlertMobileAppNotificationHandler.getInstance().getMobNotificationApplicableUsersList(customerId);
          suspEventSettingBean.setPush_notify_users(mobileUsersList);          
          // Mobile notification counts as on whenever at least one applicable user exists.
          if(mobileUsersList.size() > 0) {
              suspEventSettingBean.setMobile_user_notify(true);
          } else {
              suspEventSettingBean.setMobile_user_notify(false);
          }
          } catch (Exception exp) {
                logger.log(Level.SEVERE," Exception in getting Suspicious Event Setting ",exp);
        }                
		 return suspEventSettingBean;
	 }
	 
	 /**
	  * Changes only DAYS_SPAN and leaves the mail settings untouched; failures are logged, not
	  * thrown.
	  */
	 public void updateSuspEventCleanUpSetting(Integer cleanUpSpan,Long customerId){
		 	try {
			Criteria suspEventSettingCriteria = new Criteria(new Column ("EDRSuspEventSetting", "CUSTOMER_ID"), customerId,0);
			DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",suspEventSettingCriteria);
			Row suspEventSettingRow = (Row)DO.getRow("EDRSuspEventSetting");
			suspEventSettingRow.set("DAYS_SPAN",cleanUpSpan);
			DO.updateRow(suspEventSettingRow);
			SyMUtil.getPersistence().update(DO);
	 	} catch (Exception exp) {
			logger.log(Level.SEVERE," Exception in updating Suspicious Event Setting ",exp);
		}
	 }
	 
	 /**
	  * Reads every customer's row with no filter and maps customer id to clean-up span. If one
	  * customer had two rows, the one read later would win. Database errors reach the caller.
	  */
	 public HashMap getCleanUpDetails()throws DataAccessException{
		 	HashMap<Long,Integer> cleanUpDaysSpanMap = new HashMap<>();
			DataObject dataObj = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",(Criteria) null);
			Iterator itr = dataObj.getRows("EDRSuspEventSetting");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				long customerId =(Long) row.getLong("CUSTOMER_ID");
				int daysSpan =(Integer) row.getInt("DAYS_SPAN");
				cleanUpDaysSpanMap.put(customerId, daysSpan);
		   }
		   return cleanUpDaysSpanMap;
	 }
	 
	 /**
	  * An empty cached string is treated like a miss, so for a customer with admin mail off, each
	  * call reads the database.
	  */
	 public String getcustomerMailId(long customerId) {

	     String emailAddressFromCache = getCustomerEmailFromCache(customerId);

	     return (emailAddressFromCache == null || emailAddressFromCache.equalsIgnoreCase("")) ? getCustomerEmailFromDB(customerId) : emailAddressFromCache;
	 }

	private void addOrUpdateCustomerEmailInCache(String emailAddress, Long customerId) {
		// The key joins table name, column and id; for example, customer 5 gives
		// "EDRSuspEventSettingEMAIL_ADDRESS5".
		ApiFactoryProvider.getCacheAccessAPI().putCache( "EDRSuspEventSetting" + "EMAIL_ADDRESS" + customerId, emailAddress, 2);
		logger.log(Level.FINE, "Updated EDR Alert Mail - Customer Email in Cache");
	}

	private String getCustomerEmailFromCache(Long customerId) {
		return (String) ApiFactoryProvider.getCacheAccessAPI().getCache("EDRSuspEventSetting" + "EMAIL_ADDRESS" + customerId);
	}

	/**
	 * Returns the stored list, or "" when the lookup throws.
	 */
	private String getCustomerEmailFromDB(Long customerId) {
		String customerMailId = "";
		try {
			Criteria suspEventSettingCriteria = new Criteria(new Column ("EDRSuspEventSetting", "CUSTOMER_ID"), customerId,0);
			DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting",suspEventSettingCriteria);

			Row suspEventSettingRow = (Row)DO.getRow("EDRSuspEventSetting");
			customerMailId = (String) suspEventSettingRow.get("EMAIL_ADDRESS");
			return customerMailId;

		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
		}
		addOrUpdateCustomerEmailInCache(customerMailId, customerId);
		return customerMailId;
	}

	/**
	 * Only a null from the cache triggers the database read; a cached false is returned as is.
	 */
	public boolean getAdminMailStatus(long customerId) {
		Boolean adminMailStatus  = getAdminMailStatusFromCache(customerId);
		
		return (adminMailStatus==null)? getAdminMailStatusFromDB(customerId)  : adminMailStatus;
	}

	private Boolean getAdminMailStatusFromCache(Long customerId) {
		return (Boolean)  ApiFactoryProvider.getCacheAccessAPI().getCache("EDRSuspEventSetting" + "ADMIN_MAIL_STATUS" + customerId);
	}

	private void addOrUpdateAdminMailStatusFromCache(boolean adminMailStatus, Long customerId) {
		ApiFactoryProvider.getCacheAccessAPI().putCache( "EDRSuspEventSetting" + "ADMIN_MAIL_STATUS" + customerId, adminMailStatus, 2);
		logger.log(Level.FINE, "Updated EDR Alert Mail - Customer Email Setting in Cache");
	}

	/**
	 * Defaults to false when the lookup throws and caches that result too, so later calls return
	 * it from the cache.
	 */
	private boolean getAdminMailStatusFromDB(Long customerId) {
		boolean adminMailStatus = false; 
		
		try {
		     Criteria suspEventSettingCriteria = getSusEventSettingCriteria(customerId);
			 DataObject DO = SyMUtil.getPersistenceLite().get("EDRSuspEventSetting", suspEventSettingCriteria);
			 Row suspEventSettingRow = (Row)DO.getRow("EDRSuspEventSetting");
			 adminMailStatus = (Boolean) suspEventSettingRow.get("ADMIN_MAIL_STATUS");
		 } catch (Exception exp) {
		    logger.log(Level.SEVERE,"Exception occurred at EDRSuspEventAlertMail while retrieving mail status",exp);
		 }
		 addOrUpdateAdminMailStatusFromCache(adminMailStatus, customerId);
		 return adminMailStatus;
	}
	 
	/**
	 * Same customer filter that the other methods build inline.
	 */
	public Criteria getSusEventSettingCriteria(Long customerId) {
		return new Criteria(new Column("EDRSuspEventSetting", "CUSTOMER_ID"), customerId, 0);
	}
	

}
