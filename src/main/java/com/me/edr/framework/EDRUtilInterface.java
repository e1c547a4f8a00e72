/*
 * Contract for environment-specific EDR helpers: tracking data, log data, the ARW grace expiry,
 * listener registration and checks that gate EDR tasks.
 */
package com.me.edr.framework;

import java.util.List;

import org.json.JSONObject;

public interface EDRUtilInterface
{
	JSONObject getEnvSpecificMETrack();
	
	String getEDRAgentVersionFromConf();
	
	void addToZLogData(String key,Object... data);
	
	void addEventDataToCustomLog(JSONObject jsonobject, Float f);
	
	Long getARWGraceExpiry();
	
	void registerEnvSpecificListeners();
	
	boolean isEDRTasksAllowed();
	
	boolean isSelectiveEnableActivated();
	
	/**
	 * The default ignores the key and returns the fallback unchanged, so an implementation without
	 * a resource lookup still gives an answer.
	 */
	default String getProductResourceProperty(String key, String defaultValue)
	{
		return defaultValue;
	}

	/**
	 * The default accepts every list, including an empty or null one, without looking at it.
	 */
	default boolean validateUVH(List<Long> uvhList)
	{
		return true;
	}
}
