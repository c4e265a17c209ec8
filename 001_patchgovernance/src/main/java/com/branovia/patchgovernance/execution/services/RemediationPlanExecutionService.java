/*
 * Declares the operations that carry a remediation plan through execution: ITSM approval, WSUS
 * synchronisation, pre-patching, patching and post-patching workflow activities, closing finished
 * activities, completion, cancellation and deletion. Most operations take the plan and return a
 * boolean. Most also declare PermissionException, which callers must catch or propagate.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.model.Activity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.util.Collection;
import java.util.Set;
import org.apache.commons.lang3.tuple.Triple;

public interface RemediationPlanExecutionService {

    void sendForITSMApproval(RemediationPlan plan, boolean remediationPlanEnabled) throws PermissionException;
    boolean checkForITSMApproval(RemediationPlan plan) throws PermissionException;
    /**
     * This method also declares Jackson's JsonProcessingException, so callers must handle both
     * checked exceptions.
     */
    boolean syncWsusByApprovedRemediationPlanChanges(RemediationPlan plan) throws JsonProcessingException, PermissionException;
    boolean checkForFailedWsusSyncTasksForSynced(RemediationPlan plan) throws PermissionException;
    boolean checkForFailedWsusSyncTasksForCompleted(RemediationPlan plan);
    void setUpdatesStatusForGroups(RemediationPlan plan, Collection<OsName> osNamesFilter) throws PermissionException;
    boolean createPrePatchingWorkflowExecutionActivities(RemediationPlan rp) throws PermissionException;
    boolean createPatchingWorkflowExecutionActivities(RemediationPlan plan) throws PermissionException;
    boolean createPostPatchingWorkflowExecutionActivities(RemediationPlan plan);
    boolean closeFinishedActivities(RemediationPlan plan) throws PermissionException;
    /**
     * Each Triple holds a computer and two Long values, in the order of its type parameters; no
     * checked exception is declared.
     */
    void processActivitiesOfCancelledPlan(RemediationPlan plan, Collection<Triple<PgComputer, Long, Long>> tuples);
    boolean moveInProgressPlansToCompleted(RemediationPlan plan) throws PermissionException;
    boolean autoCancelRemediationPlan(RemediationPlan plan, boolean byITSM) throws PermissionException;
    boolean processPendingCancel(RemediationPlan plan) throws PermissionException;
    /**
     * Takes the activity, task type, plan, groups and scheduler together and returns nothing; the
     * groups come as a Set, so each group appears once.
     */
    void createRemediationPlanExecutionContext(Activity activity, PgTaskType type, RemediationPlan plan, Set<ComputerGroup> groups, AutomationTaskScheduler taskScheduler);
    boolean processUnhandledPlanByITSMStatus(RemediationPlan plan) throws PermissionException;
    boolean isITSMRemediationPlanEnabled();
    void retryClosingItsmTickets();
    boolean cancelRemediationPlan(RemediationPlan plan, boolean byITSM) throws PermissionException;
    /**
     * Takes a single computer and returns one plan id as a Long rather than a collection.
     */
    Long getRpIdForOpenWfExecutionsOnComputer(PgComputer computer);
    /**
     * Receives both the plan and its snapshot, the same pair that
     * RemediationPlanExecutionContextRepository.onRemediationPlanDeletion takes.
     */
    void onRemediationPlanDeletion(RemediationPlan plan, RemediationPlanSnapshot snapshot);
}
