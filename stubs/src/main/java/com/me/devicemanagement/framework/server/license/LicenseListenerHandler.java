/* Stand-in for the host server's LicenseListenerHandler: keeps the licence listeners and tells each of them when the
 * licence changes (fireLicenseChanged, which the start calls). */
package com.me.devicemanagement.framework.server.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseListenerHandler {

    private static final Logger logger = Logger.getLogger(LicenseListenerHandler.class.getName());
    private static final LicenseListenerHandler INSTANCE = new LicenseListenerHandler();

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    public static LicenseListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addLicenseListener(LicenseListener listener) {
        listeners.add(listener);
    }

    /** Tells every listener, in the order they were added, that the licence changed. */
    public void fireLicenseChanged(LicenseEvent event) {
        for (LicenseListener listener : listeners) {
            try {
                listener.licenseChanged(event);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "Licence listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
