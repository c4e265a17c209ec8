package com.branovia.automation.tasks.entities;

/** A task runs a script file, or a plain command line. */
public enum AutomationTaskType {
    SCRIPT,
    CMD
}
