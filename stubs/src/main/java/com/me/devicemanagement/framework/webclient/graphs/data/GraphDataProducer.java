/* Stand-in for the host web client's GraphDataProducer: a graph's data source gives the values to plot (label -> value)
 * for a graph name and the request's parameters. */
package com.me.devicemanagement.framework.webclient.graphs.data;

import java.util.HashMap;
import java.util.logging.Logger;

public abstract class GraphDataProducer {

    protected Logger logger = Logger.getLogger(getClass().getName());

    public abstract HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception;
}
