/*
 * Plain holder, with public fields, for one event passed to EDREventLogsUtil.addEvent.
 */
package com.me.edr.core.eventlogs;

public class EventLogBin {
    public int eventType;
    public int eventId;
    public Long userId;
    public Long componentId;
    public Long customerId;
    public String remarks;
    public String remarksArgs;
}
