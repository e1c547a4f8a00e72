/*
 * Scheduled routine that, only when EDR tasks are allowed, runs the environment-specific scheduler
 * tasks and then the core scheduler tasks, passing null to both. Exceptions are logged rather than
 * rethrown, so executeTask returns normally even when a step fails.
 */
package com.me.edr.core.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.edr.core.scheduler.EDRCoreScheduler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRRoutineScheduler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /**
     * Used only as log labels, picked by getSchedulerEnv.
     */
    private static final String CLOUD_ENVIRONMENT = "Cloud Scheduler";
    private static final String ONPREM_ENVIRONMENT = "Onprem Scheduler";


    public EDRRoutineScheduler() throws Exception {
    }

    @Override
    public void executeTask(Properties args) {
        if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            logger.log(Level.INFO, "[Routine Scheduler] Started");
            try {
                // Order matters: an exception here skips invokeCoreSchedulerTasks for this run.
                invokeEnvironmentSpecificTasks();
                invokeCoreSchedulerTasks();
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "[Routine Scheduler] Exception", exp);
            } finally {
                logger.log(Level.INFO, "[Routine Scheduler] Ended");
            }
        }
    }

    private void invokeCoreSchedulerTasks() throws Exception {
        logger.log(Level.INFO, "[Core Scheduler] Started Tasks");
        EDRCoreScheduler.getInstance().invokeSchedulerTasks(null);
        logger.log(Level.INFO, "[Core Scheduler] Completed Tasks");
    }

    private void invokeEnvironmentSpecificTasks() throws Exception {
        String schedulerEnv = getSchedulerEnv();
        logger.log(Level.INFO, "[{0}] Started Tasks", new Object[]{schedulerEnv});
        // The scheduler implementation comes from the factory; the environment label only affects
        // the log text.
        EDRApiFactoryProvider.getEdrSchedulerInterface().invokeSchedulerTasks(null);
        logger.log(Level.INFO, "[{0}] Completed Tasks", new Object[]{schedulerEnv});
    }

    private String getSchedulerEnv() {
        // CustomerInfoUtil.isSAS returning true selects the cloud label, otherwise the on-prem
        // label.
        return CustomerInfoUtil.isSAS() ? CLOUD_ENVIRONMENT : ONPREM_ENVIRONMENT;
    }
}
