/* Stand-in for the host server's SchedulerExecutionInterface: a scheduled task; the host's scheduler calls
 * executeTask at the task's times. */
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties properties);
}
