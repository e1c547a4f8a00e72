package com.me.edr.core.scheduler;

import com.me.edr.core.configuration.EDRCollectionHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/** EDR_SCHEDULER_API on premise: the routine tasks of this environment (EDRRoutineScheduler runs EDRCoreScheduler itself). */
public class EDROnPremiseScheduler implements EDRSchedulerInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Override
    public void invokeSchedulerTasks(Object[] args) throws Exception {
        clearTrashedCollections();
        checkPromoExpiry();
    }

    /** Removes legacy collections that have been in the trash longer than the clean-up span and rewrites trash.xml. */
    private void clearTrashedCollections() {
        try {
            EDRCollectionHandler.getInstance().deleteCollection();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while clearing trashed collections", exp);
        }
    }

    private void checkPromoExpiry() {
        try {
            EDRApiFactoryProvider.getEDRPromoAPI().checkAndStartPromoExpirationProcess();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while checking the promo expiry", exp);
        }
    }
}
