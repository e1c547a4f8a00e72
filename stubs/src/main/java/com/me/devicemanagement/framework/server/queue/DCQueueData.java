/* Stand-in for the host server's DCQueueData: one item of a queue, as the module fills it and its processor reads it. */
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;

public class DCQueueData {

    /** What kind of data this is (the module's queue type constant). */
    public int queueDataType;
    /** The data itself; the module's processors read it as a String. */
    public Object queueData;
    /** When the item was queued (epoch milliseconds). */
    public long postTime;
    /** A name for the item, as the module gives it. */
    public String fileName;
    /** Extra columns of the item (e.g. CUSTOMER_ID). */
    public Map queueExtnTableData;

    @Override
    public String toString() {
        return "DCQueueData[" + fileName + ", type " + queueDataType + ", posted " + postTime + "]";
    }
}
