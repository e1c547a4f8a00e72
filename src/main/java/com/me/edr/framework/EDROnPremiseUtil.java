package com.me.edr.framework;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.edr.core.license.EDRPromoLicenseHandler;
import com.me.edr.core.listeners.EDRCGListener;
import com.me.edr.core.metrack.EDRDCMetrack;
import com.me.edr.core.util.EDRConfHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** EDR_UTIL_API on premise (a Desktop Central server). */
public class EDROnPremiseUtil implements EDRUtilInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    private static Logger dataTrackingLogger = Logger.getLogger("EDRDataTrackingLogger");
    public static final String EVENT_DATA_LOG = "edr-event-data.log";

    @Override
    public JSONObject getEnvSpecificMETrack() {
        return new EDRDCMetrack().getEDRTrackerPropertiesAsJSON();
    }

    @Override
    public String getEDRAgentVersionFromConf() {
        return String.valueOf(EDRConfHandler.getInstance().getFromConf(EDRMetaDataConstants.CONF_COMPONENT_VERSION, ""));
    }

    /** Product properties are kept in ${server.home}/conf/EDR/edr-product.conf (e.g. edrEventDataQueue.enable=false). */
    @Override
    public String getProductResourceProperty(String key, String defaultValue) {
        Object value = EDRConfHandler.getInstance().getFromConf(key, defaultValue);
        return value == null ? null : value.toString();
    }

    @Override
    public void addToZLogData(String key, Object... data) {
        dataTrackingLogger.log(Level.INFO, key, data);
    }

    /** Appends the event (with the agent's data version) as one JSON line to ${server.home}/logs/edr-event-data.log. */
    @Override
    public synchronized void addEventDataToCustomLog(JSONObject eventData, Float version) {
        try {
            Path logFile = Paths.get(System.getProperty("server.home", "."), "logs", EVENT_DATA_LOG);
            Files.createDirectories(logFile.getParent());
            JSONObject line = new JSONObject(eventData.toString()).put("version", version).put("loggedTime", System.currentTimeMillis());
            Files.write(logFile, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while writing event data to " + EVENT_DATA_LOG, exp);
        }
    }

    /** The ARW grace end the licence carries (ARW module property arwGraceExpiryDate, epoch ms or "yyyy MM dd"); null when it has none. */
    @Override
    public Long getARWGraceExpiry() {
        try {
            Properties arwProperties = LicenseProvider.getInstance().getModuleProperties("ARW");
            String expiry = arwProperties == null ? null : arwProperties.getProperty(EDRPromoLicenseHandler.ARW_GRACE_EXPIRY);
            if (expiry == null || expiry.trim().isEmpty()) {
                return null;
            }
            expiry = expiry.trim();
            return expiry.matches("\\d+") ? Long.valueOf(expiry) : new SimpleDateFormat("yyyy MM dd").parse(expiry).getTime();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the ARW grace expiry from the licence", exp);
            return null;
        }
    }

    /** EDR follows custom-group changes (selective enabling by group) through the host's custom-group listeners. */
    @Override
    public void registerEnvSpecificListeners() {
        CustomGroupListenerHandler.getInstance().addCustomGroupListener(new EDRCGListener());
    }

    /** EDR runs on an on-premise Desktop Central server: the same product check the add-on status change uses. */
    @Override
    public boolean isEDRTasksAllowed() {
        return CustomerInfoUtil.isDC() && !CustomerInfoUtil.isSAS();
    }

    @Override
    public boolean isSelectiveEnableActivated() {
        try {
            return EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance().getCustomerId()) == 2;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the EDR add-on status", exp);
            return false;
        }
    }
}
