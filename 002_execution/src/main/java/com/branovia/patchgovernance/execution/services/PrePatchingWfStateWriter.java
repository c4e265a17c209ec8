/*
 * Creates and saves one pre-patching WorkFlowExecutionState for a computer inside a transaction.
 * If the workflow has no pre-patching tasks, the state is built already finished. Otherwise an
 * activity is first created for the computer's endpoint server, an execution context is registered
 * for it with PgTaskType.PRE_PATCH, and the state is linked to that activity. After saving, the
 * plan execution's entry in the workflow-state cache is evicted so the next read reloads from the
 * repository.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowActivityService;
import com.branovia.model.Activity;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType;
import com.branovia.patchgovernance.execution.repositories.WorkFlowExecutionStateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrePatchingWfStateWriter {
    private WorkFlowActivityService workFlowActivityService;
    private WorkFlowExecutionStateRepository workFlowExecutionStateRepository;
    private RemediationPlanExecutionService remediationPlanExecutionService;
    private WorkFlowStateFactory wfStateFactory;
    private RemediationPlanExecutionCache stateCache;


    /**
     * Through the Spring proxy, the activity, the execution context and the saved state share one
     * transaction, so a runtime exception rolls all of them back.
     */
    @Transactional
    public WorkFlowExecutionState createForComputer(RemediationPlanExecutionState rpState,
            WorkFlow wf, RemediationPlan rp, PgComputer computer) {
        WorkFlowExecutionState wfState;
        // Requires wf.getPrePatchingTasks() to be non-null.
        if (wf.getPrePatchingTasks().isEmpty()) {
            wfState = wfStateFactory.createEmptyWorkFlowState(rpState, computer,
                    WorkFlowExecutionType.PRE_PATCHING, wf);
        } else {
            // Requires the computer to have an endpoint server; its id selects where the activity
            // runs.
            Activity activity = workFlowActivityService //
                    .createPrePatchingWorkFlowExecutionOnEndpointActivity(wf, computer.getEndpointServer().getId());

            // The context is created with the computer's groups and a null last argument, before
            // the state that references the activity is built.
            remediationPlanExecutionService.createRemediationPlanExecutionContext( //
                    activity, PgTaskType.PRE_PATCH, rp, computer.getGroups(), null);

            wfState = wfStateFactory.createWorkFlowState(activity, rpState, computer,
                    WorkFlowExecutionType.PRE_PATCHING, wf);
        }
        // The factory only builds the object; this save is the step that persists it.
        workFlowExecutionStateRepository.save(wfState);
        // RemediationPlanExecutionCache keys workflow states by the plan execution id. Without
        // this eviction, a list cached earlier would be returned without the new state.
        stateCache.clearWfStatesCache(rpState.getId()); // next read will refresh the cache
        return wfState;
    }


    @Autowired
    public void setWorkFlowActivityService(final WorkFlowActivityService workFlowActivityService) {
        this.workFlowActivityService = workFlowActivityService;
    }

    @Autowired
    public void setWorkFlowExecutionStateRepository(
            final WorkFlowExecutionStateRepository workFlowExecutionStateRepository) {
        this.workFlowExecutionStateRepository = workFlowExecutionStateRepository;
    }

    public void setRemediationPlanExecutionService(
            final RemediationPlanExecutionService remediationPlanExecutionService) {
        this.remediationPlanExecutionService = remediationPlanExecutionService;
    }

    @Autowired
    public void setWfStateFactory(final WorkFlowStateFactory wfStateFactory) {
        this.wfStateFactory = wfStateFactory;
    }

    @Autowired
    public void setStateCache(final RemediationPlanExecutionCache stateCache) {
        this.stateCache = stateCache;
    }
}
