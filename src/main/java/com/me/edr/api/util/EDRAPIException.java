package com.me.edr.api.util;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class EDRAPIException extends APIException {

	public EDRAPIException(Throwable cause) {
		super(cause);
	}

	public EDRAPIException(Throwable cause, String errorCode, String errorMsg, String... msgArgs) {
		super(cause, errorCode, errorMsg, msgArgs);
	}

	public EDRAPIException(String errorCode, String errorMsg, String... msgArgs) {
		super(Response.Status.BAD_REQUEST, errorCode, errorMsg, msgArgs);
	}

	public EDRAPIException(Response.Status status, String errorCode, String errorMsg) {
		super(status, errorCode, errorMsg);
	}

	public EDRAPIException(Response.Status status, String errorCode, String errorMsg, String... msgArgs) {
		super(status, errorCode, errorMsg, msgArgs);
	}

	public EDRAPIException(String errorCode) {
		super(errorCode);
	}

	@Override
	public Response.Status getHttpStatus() {
		return super.getHttpStatus();
	}

	@Override
	public String getErrorCode() {
		return super.getErrorCode();
	}

	@Override
	public String getErrorMsg() {
		return super.getErrorMsg();
	}

	@Override
	public JSONObject toJSONObject() {
		return super.toJSONObject();
	}

	@Override
	public String getReferenceURI() {
		return super.getReferenceURI();
	}

	public  EDRAPIException(String errorCode,boolean isReferenceURIAvailable,String referenceURI){
		super(errorCode,isReferenceURIAvailable,referenceURI);
	}

}
