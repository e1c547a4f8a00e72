package com.me.edr.core.service;

import com.adventnet.persistence.DataObject;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/** EDR_SERVICE_API on premise: what this environment adds to EDRCoreService's create and start. */
public class EDROnPremiseService implements EDRServiceInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /** A server that has never run the exclusion migration gets it queued once (EDRMigrationService runs it). */
    @Override
    public void create(DataObject dataObject) throws Exception {
        if (EDRParamHandler.getInstance().getEDRParam(EDRMigrationService.EXCLUSION_MIGRATION) == null) {
            EDRParamHandler.getInstance().addOrUpdateEDRParams(EDRMigrationService.EXCLUSION_MIGRATION, EDRMigrationService.EXCLUSION_MIGRATION_YET_TO_START);
        }
    }

    @Override
    public void start() throws Exception {
        if (!EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            logger.log(Level.INFO, "[On-premise Service] EDR tasks are not allowed on this server");
            return;
        }
        EDRServiceUtil.getInstance().generateDefaultFiles();
        EDRApiFactoryProvider.getEDRPromoAPI().initiateInstallationProcess();
        EDRApiFactoryProvider.getEDRPromoAPI().checkAndStartPromoExpirationProcess();
    }

    /** The on-premise part holds no resources of its own: stop and destroy only record the event. */
    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO, "[On-premise Service] stopped");
    }

    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO, "[On-premise Service] destroyed");
    }
}
