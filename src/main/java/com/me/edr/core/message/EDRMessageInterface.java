/*
 * Contract for per-type handlers; EDRMessageHandler calls one of the two methods depending on the
 * parsed Status.
 */
package com.me.edr.core.message;

import org.json.JSONObject;

public interface EDRMessageInterface {

    JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException;
    JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException;
}
