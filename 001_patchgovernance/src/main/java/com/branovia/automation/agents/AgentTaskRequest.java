/*
 * Carries what an agent needs to run one task item, as a chained-setter bean that the dispatcher
 * hands to AgentGateway.send.
 */
package com.branovia.automation.agents;

import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.entities.DataFile;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** What an agent gets for one task item: what to run, with which parameters and data file. */
@Getter
@Setter
@Accessors(chain = true)
public class AgentTaskRequest {

    /**
     * The dispatcher uses this id to mark the item as sent and to report a failed hand-over.
     */
    private Long agentTaskItemId;

    private Long endpointId;

    private String endpointName;

    private String taskName;

    private AutomationTaskType taskType;

    private String scriptFile;

    private AutomationScriptType scriptType;

    private String executionCommand;

    private boolean elevated;

    private Map<String, String> parameters;

    private DataFile dataFile;

    @Override
    public String toString() {
        // Only the item, endpoint and task name appear here, so the dispatcher's log lines leave
        // out the parameters and the data file content.
        return "AgentTaskRequest{item=" + agentTaskItemId + ", endpoint=" + endpointName + ", task=" + taskName + "}";
    }
}
