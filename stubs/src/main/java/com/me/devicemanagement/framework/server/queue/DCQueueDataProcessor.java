/* Stand-in for the host server's DCQueueDataProcessor: the base of a queue's processor; the queue's worker calls
 * processData for each item in the order the items were queued. Processors may log through the inherited logger. */
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {

    protected static Logger logger = Logger.getLogger("DCQueueLogger");

    public abstract void processData(DCQueueData queueData);
}
