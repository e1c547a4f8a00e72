package com.me.edr.core.agenttoken.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintenance token of an EDR agent. The agent hands over a seed (initialVector, kept as AGENT_MESSAGE) and the length of
 * its hash chain (hashCount). The token for a use is SHA-256 applied CURRENT_HASH_COUNT times to the seed; each
 * acknowledged use moves CURRENT_HASH_COUNT one step down the chain, so a token already shown does not reveal the next
 * one. When the chain is used up the agent sends a new seed (RefreshMaintenanceToken) or the admin resets it.
 */
public class EDRAgentTokenHandler {

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
    private static final String TOKEN_TABLE = "EDRServerToken";
    public static final String INITIAL_VECTOR = "initialVector";
    public static final String HASH_COUNT = "hashCount";
    public static final String AGENT_TOKEN = "agentToken";
    private static EDRAgentTokenHandler handler = null;

    public static EDRAgentTokenHandler getInstance() {
        if (handler == null) {
            handler = new EDRAgentTokenHandler();
        }
        return handler;
    }

    public Map getAgentToken(Long componentId) throws Exception {
        Row tokenRow = getTokenRow(componentId);
        if (tokenRow == null) {
            throw new Exception("No agent token data for component " + componentId);
        }
        int currentCount = ((Number) tokenRow.get("CURRENT_HASH_COUNT")).intValue();
        Map tokenMap = new HashMap();
        tokenMap.put("componentId", componentId);
        tokenMap.put(HASH_COUNT, currentCount);
        tokenMap.put("maxHashCount", tokenRow.get("MAX_HASH_COUNT"));
        tokenMap.put("lastUpdateTime", tokenRow.get("LAST_UPDATE_TIME"));
        tokenMap.put("tokenAvailable", currentCount > 0);
        if (currentCount > 0) {
            tokenMap.put(AGENT_TOKEN, computeToken((String) tokenRow.get("AGENT_MESSAGE"), currentCount));
        }
        return tokenMap;
    }

    public Map resetAgentToken(Long componentId, Map tokenDetailsMap) throws Exception {
        if (tokenDetailsMap == null || tokenDetailsMap.get(INITIAL_VECTOR) == null || tokenDetailsMap.get(HASH_COUNT) == null) {
            throw new IllegalArgumentException("initialVector and hashCount are required");
        }
        storeTokenData(componentId, String.valueOf(tokenDetailsMap.get(INITIAL_VECTOR)), Integer.parseInt(String.valueOf(tokenDetailsMap.get(HASH_COUNT))));
        logger.log(Level.INFO, "Agent token of component {0} reset", componentId);
        return getAgentToken(componentId);
    }

    public Map updateTokenUsageAcknowledge(Long componentId, Map tokenDetailsMap) throws Exception {
        DataObject tokenDO = getTokenDO(componentId);
        Row tokenRow = tokenDO.getRow(TOKEN_TABLE);
        if (tokenRow == null) {
            throw new Exception("No agent token data for component " + componentId);
        }
        int currentCount = ((Number) tokenRow.get("CURRENT_HASH_COUNT")).intValue();
        if (currentCount <= 0) {
            throw new Exception("Agent token chain of component " + componentId + " is used up; it needs a reset");
        }
        Object usedToken = tokenDetailsMap == null ? null : tokenDetailsMap.get(AGENT_TOKEN);
        if (usedToken != null && !usedToken.equals(computeToken((String) tokenRow.get("AGENT_MESSAGE"), currentCount))) {
            throw new IllegalArgumentException("The acknowledged token is not the current token of component " + componentId);
        }
        tokenRow.set("CURRENT_HASH_COUNT", currentCount - 1);
        tokenRow.set("LAST_UPDATE_TIME", SyMUtil.getCurrentTime());
        tokenDO.updateRow(tokenRow);
        SyMUtil.getPersistence().update(tokenDO);
        logger.log(Level.INFO, "Agent token use acknowledged for component {0}, hash count now {1}", new Object[]{componentId, currentCount - 1});
        return getAgentToken(componentId);
    }

    /** Stores a new seed and chain length for the component (from the agent or from an admin reset). */
    public void storeTokenData(Long componentId, String initialVector, int hashCount) throws Exception {
        if (initialVector == null || initialVector.isEmpty() || hashCount <= 0) {
            throw new IllegalArgumentException("A non-empty initialVector and a positive hashCount are required");
        }
        DataObject componentDO = SyMUtil.getPersistence().get("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
        if (componentDO.isEmpty()) {
            throw new IllegalArgumentException("No component " + componentId);
        }
        DataObject tokenDO = getTokenDO(componentId);
        Row tokenRow = tokenDO.getRow(TOKEN_TABLE);
        boolean isNew = tokenRow == null;
        if (isNew) {
            tokenRow = new Row(TOKEN_TABLE);
            tokenRow.set("COMPONENT_ID", componentId);
        }
        tokenRow.set("AGENT_MESSAGE", initialVector);
        tokenRow.set("CURRENT_HASH_COUNT", hashCount);
        tokenRow.set("MAX_HASH_COUNT", hashCount);
        tokenRow.set("LAST_UPDATE_TIME", SyMUtil.getCurrentTime());
        if (isNew) {
            tokenDO.addRow(tokenRow);
        } else {
            tokenDO.updateRow(tokenRow);
        }
        SyMUtil.getPersistence().update(tokenDO);
    }

    String computeToken(String seed, int count) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] value = seed.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < count; i++) {
            value = digest.digest(value);
        }
        return HexFormat.of().formatHex(value);
    }

    private Row getTokenRow(Long componentId) throws Exception {
        return getTokenDO(componentId).getRow(TOKEN_TABLE);
    }

    private DataObject getTokenDO(Long componentId) throws Exception {
        return SyMUtil.getPersistence().get(TOKEN_TABLE, new Criteria(new Column(TOKEN_TABLE, "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
    }
}
