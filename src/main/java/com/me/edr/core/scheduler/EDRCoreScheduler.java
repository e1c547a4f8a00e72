/*
 * Runs the EDR core's periodic work through one lazily created instance behind
 * EDRSchedulerInterface. Each run does four steps in order: alert and process-event cleanup,
 * behaviour (IOA) data population, dynamic file download, then the ARW grace-expiry check. Each
 * step catches and logs its own exceptions, so a failing step does not stop the steps after it.
 */
package com.me.edr.core.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.edr.core.detection.handler.EDRSuspEventCleanHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.filedownload.EDRFileDownload;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCoreScheduler implements EDRSchedulerInterface{
    
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    private static EDRCoreScheduler edrCoreScheduler =  null;
    
    public static EDRCoreScheduler getInstance(){
        if(edrCoreScheduler == null){
            edrCoreScheduler = new EDRCoreScheduler();
        }
        return edrCoreScheduler;
    }
    

    @Override
    public void invokeSchedulerTasks(Object[] args) throws Exception {
        logger.log(Level.INFO, "EDRCoreScheduler Starts");
        invokeCleanUpTasks();
        populateBehaviourData();
        invokeDynamicFileDownload();
        invokeArwGraceExpiryCheck();
        logger.log(Level.INFO, "EDRCoreScheduler Ends");
    }

    /**
     * When the customer is grace-eligible but no grace time remains, grace is disabled and an
     * event is logged against the current customer id. enableOrDisableArw runs on every call,
     * whether or not grace was just ended.
     */
    private void invokeArwGraceExpiryCheck() {
		try {
			if(EDRARWLicenseUtil.getInstance().isArwGraceEligible() && !EDRARWLicenseUtil.getInstance().isArwGraceTimeAvailable()){
				EDRARWLicenseUtil.getInstance().disableARWGracePeriod();
				Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
				EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, null, 8, 80107, "dc.edr.arw.grace.expiry.remarks", null));
			}
			EDRARWLicenseUtil.getInstance().enableOrDisableArw();
		} catch(Exception exp) {
			logger.log(Level.SEVERE,"Exception occurred whilce ARW grace expiry check",exp);
		}
	}

    private void invokeCleanUpTasks() {
        try {
           EDRSuspEventCleanHandler.getInstance().deleteOldAlertsAndProcessEvent();
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred while cleaning up Alert Data",exp);
        }
    }

    private void populateBehaviourData() {
        try{
           EDRBehaviorHandler.getInstance().addOrUpdateIOA(false);
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred while populate Behaviour Data",exp);
        }     
    }


    private void invokeDynamicFileDownload() {
        try{
        	EDRFileDownload.getInstance().readFromServer();
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in DynamicFileDownload",exp);
        }
    }

}
