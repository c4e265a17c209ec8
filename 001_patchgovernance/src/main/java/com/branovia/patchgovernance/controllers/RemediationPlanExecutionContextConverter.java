/*
 * Builds the activity view of one remediation plan execution context from its automation task
 * activity, agent task item, endpoint server, remediation plan or snapshot, and computer groups.
 * When the task item has not started, AutomationTaskActivityService supplies the next scheduled
 * slot as the start time. AutomationTaskActivityUtil derives the state, which sets the reported
 * status and decides whether an exit code is shown. Group lists pass through isInTheUserScope, so
 * callers only see groups their scope allows.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.automation.tasks.utils.AutomationTaskActivityUtil;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.patchgovernance.ComputerGroupShortDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActivityDto;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemediationPlanExecutionContextConverter {

    @Autowired
    private AutomationTaskActivityUtil automationTaskActivityUtil;
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;


    /**
     * fillOutput only controls whether the activity's output text is copied; userEndpointsScope
     * only limits which server groups appear.
     */
    public RemediationPlanActivityDto convertToRemediationPlanActivityDto
            (RemediationPlanExecutionContext rpec, boolean fillOutput, UserEndpointsScope userEndpointsScope) {

        AutomationTaskActivity automationTaskActivity = rpec.getAutomationTaskActivity();
        String taskName;
        boolean unmanagedTask;
        Long exitCode;
        long automationTaskActivityId;

        RemediationPlanActivityDto dto = new RemediationPlanActivityDto();

        // With no activity, placeholder values stand in: exit code -1, activity id 0, a generic
        // task name, and not unmanaged.
        if(automationTaskActivity == null){
            exitCode = -1L; //signals that the task doesn't exist
            automationTaskActivityId = 0; //no task is there
            taskName = "Patch Execution";
            unmanagedTask = false;
        }
        else{
            // A missing exit code is also reported as -1, the same as a missing activity.
            exitCode = automationTaskActivity.getExitCode() != null ?
                    automationTaskActivity.getExitCode().longValue() : -1;
            automationTaskActivityId = automationTaskActivity.getId();
            taskName = automationTaskActivity.getTask().getName();
            if (fillOutput) {
                dto.setOutput(automationTaskActivity.getOutput());
            }
            dto.setExecutionCommand(automationTaskActivity.getTask().getExecutionCommand());
            unmanagedTask = automationTaskActivity.getUnmanagedTask();
        }

        AgentTaskItem agentTaskItem = rpec.getAgentTaskItem();
        Long startTime;
        // Without a start date, the start comes from the activity's next scheduling slot, looked
        // up with id 0 when there is no activity; it is null when there is no slot or the slot has
        // no start time.
        if(agentTaskItem.getStartDate() == null){
            startTime = automationTaskActivityService.getSchedulingNextSlotStartById(automationTaskActivityId)
                    .filter(slot -> slot.getStartTime() != null)
                    .map(slot -> slot.getStartTime().getTime()).orElse(null);
        }
        else{
            startTime = agentTaskItem.getStartDate().getTime();
        }
        // Times are epoch milliseconds; the end time stays null until the item has an end date.
        Long endTime = agentTaskItem.getEndDate() != null ? agentTaskItem.getEndDate().getTime() : null;


        String serverName;
        String osName;
        // The IP stays null without a server; a server with two IPs yields both joined by a single
        // comma with no space.
        String ip = null;
        EndpointServer endpointServer = agentTaskItem.getEndpointServer();
        if(endpointServer != null) {
            serverName = endpointServer.getName();
            osName = endpointServer.getOsName().toString();
            ip = String.join(",", endpointServer.getIps());
        }
        else{
            // Placeholder text is shown when the task item has no endpoint server.
            serverName = "Server Doesn't Exist";
            osName = "Unknown";
        }

        //Try to get the RP from the RemediationPlan reference, or else use the RemediationPlan Snapshot
        //in case the RP was deleted.
        String receivedRemediationPlanId = null;
        // A live plan gives its id as text; otherwise the snapshot's stored id gets a suffix, so
        // 42 becomes "42 (deleted)"; with neither, the field is null.
        RemediationPlan remediationPlan = rpec.getRemediationPlan();
        if(remediationPlan != null){
            receivedRemediationPlanId = Long.toString(remediationPlan.getId());
        }
        else{
            RemediationPlanSnapshot snapshot = rpec.getRemediationPlanSnapshot();
            if(snapshot != null) {
                receivedRemediationPlanId = snapshot.getRemediationPlanId() + " (deleted)";
            }
        }

        Set<ComputerGroup> computerGroups = rpec.getComputerGroups();

        // The state is computed from the activity, which may be null at this point.
        AutomationTaskActivityState status = automationTaskActivityUtil.calculateState(automationTaskActivity);
        // Pending, cancelled, in-progress and error states clear the exit code to null; with no
        // default branch, every other state keeps the -1 or the real code.
        switch (status) {
            case PENDING:
            case CANCELLED:
            case IN_PROGRESS:
            case ERROR:
                exitCode = null;
        }

        // The same scope filter runs twice, once for id and name pairs and once for the
        // comma-joined names, so both lists show the same groups; PENDING is reported as "QUEUED"
        // and other states by enum name.
        dto.setId(rpec.getId())
                .setRemediationPlanCreatedById(receivedRemediationPlanId)
                .setServerName(serverName)
                .setIp(ip)
                .setTaskType(rpec.getTaskType().name())
                .setTaskName(taskName)
                .setServerGroups(computerGroups.stream()
                        .filter(cg -> isInTheUserScope(userEndpointsScope, cg))
                        .map(cg -> new ComputerGroupShortDto(cg.getId(), cg.getName()))
                        .collect(Collectors.toList()))
                .setServerGroupName(computerGroups.stream()
                        .filter(cg -> isInTheUserScope(userEndpointsScope, cg))
                        .map(ComputerGroup::getName).collect(Collectors.joining(",")))
                .setTaskItemStatus(status == AutomationTaskActivityState.PENDING? "QUEUED" : status.name())
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setExitCode(exitCode)
                .setActivityId(automationTaskActivityId)
                .setComputerOs(osName)
                .setStartedBy(agentTaskItem.getTask().getActivity().getCreateUser().getFullName())
                .setUnmanagedTask(unmanagedTask);

        return dto;
    }

    /**
     * A group without a saved filter is never visible. When the scope manages smart groups, only
     * GLOBAL filters count. Otherwise the filter must be in the scope's saved filter ids or
     * created by the scope's user.
     */
    private boolean isInTheUserScope(UserEndpointsScope userEndpointsScope, ComputerGroup computerGroup) {
        SavedFilter savedFilter = computerGroup.getSavedFilter();
        if(savedFilter == null)
            return false;
        if (userEndpointsScope.managesSmartGroups()) {
            return SavedFilterType.GLOBAL == savedFilter.getType();
        }
        return (null != userEndpointsScope.getSavedFilters() &&
                userEndpointsScope.getSavedFilters().contains(savedFilter.getId())) ||
                savedFilter.getCreator().getId().equals(userEndpointsScope.getUserId());

    }
}
