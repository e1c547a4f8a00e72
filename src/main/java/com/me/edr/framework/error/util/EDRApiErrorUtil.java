/*
 * Registers the EDR error codes in the maps inherited from APIErrorUtil. populateEDRApiErrorCodes
 * creates a fresh staging list and adds five code entries to it. It then makes sure the three
 * inherited maps exist and copies each entry into them. The steps share instance state, the list
 * and a scratch entry, so the order matters: the list must exist before entries are added, and the
 * maps must exist before the copy.
 */
package com.me.edr.framework.error.util;

import com.me.edr.framework.error.model.EDRErrorCodeProp;
import com.me.ems.framework.common.api.utils.APIErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

public class EDRApiErrorUtil extends APIErrorUtil
{
	/**
	 * Staging list, rebuilt on every populate call; the public add and get methods need it to
	 * exist first, or they throw NullPointerException.
	 */
	List<EDRErrorCodeProp> errorCodePropList;
	/**
	 * Scratch holder reused by both the add step and the copy loop; afterwards it holds the last
	 * entry touched.
	 */
	EDRErrorCodeProp edrErrorCodeProp;
	public static final String EDR_COMMON_INTERNAL_ERROR = "EDRCOM0001";
	public static final String EDR_ADDON_STATUS_UNAVAILABLE_ERROR = "EDRADD0001";
	public static final String EDR_DAYS_SPAN_OUT_OF_RANGE_ERROR = "EDRSET0001";
	public static final String EDR_EXCLUSION_DUPLICATE_ERROR = "EDREX0001";
	public static final String EXCLUSION_PATTERN_MISS_MATCH_ERROR="EDREX0002";
	/**
	 * Calling this again discards the old list, then writes the same five codes again; put
	 * overwrites, so the maps do not gain duplicate entries.
	 */
	public void populateEDRApiErrorCodes() throws Exception
	{
		initializeEDRErrorCodePropList();
		getEDRApiErrorCodes();
		initializeErrorCodeHashMaps();
		addEDRErrorCodesToEMSRestApi();
	}
	
	/**
	 * A code listed twice would stay twice in the list, and in the maps the later entry would win.
	 */
	public void getEDRApiErrorCodes()
	{
		// UNAUTHORIZED.getStatusCode() gives 401 and NOT_ACCEPTABLE gives 406; these integers are
		// what httpStatusMap stores.
		addApiErrorCodeToList(EDR_COMMON_INTERNAL_ERROR,"edr.api.errorCode.internalError", Response.Status.UNAUTHORIZED.getStatusCode(),null);
		addApiErrorCodeToList(EDR_ADDON_STATUS_UNAVAILABLE_ERROR,"edr.api.errorCode.addonStatusUnavailable", Response.Status.UNAUTHORIZED.getStatusCode(),null);
		addApiErrorCodeToList(EDR_DAYS_SPAN_OUT_OF_RANGE_ERROR,"edr.api.errorCode.daysSpanOutOfRange", Response.Status.UNAUTHORIZED.getStatusCode(),null);
		addApiErrorCodeToList(EDR_EXCLUSION_DUPLICATE_ERROR,"edr.api.errorCode.ruleAlreadyAdded", Response.Status.NOT_ACCEPTABLE.getStatusCode(),null);
		addApiErrorCodeToList(EXCLUSION_PATTERN_MISS_MATCH_ERROR,"edr.api.errorCode.patternMissMatch", Response.Status.NOT_ACCEPTABLE.getStatusCode(),null);

		
	}
	
	private void initializeEDRErrorCodePropList()
	{
		errorCodePropList=new ArrayList<EDRErrorCodeProp>();
	}
	
	private void addApiErrorCodeToList(String errorCode,String i18NKey,Integer httpStatus,String referenceURI)
	{
		 edrErrorCodeProp=new EDRErrorCodeProp(errorCode,i18NKey,httpStatus, referenceURI);
		 errorCodePropList.add(edrErrorCodeProp);
	}

	/**
	 * Creates only maps that are still null, so codes already in the inherited maps stay and the
	 * EDR codes are added next to them; an equal code key would be overwritten.
	 */
	private void initializeErrorCodeHashMaps()
	{
		if (errorCodeMap == null)
		{
			errorCodeMap = new HashMap<>();
		}
		if (httpStatusMap == null)
		{
			httpStatusMap = new HashMap<>();
		}
		
		if (referenceURIMap == null)
		{
			referenceURIMap = new HashMap<>();
		}
		
	}

	public void addEDRErrorCodesToEMSRestApi()
	{
		for(int itr=0 ;itr < errorCodePropList.size();itr++)
		{
			edrErrorCodeProp=(EDRErrorCodeProp)errorCodePropList.get(itr);
			errorCodeMap.put(edrErrorCodeProp.getErrorCode(),edrErrorCodeProp.getI18NKey());
			httpStatusMap.put(edrErrorCodeProp.getErrorCode(),edrErrorCodeProp.getHttpStatus());
			// Null URIs are skipped, so the five codes here, all registered with null, add nothing
			// to referenceURIMap.
			if(edrErrorCodeProp.getReferenceURI()!=null){
				referenceURIMap.put(edrErrorCodeProp.getErrorCode(),edrErrorCodeProp.getReferenceURI());
			}
		}
	}
	
}
