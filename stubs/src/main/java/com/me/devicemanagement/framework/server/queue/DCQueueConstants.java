/* Stand-in for the host server's DCQueueConstants: the marker interface a module's queue-constants class implements. */
package com.me.devicemanagement.framework.server.queue;

public interface DCQueueConstants {
}
