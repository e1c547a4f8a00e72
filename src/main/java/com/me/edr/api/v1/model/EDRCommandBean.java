/*
 * Wraps a single int command_type behind one getter and one setter.
 */
package com.me.edr.api.v1.model;

public class EDRCommandBean {
    int command_type;

    public int getCommand_type() {
        return command_type;
    }

    public void setCommand_type(int command_type) {
        this.command_type = command_type;
    }
}
