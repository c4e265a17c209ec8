package com.branovia.automation.tasks.entities;

/** How a run of an automation task ended on its endpoint (exit code 0 is success). */
public enum AutomationActivityExitStatus {
    SUCCESS,
    FAILURE;

    public static AutomationActivityExitStatus ofExitCode(long exitCode) {
        return exitCode == 0 ? SUCCESS : FAILURE;
    }
}
