/* Stand-in for the host server's registry of custom-group listeners: modules add their listeners here, and the host's
 * custom-group code tells each listener about a group that was changed or deleted. */
package com.me.devicemanagement.framework.server.customgroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupListenerHandler {

    private static final Logger logger = Logger.getLogger(CustomGroupListenerHandler.class.getName());
    private static final CustomGroupListenerHandler INSTANCE = new CustomGroupListenerHandler();

    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    public void customGroupModified(CustomGroupEvent event) {
        fire(event, CustomGroupListener::customGroupModified);
    }

    public void customGroupDeleted(CustomGroupEvent event) {
        fire(event, CustomGroupListener::customGroupDeleted);
    }

    private void fire(CustomGroupEvent event, BiConsumer<CustomGroupListener, CustomGroupEvent> call) {
        for (CustomGroupListener listener : listeners) {
            try {
                call.accept(listener, event);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "Custom-group listener " + listener.getClass().getName() + " failed", ex);
            }
        }
    }
}
