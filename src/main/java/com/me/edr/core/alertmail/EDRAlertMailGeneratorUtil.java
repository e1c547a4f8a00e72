/*
 * Sends an alert mail through the framework's AlertMailGeneratorUtil only when a mail server is
 * configured. Otherwise it logs the alert type, module, customer and properties at SEVERE and
 * sends nothing.
 */
package com.me.edr.core.alertmail;

import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRAlertMailGeneratorUtil {
	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	public void sendMail(Long alertType,String module,Long customerId,Properties prop){
		// The Boolean is unboxed by the if, so a null answer would throw rather than fall through
		// to the log branch.
		Boolean isMailSet = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
		if (isMailSet) {
			AlertMailGeneratorUtil mailGenerator = new AlertMailGeneratorUtil(logger);
			mailGenerator.sendMail(alertType,module, customerId, prop);
		}else{
			logger.log(Level.SEVERE,"Mail Server not configured | Alert Type:"+alertType+"Module:"+module+"Customer ID:"+customerId+"Properties"+prop);
		}
	}

}
