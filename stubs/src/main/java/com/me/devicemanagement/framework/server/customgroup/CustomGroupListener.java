/* Stand-in for the host server's CustomGroupListener: told when a custom group is added, changed or deleted. */
package com.me.devicemanagement.framework.server.customgroup;

public interface CustomGroupListener {

    void customGroupAdded(CustomGroupEvent event);

    void customGroupDeleted(CustomGroupEvent event);

    void customGroupModified(CustomGroupEvent event);
}
