/*
 * Holds one API error definition: its code, i18n message key, HTTP status and optional reference
 * URI, set through the constructor or the setters.
 */
package com.me.edr.framework.error.model;

public class EDRErrorCodeProp
{
	
	String errorCode;
	 String i18NKey;
	 Integer httpStatus;
	 String referenceURI;
	
	

	
	public void setErrorCode(String errorCode)
	{
		this.errorCode=errorCode;
	}

public String getErrorCode()
{
	return errorCode;
}

public void setI18NKey(String i18NKey)
{
this.i18NKey=i18NKey;	
}



public String getI18NKey()
{
return i18NKey;
}



public void setHttpStatus(Integer httpStatus)
{
this.httpStatus=httpStatus;
}

public Integer getHttpStatus()
{
return httpStatus;
}




public void setReferenceURI(String referenceURI)
{
this.referenceURI=referenceURI;
}

public String getReferenceURI()
{
return referenceURI;
}


/**
 * This is the only constructor, so every instance takes all four values at once; any of them may
 * be null, and EDRApiErrorUtil always passes null for the URI.
 */
public EDRErrorCodeProp(String errorCode, String i18nKey, Integer httpStatus, String referenceURI)
{
	this.errorCode=errorCode;
	// The parameter differs from the field only in letter case, so this plain assignment still
	// sets the field.
	i18NKey=i18nKey;
	this.httpStatus=httpStatus;
	this.referenceURI=referenceURI;
}

}
