/*
 * Checked error that message handlers throw; EDRMessageHandler catches it and sends getErrorBody()
 * back as the MessageResponse of a failed reply.
 */
package com.me.edr.core.message;

import org.json.JSONObject;

public class EDRMessageException extends Exception {

    private String errorMsg;
    private String errorCode;

    public EDRMessageException(String errorMsg) {

        this.errorMsg = errorMsg;
    }
    public EDRMessageException(String errorCode, String errorMsg) {

        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    /**
     * With the one-argument constructor errorCode is null, and org.json's put drops a null value,
     * so the body then holds only ErrorMessage.
     */
    public JSONObject getErrorBody(){
        JSONObject responseBody = new JSONObject();
        responseBody.put(EDRMessageConstants.ERROR_CODE,errorCode);
        responseBody.put(EDRMessageConstants.ERROR_MSG,errorMsg);

        return responseBody;
    }
}
