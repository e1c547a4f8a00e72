/*
 * Holds the EDR product configuration as one lazily created instance whose Properties are loaded
 * from a file under the installation directory on the first getInstance call. Because prop is
 * static and set only there, getInstance must run before any other method is used. Reads come from
 * the in-memory copy. updateKeyValue changes that copy and then rewrites the whole file from it.
 */
package com.me.edr.core.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.framework.metadata.EDRMetaDataConstants;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRConfHandler {
	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	private static EDRConfHandler instance = null;
	private static Properties prop;

	public static EDRConfHandler getInstance() {
		if (instance == null) {
			instance = new EDRConfHandler();
			prop = instance.loadEDRConfProperties();
		}
		return instance;
	}
	
	public Properties getEDRConfProperties() {
		return prop;
	}

	public Object getFromConf(String key, Object defaultValue) {
		return prop.getOrDefault(key, defaultValue);
	}

	public void updateKeyValue(String key, String value) throws Exception  {
		try {
			prop.setProperty(key, value);
			// store writes every cached property, not just the changed key, and overwrites the
			// file; the null argument means no header comment is written.
			try (OutputStream out = Files.newOutputStream(Paths.get(getEDRConfFilePath()))) {
				prop.store(out, null);
			}
			logger.log(Level.INFO, "[EDRConfHandler] Writing Key:{0} : Value:{1} in edr-product.conf",
			new Object[] { key, value });
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "[EDRConfHandler] Caught exception while writing product property: ",
			exp);
			// The real cause is only in the log; callers get a generic exception.
			throw new Exception("Exception occurred while writing data into Server");
		}
	}

	private Properties loadEDRConfProperties() {
		Properties props = new Properties();
		try {
			String fname = getEDRConfFilePath();
			props = FileAccessUtil.readProperties(fname);
			logger.log(Level.INFO, "[EDRConfHandler] Reading edr-product.conf");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while getting product property: ", ex);
		}
		return props;
	}
	
	private String getEDRConfFilePath() throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + EDRMetaDataConstants.EDR_PRODUCT_CONF_PATH;
	}
}
