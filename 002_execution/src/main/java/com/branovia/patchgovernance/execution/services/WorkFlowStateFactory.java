/*
 * Builds unsaved WorkFlowExecutionState objects that callers such as PrePatchingWfStateWriter
 * persist. createWorkFlowState stamps the start time from TimeService and links the activity, plan
 * execution state, computer, type and workflow. createEmptyWorkFlowState reuses it without an
 * activity and marks the state finished at once.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.Activity;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.ResultStatus;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
 class WorkFlowStateFactory {

    @Autowired
    private TimeService timeService;

    WorkFlowExecutionState createWorkFlowState(Activity activity, RemediationPlanExecutionState rpState,
            PgComputer computer, WorkFlowExecutionType type, WorkFlow wf) {
        WorkFlowExecutionState wfState = new WorkFlowExecutionState();
        wfState.setStartTime(timeService.readCurrentDate());
        wfState.setActivity(activity);
        wfState.setExecutionType(type);
        wfState.setComputer(computer);
        wfState.setRemediationPlanExecutionState(rpState);
        wfState.setWorkFlow(wf);
        return wfState;
    }

    WorkFlowExecutionState createEmptyWorkFlowState(RemediationPlanExecutionState rpState, PgComputer computer,
            WorkFlowExecutionType type, WorkFlow wf) {
        // A null activity is passed because no endpoint work is started for a workflow with
        // nothing to run.
        WorkFlowExecutionState wfState = createWorkFlowState(null, rpState, computer, type, wf);
        // empty WF
        wfState.setEndTime(wfState.getStartTime());
        wfState.setResultStatus(ResultStatus.OK);
        return wfState;
    }
}
