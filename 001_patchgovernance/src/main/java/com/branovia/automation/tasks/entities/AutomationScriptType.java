package com.branovia.automation.tasks.entities;

/** Language of a script; gives the command the agent runs it with. */
public enum AutomationScriptType {
    PS1("powershell.exe -NoProfile -ExecutionPolicy Bypass -File "),
    SH("/bin/sh ");

    private final String commandPrefix;

    AutomationScriptType(String commandPrefix) {
        this.commandPrefix = commandPrefix;
    }

    public String executionCommandFor(String scriptFile) {
        return commandPrefix + scriptFile;
    }
}
