/*
 * Wires the EDR module into the service lifecycle. On create it registers the EDR Jersey
 * controller supplier with the controller loader, then hands the DataObject to the EDR service
 * implementation from EDRApiFactoryProvider; start, stop and destroy forward to that same
 * implementation. Start adds local work around the delegate: before it, and only when EDR tasks
 * are allowed, it adds the ARW license listener, loads API error codes, registers environment
 * listeners and obtains the conf handler. After the delegate starts, it asks the ARW license
 * utility to enable or disable ARW.
 */
package com.me.edr.core.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.edr.core.license.arw.EDRARWLicenseHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.util.EDRConfHandler;
import com.me.edr.framework.error.util.EDRApiErrorUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.jersey.EDRJerseyController;
import com.me.edr.jersey.EDRProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCoreService implements Service {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Override
    public void create(DataObject dataObject) throws Exception {
        dataObject = coreCreateTasks(dataObject);
        JerseyControllerLoader.getInstance().addControllerClasses(EDRProvider.EDRAPI, new Supplier[]{EDRJerseyController::EDRJerseyController});
        EDRApiFactoryProvider.getEDRServiceAPI().create(dataObject);
    }

    @Override
    public void start() throws Exception {
        // Runs before the delegated start, so the license listener and error codes are in place by
        // the time the delegate starts.
        commonServerStartupTasks();

        EDRApiFactoryProvider.getEDRServiceAPI().start();

        // Unlike the startup tasks, this is not gated by isEDRTasksAllowed and runs on every start
        // that gets this far.
        commonServePostStartupTasks();
    }

    @Override
    public void stop() throws Exception {
        EDRApiFactoryProvider.getEDRServiceAPI().stop();
    }

    @Override
    public void destroy() throws Exception {
        EDRApiFactoryProvider.getEDRServiceAPI().destroy();
    }

    private DataObject coreCreateTasks(DataObject dataObject) {
        JerseyControllerLoader.getInstance().addControllerClasses(EDRProvider.EDRAPI, new Supplier[]{EDRJerseyController::EDRJerseyController});
        return dataObject;
    }

    private void commonServerStartupTasks() {
        logger.log(Level.INFO, "EDR Core Service Starts");
        if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            LicenseListenerHandler.getInstance().addLicenseListener(new EDRARWLicenseHandler());
            populateEDRApiErrorCodes();
            EDRApiFactoryProvider.getEDRUtilAPI().registerEnvSpecificListeners();
            // The return value is discarded; the call is made only so that getInstance creates the
            // handler.
            EDRConfHandler.getInstance();
        }
        logger.log(Level.INFO, "EDR Core Service Ends");
    }

    private void populateEDRApiErrorCodes(){
        // Failures are logged and swallowed, so a bad error-code load does not stop the remaining
        // startup tasks, and the finally block logs "completed" even after a failure.
        try {
            logger.log(Level.INFO, "[Core Service] EDR APIError Codes population task initiated ");
            EDRApiErrorUtil errorUtil = new EDRApiErrorUtil();
            errorUtil.populateEDRApiErrorCodes();
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "[Core Service] Exception in EDR APIError Codes population ", exp);
        }
        finally {
            logger.log(Level.INFO, "[Core Service] EDR APIError Codes population task completed ");
        }
    }

    private void commonServePostStartupTasks() {
        EDRARWLicenseUtil.getInstance().enableOrDisableArw();
    }
}
