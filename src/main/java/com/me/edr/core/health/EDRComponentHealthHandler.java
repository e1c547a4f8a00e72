/*
 * Logs component resource figures from a successful message body and otherwise does nothing:
 * nothing is stored, and both handlers return null.
 */
package com.me.edr.core.health;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRComponentHealthHandler implements EDRMessageInterface
{

    private static Logger logger = Logger.getLogger("EDRHealthLogger");



    private static final String CPU_CONSUMPTION = "AvgCPUConsumption";
    private static final String MEMORY_USAGE = "AvgMemoryUsage";
    private static final String DB_SIZE = "LocalDBSize";
    private static final String CRASH_COUNT = "CrashedCount";

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException
    {

        // optString yields an empty string for a missing key, so an absent field shows as blank
        // instead of failing; e.g. body {"AvgCPUConsumption":"12"} logs "CPU 12\tmemory \tdb size
        // \tcrash \t".
        logger.log(Level.INFO, "CPU " + message.messageBody.optString(CPU_CONSUMPTION) + "\tmemory " + message.messageBody.optString(MEMORY_USAGE) + "\tdb size " + message.messageBody.optString(DB_SIZE)
                + "\tcrash " + message.messageBody.optString(CRASH_COUNT) + "\t");

        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException
    {
        return null;
    }
}
