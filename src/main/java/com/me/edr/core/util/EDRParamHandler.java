/*
 * Stores and reads name/value string pairs in the EDRParam table through SyMUtil's lite
 * persistence, using a lazily created single instance. addOrUpdateEDRParams looks up the row by
 * PARAM_NAME and inserts one if none exists, otherwise it updates the fetched row. getEDRParam
 * returns PARAM_VALUE, or null when there is no row. Exceptions are logged and not thrown, so
 * callers cannot tell a failure from an absent parameter.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRParamHandler {

	static EDRParamHandler paramHandler = null;
	private EDRParamHandler() {
			
	}
	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	public static EDRParamHandler getInstance() {
		if (paramHandler == null) {
			paramHandler = new EDRParamHandler();
		}
		return paramHandler;
	}
	
	public void addOrUpdateEDRParams(String paramName,String paramValue) {
		try {
			DataObject DO = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameCriteria(paramName));
			if(DO.isEmpty()) {
				Row paramsRow = new Row("EDRParam");
				paramsRow.set("PARAM_NAME", paramName);
				paramsRow.set("PARAM_VALUE", paramValue);
				DO.addRow(paramsRow);
				SyMUtil.getPersistenceLite().add(DO);
			}else {
				// Only the row that getRow returns is changed and saved.
				Row paramsRow = DO.getRow("EDRParam");
				paramsRow.set("PARAM_NAME", paramName);
				paramsRow.set("PARAM_VALUE", paramValue);
				DO.updateRow(paramsRow);
				SyMUtil.getPersistenceLite().update(DO);
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE," Exception while adding EvalTracker value",e);
		}
	}
	
	public String getEDRParam(String paramName)
	{
		try {
			DataObject DO = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameCriteria(paramName));
			if (DO.isEmpty()) {
				return null;
			} 
			else {
				Row paramsRow = DO.getRow("EDRParam");
				return paramsRow.getString("PARAM_VALUE");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE," Exception while getting EvalTracker value",e);
			}
		// Reached only after an exception, so a lookup failure looks the same as a missing
		// parameter.
		return null;
		
	}
	
    private Criteria getParamNameCriteria(String paramName){
       // Both methods build their lookup with this one criterion on PARAM_NAME, so the read and
       // the write always target the same key.
       Criteria Criteria = new Criteria(new Column("EDRParam", "PARAM_NAME"), paramName, 0);
       return Criteria;

    }
	
}
