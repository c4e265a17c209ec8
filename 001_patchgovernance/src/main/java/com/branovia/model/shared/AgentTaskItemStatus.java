package com.branovia.model.shared;

/** Where one agent task item (one task on one endpoint) stands. */
public enum AgentTaskItemStatus {
    /** Created, not yet handed to the endpoint's agent. */
    QUEUED,
    /** Handed to the agent; no answer yet. */
    UNKNOWN,
    /** The agent ran it and sent back its output and exit code. */
    DONE,
    /** The agent could not run it, or no answer came in time. */
    FAILED,
    /** Stopped before an answer came. */
    CANCELLED;

    public boolean isFinal() {
        return this == DONE || this == FAILED || this == CANCELLED;
    }
}
