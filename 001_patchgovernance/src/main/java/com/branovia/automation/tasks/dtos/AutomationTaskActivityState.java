package com.branovia.automation.tasks.dtos;

/** How a task run looks to a user, worked out from its item status and exit status. */
public enum AutomationTaskActivityState {
    /** Waiting to be handed to the agent. */
    PENDING,
    /** Handed to the agent, no answer yet. */
    IN_PROGRESS,
    /** Ran and exited with success. */
    COMPLETED,
    /** Ran and exited with a failure code, or no run exists. */
    FAILED,
    CANCELLED,
    /** The agent could not run it (no exit code). */
    ERROR
}
