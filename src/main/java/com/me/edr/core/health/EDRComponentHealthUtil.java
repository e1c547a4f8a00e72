/*
 * Records when a component last contacted the server by setting LAST_CONTACT_TIME to the current
 * time in the EDRComponentHealthTrackingInfo row for its COMPONENT_ID. The update method is
 * protected, so it is reachable from this package, as EDRComponentContactHandler does. Any failure
 * is logged and then rethrown as EDRMessageException.
 */
package com.me.edr.core.health;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.message.EDRMessageException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRComponentHealthUtil
{

    Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    private static EDRComponentHealthUtil util;

    public static EDRComponentHealthUtil getInstance()
    {
        if(util == null)
        {
            util = new EDRComponentHealthUtil();
        }
        return util;
    }
    protected void updateComponentContact(Long componentId) throws EDRMessageException
    {
        try
        {

            // Only existing rows are updated; this query inserts nothing, so a component with no
            // tracking row stays without one.
            UpdateQuery uQuery = new UpdateQueryImpl("EDRComponentHealthTrackingInfo");

            // 0 is the equality comparator
            uQuery.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, 0));
            uQuery.setUpdateColumn("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());

            SyMUtil.getPersistence().update(uQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while updating health", e);
            // The cause is logged above but not attached to this exception, so callers see only
            // the message.
            throw new EDRMessageException("Exception while component health update");
        }
    }
}
