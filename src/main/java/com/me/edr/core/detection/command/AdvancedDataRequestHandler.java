/*
 * Command handler for the type "ProcessEvents", keyed by suspicious event ID; it passes commands
 * through unchanged and does nothing with their responses.
 */
package com.me.edr.core.detection.command;

import com.me.edr.core.command.EDRCommand;
import com.me.edr.core.command.EDRCommandInterface;

public class AdvancedDataRequestHandler implements EDRCommandInterface {

    @Override
    public String getCommandType() {
        return "ProcessEvents";
    }

    @Override
    public String getCommandUUID(EDRCommand command) {
        // The identifier joins the type with the suspEventID value, for example
        // ProcessEvents:SuspId=42.
        Long suspId = command.commandData.getLong("suspEventID");
        return getCommandType() + ":SuspId=" + suspId;
    }

    @Override
    public EDRCommand generateCommand(EDRCommand command) {
        return command;
    }

    @Override
    public void processCommandResponse(EDRCommand command) {
    }
}
