/*
 * Command handler for the type "DeviceIsolate", keyed by the target component; it passes commands
 * through unchanged and sends each response on to the device isolation handler.
 */
package com.me.edr.core.detection.command;

import com.me.edr.core.command.EDRCommand;
import com.me.edr.core.command.EDRCommandInterface;
import com.me.edr.core.deviceisolation.EDRDeviceIsolationHandler;

public class DeviceIsolationHandler implements EDRCommandInterface {

    @Override
    public String getCommandType() {
        return "DeviceIsolate";
    }

    @Override
    public String getCommandUUID(EDRCommand command) {
        // The identifier joins the type with the command's component ID, for example
        // DeviceIsolate:compId=7.
        return getCommandType() + ":compId=" + command.componentId;
    }

    @Override
    public EDRCommand generateCommand(EDRCommand command) {
        return command;
    }

    @Override
    public void processCommandResponse(EDRCommand command) {
        // This makes the same call as the de-isolate handler, so both response types reach one
        // status update.
        EDRDeviceIsolationHandler.getInstance().updateDeviceIsolationStatus(command);
    }
}
