/*
 * Turns a list of wake-up beans into a map from component id to a JSON object holding that bean's
 * last update time under "commandWakeUpTime"; getInstance creates one shared instance on first use
 * and reuses it afterwards.
 */
package com.me.edr.core.agentwakeup.beanHandler;

import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EDRAgentWakeUpDataProvider {
	private static EDRAgentWakeUpDataProvider dataGenerator = null;
	private static final String COMMAND_WAKEUP_TIME = "commandWakeUpTime";
	public static EDRAgentWakeUpDataProvider getInstance(){
		if (dataGenerator == null){
			dataGenerator = new EDRAgentWakeUpDataProvider();
		}
		return dataGenerator;
	}

	/**
	 * Every element must be an EDRAgentWakeUpBean or the cast throws. An empty list gives an empty
	 * map, and a repeated component id keeps only the last bean's JSON.
	 */
	public Map getWakeUpDetailsMap(final List wakeUpDetails) {
		final Map wakeUpDetailsMap = new HashMap();
		for(int itr=0;itr < wakeUpDetails.size(); itr++){
			EDRAgentWakeUpBean wakeUpBean = (EDRAgentWakeUpBean)wakeUpDetails.get(itr);
			JSONObject wakeUpDetailsJSON = new JSONObject();
			wakeUpDetailsJSON.put(COMMAND_WAKEUP_TIME, wakeUpBean.getLast_update_time());
			wakeUpDetailsMap.put(wakeUpBean.getComponent_id(), wakeUpDetailsJSON);
		}
		return wakeUpDetailsMap;
	}
}
