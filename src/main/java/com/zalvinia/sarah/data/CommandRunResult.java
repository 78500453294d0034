/*
 * Extends RunResult with one integer read from the JSON key action_command, which is 0 when that
 * key is absent.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class CommandRunResult extends RunResult {

    @SerializedName("action_command")
    private int actionCommand;

    public int getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(final int actionCommand) {
        this.actionCommand = actionCommand;
    }
}
