/* Stand-in for the host server's CustomGroupEvent: a custom group that was added, changed or deleted, with the
 * group's properties (e.g. the member lists). */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.Properties;

public class CustomGroupEvent {

    public Long customGroupID;
    public Long customerID;
    public Properties cgProperties;

    public CustomGroupEvent(Long customGroupID, Long customerID, Properties cgProperties) {
        this.customGroupID = customGroupID;
        this.customerID = customerID;
        this.cgProperties = cgProperties;
    }
}
