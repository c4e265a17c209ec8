package com.branovia.model.shared;

/** Where an agent task (the items of one task for one endpoint) stands. */
public enum AgentTaskStatus {
    /** Created, nothing handed to an agent yet. */
    NONE,
    IN_PROGRESS,
    /** Every item was run by its agent. */
    COMPLETED,
    /** Some item failed or was cancelled. */
    FAILED
}
