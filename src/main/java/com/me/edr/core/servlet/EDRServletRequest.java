/*
 * Wraps an HttpServletRequest and does all of its work in the constructor: it reads the whole body
 * into a JSON object, copies the CustomerId query parameter into a map, and records the servlet
 * path. If the body cannot be read or parsed, the error is logged and requestData stays null.
 * getCustomerId parses the stored string only when it is asked for.
 */
package com.me.edr.core.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EDRServletRequest {

	private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
	
	private HashMap<String, String> requestParams;
	private HashMap<String, String> headerParams;
	public JSONObject requestData;
	public String servletPath;
	
	public EDRServletRequest(HttpServletRequest request) {
		setRequestData(request);
		setRequestParams(request);
		setServletPath(request);
	}

	private void setRequestData(HttpServletRequest request) {
		Reader reader = null;
		try {
			int read = 0;
			// The body is read in chunks of up to 500 characters into a growing builder, so a body
			// of any length ends up in full.
			char[] chBuf	= new char[500];
			StringBuilder strBuilder	= new StringBuilder();
			reader = new SYMClientUtil().getProperEncodedReader(request, reader);
			// read returns -1 at end of stream, and only the count actually read is appended, so a
			// short final chunk adds no stale characters.
			while((read = reader.read(chBuf))>-1){
				strBuilder.append(chBuf, 0, read);
			}
			requestData = new JSONObject(strBuilder.toString());
		} catch (IOException | JSONException e) {
			logger.log(Level.SEVERE, " Exception in setting request ",e);
		}
	}
	private void setRequestParams(HttpServletRequest request) {
		requestParams = new HashMap<>();
		requestParams.put("CustomerId", request.getParameter("CustomerId"));
	}
	
	private void setServletPath(HttpServletRequest request) {
		servletPath=request.getServletPath();
	}
	
	public Long getCustomerId() {
		// requestParams is always set by the constructor, so a missing CustomerId parameter
		// reaches Long.parseLong as null and throws NumberFormatException instead of returning
		// null.
		if(requestParams != null) {
			String custStr = requestParams.get("CustomerId");
			return Long.parseLong(custStr);
		}
		return null;
	}
	
}
