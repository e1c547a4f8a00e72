/*
 * Each command type's handler supplies its name, creates UUIDs, builds outgoing commands and
 * processes agent responses.
 */
package com.me.edr.core.command;

public interface EDRCommandInterface {
	public String getCommandType();
    public String getCommandUUID(EDRCommand command);
	public EDRCommand generateCommand(EDRCommand command);
	public void processCommandResponse(EDRCommand command);
}
