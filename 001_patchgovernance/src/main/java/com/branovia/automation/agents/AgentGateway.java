package com.branovia.automation.agents;

/**
 * The hand-off to the endpoint agents. send must not wait for the run: the agent answers later
 * through {@link com.branovia.automation.tasks.services.AgentTaskResultService}, with
 * onItemResult (it ran the task: exit code and output) or onItemFailure (it could not).
 */
public interface AgentGateway {

    void send(AgentTaskRequest request);
}
