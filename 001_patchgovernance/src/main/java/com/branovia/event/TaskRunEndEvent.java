package com.branovia.event;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An agent finished (or failed) one task item and no result listener was waiting for it, e.g. the
 * run was started before the server restarted. Output is the script output, or the failure
 * message when the run did not succeed.
 */
@Getter
@AllArgsConstructor
public class TaskRunEndEvent {

    private final String taskName;

    private final Long agentTaskItemId;

    private final boolean success;

    private final String output;

    @Override
    public String toString() {
        return "TaskRunEndEvent{task=" + taskName + ", agentTaskItemId=" + agentTaskItemId + ", success=" + success + "}";
    }
}
