/*
 * Maps an automation task run to the state shown for it, from its agent task item status, the
 * run's exit status and its exit code.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;

import org.springframework.stereotype.Component;

@Component
public class AutomationTaskActivityUtil {

    /**
     * A missing run counts as FAILED (its exit code -1 stays visible); otherwise the state follows
     * the item status, and for a run that came back, its exit status.
     */
    public AutomationTaskActivityState calculateState(AutomationTaskActivity activity) {
        if (activity == null) {
            return AutomationTaskActivityState.FAILED;
        }
        final AgentTaskItem item = activity.getAgentTaskItem();
        return calculateState(item == null ? null : item.getStatus(), activity.getExitStatus(), activity.getExitCode());
    }

    public AutomationTaskActivityState calculateState(AgentTaskItemStatus itemStatus,
                                                      AutomationActivityExitStatus exitStatus, Long exitCode) {
        // Without an item status only an exit status of SUCCESS counts as COMPLETED; anything
        // else, a null exit status included, is FAILED.
        if (itemStatus == null) {
            return exitStatus == AutomationActivityExitStatus.SUCCESS
                    ? AutomationTaskActivityState.COMPLETED : AutomationTaskActivityState.FAILED;
        }
        switch (itemStatus) {
            case QUEUED:
                return AutomationTaskActivityState.PENDING;
            case UNKNOWN:
                return AutomationTaskActivityState.IN_PROGRESS;
            case CANCELLED:
                return AutomationTaskActivityState.CANCELLED;
            case FAILED:
                // A failed item with no exit code is ERROR; one with an exit code, e.g. 1, is
                // FAILED.
                return exitCode == null ? AutomationTaskActivityState.ERROR : AutomationTaskActivityState.FAILED;
            case DONE:
            // DONE and every status not listed above land here: only an explicit FAILURE exit
            // status gives FAILED, so a null exit status counts as COMPLETED.
            default:
                return exitStatus == AutomationActivityExitStatus.FAILURE
                        ? AutomationTaskActivityState.FAILED : AutomationTaskActivityState.COMPLETED;
        }
    }
}
