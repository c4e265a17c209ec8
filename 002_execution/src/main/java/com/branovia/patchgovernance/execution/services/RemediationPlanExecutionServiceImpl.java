/*
 * Runs a remediation plan from approval to completion or cancellation. It moves the plan through
 * ITSM approval and a WSUS approval-status sync, then opens pre-patching, patching and
 * post-patching workflow activities for each computer, closes them once their agent tasks finish,
 * and finally marks the plan completed or cancelled. Execution is recorded as one open
 * RemediationPlanExecutionState per plan (end time null) plus WorkFlowExecutionState rows per
 * computer, read through stateCache, whose entries are cleared after each save made here. The
 * public steps report whether they changed anything, and each decides a computer's next stage from
 * its latest state only. WSUS sync runs a PowerShell task on the WSUS endpoints, and its
 * callbacks, run as the system user, record the outcome in WsusSyncState and the plan status.
 */
package com.branovia.patchgovernance.execution.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.PatchingFinishedEvent;
import com.branovia.logging.MgmtMdcHelper;
import com.branovia.management.discovery.wsus.services.WsusDiscoverySourceService;
import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowPgComputerState;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowActivityService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RPChangeHandler;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.WSUSTimeoutHandler;
import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent;
import com.branovia.patchgovernance.execution.dtos.ApprovalStatusDto;
import com.branovia.patchgovernance.execution.dtos.ApprovalStatusWithTransaction;
import com.branovia.patchgovernance.execution.dtos.ComputerTimeResult;
import com.branovia.patchgovernance.execution.dtos.GroupDto;
import com.branovia.patchgovernance.execution.dtos.PatchApprovalStatusesDto;
import com.branovia.patchgovernance.execution.dtos.WsusSyncTaskResponse;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.ResultStatus;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType;
import com.branovia.patchgovernance.execution.entities.WsusSyncState;
import com.branovia.patchgovernance.execution.repositories.RemediationPlanExecutionStateRepository;
import com.branovia.patchgovernance.execution.repositories.WorkFlowExecutionStateRepository;
import com.branovia.patchgovernance.execution.repositories.WsusSyncStateRepository;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PatchExecutionResultParser;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.PgExternalTicketService;
import com.branovia.patchgovernance.services.RemediationPlanExecutionContextService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.SequencePlanService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.MaxDbQueryHandler;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.shared.BranoviaExitCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton service. Most public steps run in one transaction each.
 * createPrePatchingWorkflowExecutionActivities is the exception: it reads in a read-only
 * transaction and writes each computer's state separately, so one failed write does not roll back
 * the others.
 */
@Service
public class RemediationPlanExecutionServiceImpl implements RemediationPlanExecutionService {

  /**
   * Base name of the per-computer patch data file. createDataFileOfPatches appends ".json" for
   * Windows computers and ".sh" for every other OS.
   */
  private static final String UPDATES_FOR_COMPUTER_FILE_NAME = "updates";
  /**
   * The task is looked up by this name together with WSUS_SYNC_FILE_NAME, so renaming either one
   * creates a second task instead of reusing the existing one. The name is also the operation
   * label passed to the WSUS timeout handler.
   */
  private static final String WSUS_SYNC_TASK_NAME = "Sync approval status with WSUS";
  private static final String WSUS_SYNC_FILE_NAME = "wsus-sync-approval-status.ps1";
  /**
   * Name of the data file attached to the sync task before each run. Its content is the JSON form
   * of PatchApprovalStatusesDto: the WSUS groups plus the update uids with the approval status to
   * apply.
   */
  private static final String WSUS_SYNC_DATA_FILE_NAME = "wsus-sync-data.json";
  private static final String WSUS_SYNC_TASK_DESCRIPTION = "Sync approval status with WSUS";
  private static final String WSUS_SYNC_SCRIPT_NAME = "Sync approval status with WSUS";
  private static final String WSUS_SYNC_SCRIPT_DESCRIPTION = "Sync approval status with WSUS";

  /**
   * SLF4J template with one placeholder, logged with the plan when a computer's latest workflow
   * state has no WorkFlow attached.
   */
  private static final String WORKFLOW_NULL_ERR_MSG =
      "Workflow is NULL on active remediation plan execution state. RP: {}";
  /**
   * Both templates take the plan and the computer. hasSuccessfulPatchingActions logs them at info
   * or error level when the output shows no install or remove done in this run.
   */
  private static final String WORKFLOW_NO_ACTIONS_DONE =
      "No installation or removal were done: {} {}";
  private static final String WORKFLOW_POST_PATCHING_FAILED_ERR_MSG =
      "Post-patching failed because of failed patches. No installation or removal were done: {} {}";
  /**
   * Message of the failed patching activity created when createDataFileOfPatches returns null,
   * that is, when nothing is left to install or remove.
   */
  private static final String NO_PATCHES_MSG = "No patches found for installation/removal";
  /**
   * Sorts newest patch first. setAmountLimits trims lists from the tail after this sort, so the
   * oldest patches are the ones left for a later batch.
   */
  private static final Comparator<ApprovalStatusWithTransaction>
      approvalStatusComparatorByPatchCreationTimeDesc =
          new ApprovalStatusReverseComparatorByPatchCreation();
  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * Separate named logger that carries the patching trail. The class logger is used only for
   * housekeeping and group-conversion messages.
   */
  private final Logger patchingLogger = LoggerFactory.getLogger("branovia-patch-logging");
  /**
   * Ids of plans whose "blocked by other plans" audit entry has already been written. Set.add
   * returns false for an id already present, so the entry is written at most once per plan for the
   * lifetime of this bean.
   */
  private final Set<Long> pausedRPs = new HashSet<>();
  @Autowired private LogService logService;
  @Autowired private RemediationService remediationService;
  @Autowired private PgExternalTicketService itsmService;
  @Autowired private SystemUserService userService;
  @Autowired private PgComputerService computerService;
  @Autowired private PgComputerHelper computerHelper;
  @Autowired private AutomationTaskHelper taskHelper;
  @Autowired private WsusDiscoverySourceService wsusDiscoverySourceService;
  @Autowired private WorkFlowActivityService workFlowActivityService;
  @Autowired private PrePatchingWfStateWriter prePatchingWfStateWriter;
  @Autowired private TransactionalExecutor txExecutor;

  @Autowired private WsusSyncStateRepository wsusSyncStateRepository;
  @Autowired private TimeService timeService;
  @Autowired private WorkFlowStateFactory wfStateFactory;
  @Autowired private WorkFlowExecutionStateRepository workFlowExecutionStateRepository;
  @Autowired private RemediationPlanExecutionStateRepository remediationPlanExecutionStateRepository;
  @Autowired private ActivityService activityService;
  @Autowired private ComputerComplianceService computerComplianceService;
  @Autowired private ComplianceReportService complianceReportService;
  @Autowired private AutomationTaskActivityService automationTaskActivityService;
  @Autowired private RemediationPlanExecutionContextService executionContextService;
  @Autowired private BranoviaProperties branoviaProperties;

  @Qualifier("CompositeTicketingProvider")
  @Autowired
  private TicketingProvider ticketingProvider;

  @Autowired private UpdatesService updatesService;
  @Autowired private UserLoginTemplate loginTemplate;
  @Autowired private RequireAttentionHelper requireAttentionHelper;
  @Autowired private MaxDbQueryHandler maxDbQueryHandler;
  @Autowired private RemediationPlanExecutionCache stateCache;
  @Autowired private PatchOverrideResolver overrideResolver;
  @Autowired private ApplicationEventPublisher eventPublisher;
  /**
   * Dedicated pool built in init with the configured parallelism. setUpdatesStatusForGroups
   * submits its parallel stream here, so that stream's work runs on this pool rather than the
   * common pool.
   */
  private ForkJoinPool rpJobForkJoinPool;
  /**
   * Used only on plan deletion, to evict deleted execution and sync states from the JPA
   * second-level cache.
   */
  @PersistenceUnit private EntityManagerFactory emf;
  @Autowired private WSUSTimeoutHandler wsusTimeoutHandler;
  @Autowired private PatchExecutionResultParser patchExecutionResultParser;
  @Autowired private SequencePlanService sequencePlanService;

  /**
   * Runs after injection. It builds the pool from properties that are only available now and hands
   * this service to prePatchingWfStateWriter, which creates per-computer pre-patching states on
   * this service's behalf.
   */
  @PostConstruct
  private void init() {
    rpJobForkJoinPool =
        new ForkJoinPool(branoviaProperties.getRPJobForkJoinPoolParallelism());
    prePatchingWfStateWriter.setRemediationPlanExecutionService(this);
  }

  /**
   * With ITSM off, the plan goes straight to ITSM_APPROVED, gets an approval time and an open
   * execution state. Otherwise a ticket is created or reopened and the plan waits in
   * SENT_FOR_ITSM_APPROVAL. If no ticket id comes back, the status is left unchanged and an error
   * goes to the system log.
   */
  @Override
  @Transactional
  @PermitAll
  public void sendForITSMApproval(final RemediationPlan plan, final boolean remediationPlanEnabled)
      throws PermissionException {

    // The MDC helper tags every log line in the block with the plan id and is closed by
    // try-with-resources. The same pattern appears in each public step below.
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      if (!remediationPlanEnabled) {
        String msg =
            String.format(
                "ITSM integration is not enabled, moving plan status to ITSM_APPROVED : plan id %d",
                plan.getId());
        patchingLogger.info(msg);
        remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.ITSM_APPROVED);
        remediationService.updateApprovalTime(plan.getId());
        createNewRemediationPlanExecutionState(plan);
        return;
      }

      String ticketId = null;
      // A BranoviaException is logged and swallowed so that ticketId stays null and the else
      // branch below records the failure in the system log.
      try {
        ticketId = itsmService.createOrReopenTicketForRemediationPlan(plan);
      } catch (BranoviaException e) {
        patchingLogger.error(
            "Cannot create or reopen a ticket for remediation plan with ID " + plan.getId(), e);
      }

      if (ticketId != null) {
        remediationService.updateRemediationPlanStatus(
            plan.getId(), RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL);
      } else {
        String msg =
            String.format("Failed to open ITSM ticket for plan with ID %d", plan.getId());
        patchingLogger.error(msg);
        logService.logBySystemUser(LogLevel.ERROR, msg, null);
      }
    }
  }

  /**
   * Returns true once the plan has left the waiting state. An approved ticket, or a REQUESTED
   * ticket under AUTO approval mode, leads to ITSM_APPROVED plus an execution state. A rejected
   * ticket leads to REJECTED. Any other ticket status, or no ticket at all, returns false.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean checkForITSMApproval(final RemediationPlan plan) throws PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      boolean res = false;
      final PgExternalTicket itsmTicket = itsmService.findByRemediationPlan(plan);
      if (itsmTicket != null) {
        if (itsmTicket.getStatus().equals(PgExternalTicketStatus.APPROVED)
            || isAutoApprovalModeEnabled(itsmTicket)) {
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.ITSM_APPROVED);
          remediationService.updateApprovalTime(plan.getId());
          createNewRemediationPlanExecutionState(plan);
          res = true;
        } else if (itsmTicket.getStatus().equals(PgExternalTicketStatus.REJECTED)) {
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.REJECTED);
          // The in-memory plan is updated as well as the stored one, so the event published next
          // carries REJECTED.
          plan.setStatus(RemediationPlanStatus.REJECTED);
          eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(plan));
          res = true;
        } else {
          patchingLogger.info(
              "ITSM ticket has {} status for plan ID={}", itsmTicket.getStatus(), plan.getId());
        }
      } else {
        final String msg = String.format("No ITSM ticket was opened for plan id  %d", plan.getId());
        patchingLogger.error(msg);

        logService.logBySystemUser(LogLevel.ERROR, msg, null);
      }
      return res;
    }
  }

  /**
   * The configured mode is upper-cased and parsed with valueOf. A value matching no ApprovalMode
   * constant throws IllegalArgumentException. Auto approval applies only while the ticket is still
   * REQUESTED, so a REJECTED or CANCELED ticket is never auto-approved.
   */
  private boolean isAutoApprovalModeEnabled(final PgExternalTicket itsmTicket) {
    final ApprovalMode itsmApprovalMode =
        ApprovalMode.valueOf(branoviaProperties.getItsmApprovalMode().toUpperCase());

    return PgExternalTicketStatus.REQUESTED.equals(itsmTicket.getStatus())
        && ApprovalMode.AUTO.equals(itsmApprovalMode);
  }

  /**
   * Returns false and marks the plan WSUS_SYNC_SKIPPED when none of its updates concern WSUS
   * computers; otherwise returns true. With sync data, the task is started and the plan goes to
   * WSUS_SYNC. Without data, the sync is recorded as OK and skipped. If data existed but no
   * activity was created, the sync is recorded as FAILED.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean syncWsusByApprovedRemediationPlanChanges(final RemediationPlan plan)
      throws JsonProcessingException, PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      if (remediationService.hasAnyRemediationPlanUpdatesForWsusComputers(plan.getId())) {
        final AutomationTask wsusStatusSyncTask = getOrCreateWsusStatusSyncTask();
        Activity wsusSyncActivity = null;

        final List<Long> wsusServerIds = getWsusServerIds();
        final PatchApprovalStatusesDto syncData = createWsusSyncData(plan, false);
        // createWsusSyncData leaves groups null when the plan has no WSUS group and leaves
        // approval statuses null when no update needs syncing. Both must be set for a task to be
        // sent.
        final boolean syncDataExists =
            syncData.getGroups() != null && syncData.getApprovalStatuses() != null;
        if (syncDataExists) {
          final DataFile dataFile =
              new DataFile()
                  .setName(WSUS_SYNC_DATA_FILE_NAME)
                  .setContent(new ObjectMapper().writeValueAsString(syncData));
          wsusStatusSyncTask.setDataFile(dataFile);

          // The task runs on every WSUS endpoint. A file output is handled by
          // wsusSyncTaskResultConsumer. A failure goes to wsusSyncTaskFailedConsumer with
          // updateRpStatus true, so the plan moves to WSUS_SYNC_FAILED.
          wsusSyncActivity =
              this.taskHelper.runTaskActivityWithCallable(
                  wsusStatusSyncTask,
                  new TaskResultListener()
                      .setOnFileOutput(this::wsusSyncTaskResultConsumer)
                      .setOnFail(
                          (agentTaskItemId, content) ->
                              wsusSyncTaskFailedConsumer(agentTaskItemId, content, true)),
                  wsusServerIds);
          patchingLogger.info(
              "Sending WSUS sync task with data: {}", dataFile.getContent());

          // Links every agent task item of the sync activity to the plan as a SYSTEM task. Items
          // whose endpoint was deleted get no context.
          createRemediationPlanExecutionContext(
              wsusSyncActivity, PgTaskType.SYSTEM, plan, null, null);
        }
        // The activity is stored on the sync state so the result callbacks can find the state, and
        // through it the plan, by activity.
        if (wsusSyncActivity != null) {
          final WsusSyncState wsusSyncState = getWsusSyncStateForRp(plan);
          wsusSyncState.setActivity(wsusSyncActivity);
          wsusSyncStateRepository.save(wsusSyncState);
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC);
          RemediationPlanExecutionState rpState =
              stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
          rpState.setWsusSyncState(wsusSyncState);
        } else if (!syncDataExists) {
          final String msg =
              String.format(
                  "No need to create WSUS_SYNC activity for plan %s, no %s are needed, wsusServerIds: %s",
                  plan,
                  syncData.getGroups() == null ? "endpoints" : "patches",
                  wsusServerIds.stream().map(Objects::toString).collect(Collectors.joining(",")));
          patchingLogger.info(msg);
          final WsusSyncState wsusSyncState = getWsusSyncStateForRp(plan);
          wsusSyncState.setActivity(null);
          wsusSyncState.setResultStatus(ResultStatus.OK);
          wsusSyncStateRepository.save(wsusSyncState);
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_SKIPPED);
          remediationService.syncUpdateApprovalStatusCrossRemediationPlans(plan);
        } else {
          final String err;
          if (wsusServerIds.isEmpty()) {
            err =
                String.format(
                    "Cannot create WSUS_SYNC activity for plan %s, no endpoints", plan);
          } else {
            err =
                String.format(
                    "Cannot create WSUS_SYNC activity for plan %s, wsusServerIds: %s",
                    plan, wsusServerIds.stream().map(Objects::toString).collect(Collectors.joining(",")));
          }
          patchingLogger.error(err);

          automationTaskActivityService.createFailedActivity(wsusStatusSyncTask, null, 1L, err);
          final WsusSyncState wsusSyncState = getWsusSyncStateForRp(plan);
          wsusSyncState.setActivity(null);
          wsusSyncState.setResultStatus(ResultStatus.FAILED);
          wsusSyncStateRepository.save(wsusSyncState);
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
          RemediationPlanExecutionState rpState =
              stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
          rpState.setWsusSyncState(wsusSyncState);
        }
        return true;
      } else {
        // No WSUS-related updates: the plan skips the sync, but approval statuses are still
        // propagated across plans.
        remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_SKIPPED);
        remediationService.syncUpdateApprovalStatusCrossRemediationPlans(plan);
        return false;
      }
    }
  }

  /**
   * Sends the previous approval statuses back to WSUS for a plan being cancelled. It mirrors the
   * forward sync but uses a result consumer that never changes the plan status and a failure
   * consumer with updateRpStatus false. The revert activity is not stored on the WsusSyncState.
   * Callers in this class ignore the returned flag.
   */
  private boolean revertWsusToPreviousStates(final RemediationPlan plan) throws PermissionException {
    if (!remediationService.hasAnyRemediationPlanUpdatesForWsusComputers(plan.getId())) {
      return false;
    }
    final AutomationTask wsusStatusSyncTask = getOrCreateWsusStatusSyncTask();
    Activity wsusSyncActivity = null;

    final List<Long> wsusServerIds = getWsusServerIds();
    final PatchApprovalStatusesDto syncData = createWsusSyncData(plan, true);
    final boolean syncDataExists =
        syncData.getGroups() != null && syncData.getApprovalStatuses() != null;
    if (syncDataExists) {
      String content;
      try {
        content = new ObjectMapper().writeValueAsString(syncData);
      } catch (JsonProcessingException e) {
        // The method declares only PermissionException, so the JSON error is rethrown unchecked
        // and rolls back the surrounding transaction.
        throw new RuntimeException(e);
      }
      final DataFile dataFile =
          new DataFile().setName(WSUS_SYNC_DATA_FILE_NAME).setContent(content);
      wsusStatusSyncTask.setDataFile(dataFile);

      wsusSyncActivity =
          this.taskHelper.runTaskActivityWithCallable(
              wsusStatusSyncTask,
              new TaskResultListener()
                  .setOnFileOutput(this::wsusRevertStateSyncTaskResultConsumer)
                  .setOnFail(
                      (agentTaskItemId, fileContent) ->
                          wsusSyncTaskFailedConsumer(agentTaskItemId, fileContent, false)),
              wsusServerIds);
      patchingLogger.info(
          "Sending WSUS sync task with data: {}", dataFile.getContent());

      createRemediationPlanExecutionContext(
          wsusSyncActivity, PgTaskType.SYSTEM, plan, null, null);

      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true only when the first agent task of the stored sync activity has FAILED; other
   * tasks of that activity are not examined. A FAILED_PARTIALLY result is kept rather than being
   * overwritten with FAILED. A missing state, a missing activity or an empty task list logs an
   * error and returns false.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean checkForFailedWsusSyncTasksForSynced(
      final RemediationPlan plan) throws PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());

      final WsusSyncState syncState = wsusSyncStateRepository.findByRemediationPlan(plan);
      if (syncState == null) {
        patchingLogger.error("WSUS sync state not found for a RP: " + plan);
        return false;
      }
      final Activity activity = syncState.getActivity();
      if (activity == null) {
        patchingLogger.error("Activity was deleted for WSUS sync state: " + syncState);
        return false;
      }
      if (activity.getTasks().isEmpty()) {
        patchingLogger.error("Activity has empty task list for WSUS sync state: " + syncState);
        return false;
      }
      if (AgentTaskStatus.FAILED.equals(activity.getTasks().get(0).getStatus())) {
        final ResultStatus resultStatus = syncState.getResultStatus();
        if (resultStatus != ResultStatus.FAILED && resultStatus != ResultStatus.FAILED_PARTIALLY) {
          syncState.setResultStatus(ResultStatus.FAILED);
        }
        remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
        return true;
      }
      return false;
    }
  }

  /**
   * For a completed plan whose last sync failed or partly failed: if the plan still has WSUS
   * updates, its status is set to WSUS_SYNC_FAILED on the entity only, not through
   * remediationService. Otherwise the sync state becomes CANCELLED so it is not reported again.
   * Returns true in both cases.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean checkForFailedWsusSyncTasksForCompleted(final RemediationPlan plan) {

    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());

      final WsusSyncState syncState = wsusSyncStateRepository.findByRemediationPlan(plan);
      if (syncState == null) {
        return false;
      }
      final ResultStatus resultStatus = syncState.getResultStatus();
      if (resultStatus == ResultStatus.FAILED || resultStatus == ResultStatus.FAILED_PARTIALLY) {

        if (remediationService.hasAnyRemediationPlanUpdatesForWsusComputers(plan.getId())) {
          patchingLogger.info("Sync with WSUS has failed for completed plan {}. Need to retry", plan);
          plan.setStatus(RemediationPlanStatus.WSUS_SYNC_FAILED);
        } else {
          patchingLogger.info("Plan {} has no endpoints managed by WSUS anymore", plan.getId());
          syncState.setResultStatus(ResultStatus.CANCELLED);
        }
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * PageRequest pages are zero-based, so page 1 skips the newest upperLimit rows by start time and
   * selects the next upperLimit. For example, with 500 the 501st to 1000th newest inactive
   * workflow states are deleted. Execution states without workflow states are pruned the same way
   * with the second limit.
   */
  @Transactional
  @PermitAll
  public void deleteWorkflowExecutionStatesByLimit(
      final int upperLimitWorkFlow, final int upperLimitRp) {
    if (logger.isDebugEnabled()) {
      logger.debug("delete workflow execution states by limit " + upperLimitWorkFlow);
    }
    final List<Long> wfStates =
        workFlowExecutionStateRepository.findAllNotActivePageable(
            PageRequest.of(1, upperLimitWorkFlow, Sort.by(Sort.Direction.DESC, "startTime")));
    if (!wfStates.isEmpty()) {
      // The id list goes through maxDbQueryHandler, which hands the delete lambda lists of ids to
      // run the query with.
      maxDbQueryHandler.doWork(wfStates, list -> workFlowExecutionStateRepository.deleteByIds(list));

      if (logger.isDebugEnabled()) {
        logger.debug("{} workflow execution states were deleted", wfStates.size());
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("No workflow execution states found to be deleted");
    }

    final List<Long> rpIds =
        remediationPlanExecutionStateRepository.findAllWithoutWorkFlowExStatePageable(
            PageRequest.of(1, upperLimitRp, Sort.by(Sort.Direction.DESC, "startTime")));
    if (!rpIds.isEmpty()) {
      maxDbQueryHandler.doWork(rpIds, list -> remediationPlanExecutionStateRepository.deleteByIds(list));

      if (logger.isDebugEnabled()) {
        logger.debug("{} remediation plan execution states were deleted", rpIds.size());
      }
    }
  }

  /**
   * Returns the plan's existing sync state, or a new unsaved one bound to the plan. Every caller
   * saves the result after setting the activity and result status.
   */
  private WsusSyncState getWsusSyncStateForRp(final RemediationPlan plan) {
    WsusSyncState wsusSyncState = this.wsusSyncStateRepository.findByRemediationPlan(plan);
    if (wsusSyncState == null) {
      wsusSyncState = new WsusSyncState();
      wsusSyncState.setRemediationPlan(plan);
    }
    return wsusSyncState;
  }

  /**
   * Applies the plan's update approvals, filtered by OS name, to all of the plan's computer
   * groups. Checked exceptions from the worker pool are rethrown unchecked.
   */
  @Override
  @PermitAll
  @Transactional
  public void setUpdatesStatusForGroups(
      RemediationPlan plan, Collection<OsName> osNamesFilter) throws PermissionException {
    List<RemediationPlanUpdateComplianceDataDto> dtos =
        remediationService.getRemediationPlanUpdatesFilterByOSName(plan.getId(), osNamesFilter);
    try {
      setUpdatesStatusForGroups(dtos, remediationService.getRemediationPlanComputerGroups(plan));
    } catch (ExecutionException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Not transactional as a whole. The plan is re-read, an execution state is opened or reused,
   * candidates are collected read-only, and each candidate's state is written separately. Returns
   * true if at least one computer got a pre-patching state. Otherwise it may audit that the plan
   * is blocked by other plans.
   */
  @Override
  @PermitAll
  public boolean createPrePatchingWorkflowExecutionActivities(RemediationPlan rp)
      throws PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(rp.getId());

      // A fresh copy is read for the status checks. The passed plan is still used for ids, the
      // emergency flag and the state writer.
      RemediationPlan persistedPlan = remediationService.read(rp.getId());

      // Null means the plan's status allows no execution, or a completed or freshly synced plan
      // has nothing left to apply.
      RemediationPlanExecutionState rpState = createExecutionStateIfNeeded(persistedPlan);
      if (rpState == null) {
        return false;
      }
      // Only the first state of each computer's list is examined downstream as its latest, so the
      // order stateCache returns matters here.
      final Map<PgComputer, List<WorkFlowExecutionState>> computerToStatesMap =
          stateCache.getWorkflowExecutionStates(rpState).stream()
              .collect(Collectors.groupingBy(WorkFlowExecutionState::getComputer));

      // Collect candidate pre-patching pairs in a read-only transaction
      PrePatchingReadResult readResult =
          collectPrePatchingCandidates(rp, persistedPlan, computerToStatesMap, mdc);

      // Create WF states per computer; a failure on one computer doesn't stop the rest
      int created = 0;
      // A RuntimeException for one computer is logged and the loop goes on; only successful writes
      // are counted.
      for (PrePatchingCandidate candidate : readResult.getCandidates()) {
        mdc.resetServerId(computerHelper.getCoreServerId(candidate.getComputer()));
        try {
          prePatchingWfStateWriter.createForComputer(
              rpState, candidate.getWorkFlow(), rp, candidate.getComputer());
          created++;
        } catch (RuntimeException e) {
          patchingLogger.warn(
              "Failed to create pre-patching WF state for {}", candidate.getComputer(), e);
        }
      }

      if (created > 0) {
        return true;
      }

      // Audits only when every counted computer is busy on another plan and this plan was not
      // audited before. Example: 3 counted computers all busy on plan 42 gives one audit naming
      // "42". If 2 of 3 are busy and the third was skipped as not ready, 3 differs from 2 and
      // nothing is audited.
      if (readResult.getOverallCompCnt() == readResult.getBlockedCompCnt()
          && !readResult.getBlockingRPs().isEmpty()
          && pausedRPs.add(persistedPlan.getId())) {
        logService.logBySystemUser(
            LogLevel.AUDIT,
            Messages.message(
                "rp.blocked.err", new String[] {Long.toString(persistedPlan.getId())}),
            Messages.message(
                "rp.blocked.details",
                new String[] {String.join(", ", readResult.getBlockingRPs())}));
      }
      patchingLogger.info("WFStates is empty");
      return false;
    }
  }

  /**
   * Inside one read-only transaction, walks the cycle's (group, workflow) steps, picks the
   * computers that need a new pre-patching flow, and then removes those busy on another plan with
   * a single batch query. The pre-patching task logs are written after the transaction, from
   * workflows collected inside it.
   */
  private PrePatchingReadResult collectPrePatchingCandidates(
      RemediationPlan rp,
      RemediationPlan persistedPlan,
      Map<PgComputer, List<WorkFlowExecutionState>> computerToStatesMap,
      MgmtMdcHelper mdc) {

    PrePatchingReadResult result =
        txExecutor.invokeReadOnly(
            () -> {
              RemediationCycle remediationCycle = persistedPlan.getRemediationCycle();
              // Each row is an array of a ComputerGroup at index 0 and its WorkFlow at index 1. A
              // plan without a remediation cycle yields no steps and therefore no candidates.
              List<Object[]> stepData =
                  remediationCycle == null
                      ? Collections.emptyList()
                      : remediationService.getCycleStepGroupAndWorkflow(remediationCycle.getId());
              boolean isEmergencyRp = rp.isEmergencyPlan();

              List<Long> remediationPlanComputerIds = remediationService.getRemediationPlanComputerIds(rp);
              // getSec of the returned pair is the set of computer ids that still have required
              // actions for this plan.
              Set<Long> affectedComputers =
                  complianceReportService
                      .getCountRequiredActionsAndAffectedComputers(
                          rp.getId(), remediationPlanComputerIds, isEmergencyRp)
                      .getSec();
              Set<Long> processedComputers = new HashSet<>();
              Set<Long> queriedGroupIds = new HashSet<>();
              Map<Long, List<PgComputer>> computersByGroupId = new HashMap<>();

              List<PrePatchingCandidate> preBusyCandidates = new ArrayList<>();
              List<WorkFlow> processedWorkFlows = new ArrayList<>();
              int overallCompCnt = 0;

              for (Object[] groupAndWorkflow : stepData) {
                ComputerGroup group = (ComputerGroup) groupAndWorkflow[0];
                // Groups whose saved filter is not flagged for patching are skipped; a null flag
                // counts as not flagged.
                if (!Boolean.TRUE.equals(group.getSavedFilter().getForPatching())) {
                  continue;
                }
                WorkFlow workFlow = (WorkFlow) groupAndWorkflow[1];
                workFlow.getPrePatchingTasks().size(); // force init to avoid lazy exceptions later
                List<PgComputer> computers;
                // Computers are loaded once per group id and reused when the same group appears in
                // several steps.
                if (queriedGroupIds.add(group.getId())) {
                  computers = this.computerService.getComputersByGroup(group);
                  computersByGroupId.put(group.getId(), computers);
                } else {
                  computers = computersByGroupId.get(group.getId());
                }
                for (PgComputer computer : computers) {
                  mdc.resetServerId(computerHelper.getCoreServerId(computer));

                  // The OS match is checked before the computer is marked processed. A computer
                  // that does not match this step's workflow can still be claimed by a later step.
                  // Once claimed, later steps skip it.
                  if (!computerMatchesWorkflow(computer, workFlow)) {
                    continue;
                  }
                  if (!processedComputers.add(computer.getId())) {
                    continue;
                  }
                  if (excludedBecauseOfSpecialGroup(computer.getGroups(), group)) {
                    continue;
                  }
                  // The count includes computers skipped further down (not ready, no required
                  // actions, unsuitable, flow already open). The blocked audit therefore fires
                  // only when no computer was dropped for any of those reasons.
                  overallCompCnt++;

                  if (computer.getComputerToGroupStatus(group) != GroupStatus.READY) {
                    patchingLogger.warn(
                        "Computer {} is not ready in the group: {}", computer, group);
                    continue;
                  }
                  if (!affectedComputers.contains(computer.getId())) {
                    patchingLogger.warn("Computer {} has no required actions", computer);
                    continue;
                  }
                  final String reasonUnsuitable =
                      requireAttentionHelper.isComputerSuitableForRP(computer, persistedPlan);
                  if (reasonUnsuitable != null) {
                    patchingLogger.warn(
                        "Computer {} is not suitable for pre-patching: {}",
                        computer,
                        reasonUnsuitable);
                    continue;
                  }

                  // A computer with no states yet gets null from the map, which counts as needing
                  // a new flow.
                  if (!checkIfNewPrePatchingFlowIsNeeded(computerToStatesMap.get(computer))) {
                    patchingLogger.info("Pre-patching Wf is already opened for {}", computer);
                    continue;
                  }

                  preBusyCandidates.add(new PrePatchingCandidate(computer, workFlow));
                }
                // Every step's workflow is recorded, even one that produced no candidate. A
                // workflow used by several steps is recorded, and later logged, once per step.
                processedWorkFlows.add(workFlow);
              }

              // Check occupancy in the same read-only transaction
              List<Long> candidateIds =
                  preBusyCandidates.stream()
                      .map(candidate -> candidate.getComputer().getId())
                      .collect(Collectors.toList());
              // One query covers all candidates. The map holds the blocking plan id for each busy
              // computer; idle computers are absent.
              Map<Long, Long> busyMap =
                  candidateIds.isEmpty()
                      ? Collections.emptyMap()
                      : getRpIdsForOpenWfExecutionsByComputerIds(candidateIds);

              List<PrePatchingCandidate> candidates = new ArrayList<>(preBusyCandidates.size());
              int blockedCompCnt = 0;
              Set<String> blockingRPs = new HashSet<>();
              for (PrePatchingCandidate c : preBusyCandidates) {
                Long blockerRp = busyMap.get(c.getComputer().getId());
                if (blockerRp != null) {
                  patchingLogger.warn("Computer {} is busy on RP {}", c.getComputer(), blockerRp);
                  blockedCompCnt++;
                  blockingRPs.add(Long.toString(blockerRp));
                  continue;
                }
                candidates.add(c);
              }

              return new PrePatchingReadResult(
                  candidates, overallCompCnt, blockedCompCnt, blockingRPs, processedWorkFlows);
            });

    // Log writes happen after the read-only transaction has returned, using workflows whose
    // pre-patching tasks were initialised inside it.
    for (WorkFlow wf : result.getProcessedWorkFlows()) {
      prePatchingLogs(wf, rp.getId());
    }

    return result;
  }

  /**
   * Builds one block per task as its name, a newline and its description, with blank lines between
   * blocks. With no tasks the details are null, but the header entry is still logged.
   */
  private void prePatchingLogs(WorkFlow wf, Long planId) {
    String taskLog =
        wf.getPrePatchingTasks().stream()
            .map(t -> t.getName() + '\n' + t.getDescription())
            .collect(Collectors.joining("\n\n"));
    String details =
        StringUtils.isEmpty(taskLog)
            ? null
            : Messages.message("wf.pre-patching.details", new String[] {planId.toString()})
                + taskLog;
    logService.logBySystemUser(
        LogLevel.INFO,
        Messages.message("wf.pre-patching", new String[] {wf.getName()}),
        details);
  }

  /**
   * When the step's own group is a special WSUS group, nothing is excluded. Otherwise, a computer
   * that also belongs to any special WSUS group is left out of this step.
   */
  private boolean excludedBecauseOfSpecialGroup(
      Set<ComputerGroup> groups, ComputerGroup patchingGroup) {
    final String patchingGroupName = patchingGroup.getName();
    if (ComputerGroup.isSpecialWsusGroup(patchingGroupName)) {
      return false;
    }
    return groups.stream().map(ComputerGroup::getName).anyMatch(ComputerGroup::isSpecialWsusGroup);
  }

  /**
   * Matches on the OS hierarchy, so a computer whose OS falls under the workflow's OS type
   * qualifies.
   */
  private boolean computerMatchesWorkflow(PgComputer computer, WorkFlow wf) {
    return computer.getOsName().isOfOsType(wf.getOsName());
  }

  /**
   * For each computer with workflow states, a patching activity is opened when its latest state
   * ended either as a successful PRE_PATCHING or as an APPLY_UPDATES_PART batch. An empty patch
   * list still gets an activity, created as failed with NO_NEW_PATCHING, so
   * closeFinishedActivities can settle it.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean createPatchingWorkflowExecutionActivities(RemediationPlan plan)
      throws PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      final RemediationPlanExecutionState rpState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      Map<PgComputer, List<WorkFlowExecutionState>> computerToStatesMap =
          stateCache.getWorkflowExecutionStates(rpState).stream()
              .collect(Collectors.groupingBy(WorkFlowExecutionState::getComputer));
      boolean res = false;
      for (Map.Entry<PgComputer, List<WorkFlowExecutionState>> wfStatesByComputer :
          computerToStatesMap.entrySet()) {
        final PgComputer computer = wfStatesByComputer.getKey();
        mdc.resetServerId(computerHelper.getCoreServerId(computer));
        final String reasonUnsuitable =
            requireAttentionHelper.isComputerSuitableForRP(computer, plan);
        if (reasonUnsuitable != null) {
          patchingLogger.warn(
              "Computer {} is not suitable for patching: {}", computer, reasonUnsuitable);
          continue;
        }
        // Index 0 is treated as the computer's latest state, the same convention used by the
        // pre-patching check.
        WorkFlowExecutionState latestState = wfStatesByComputer.getValue().get(0);
        final String reasonNoNewPatchingActivity =
            checkIfNewPatchingActivityIsNeeded(latestState);
        if (reasonNoNewPatchingActivity != null) {
          patchingLogger.warn(
              "Computer {} won't open new patching activity: {}",
              computer,
              reasonNoNewPatchingActivity);
          continue;
        }
        WorkFlow workFlow = latestState.getWorkFlow();
        if (workFlow != null) {
          // The latest state's id is stamped as execution id on the statuses being sent, which
          // ties later results to this run.
          final DataFile patches = createDataFileOfPatches(plan, computer, latestState.getId());
          patchingLogger.info(
              "Sending patches for installation: plan: {}, computer: {}, data: {}",
              plan.getId(),
              computer.getId(),
              patches == null ? null : patches.getContent());
          final Activity patchingActivity;
          WorkFlowPgComputerState pgComputerState = WorkFlowPgComputerState.builder()
                  .endpointServer(computer.getEndpointServer())
                  .osName(computer.getOsName())
                  .discoverySource(computer.getDiscoverySource())
                  .build();

          if (patches == null) {
            patchingActivity =
                workFlowActivityService.createFailedPatchingActivity(workFlow, pgComputerState,
                    BranoviaExitCode.NO_NEW_PATCHING.getValue(), NO_PATCHES_MSG);
            patchingLogger.warn(NO_PATCHES_MSG);
          } else {
            patchingActivity =
                workFlowActivityService.createPatchingWorkFlowExecutionOnEndpointActivity(
                    workFlow,
                    pgComputerState,
                    requireAttentionHelper.getMaintenanceWindowsCheckResponse(computer, plan),
                    patches);
          }

          createRemediationPlanExecutionContext(
              patchingActivity, PgTaskType.PATCH, plan, computer.getGroups(), null);

          // A trimmed patch list makes the state APPLY_UPDATES_PART.
          // checkIfNewPatchingActivityIsNeeded accepts that type once ended, so the next call
          // sends the next batch.
          final WorkFlowExecutionType executionType =
              (patches != null && patches.isLimited())
                  ? WorkFlowExecutionType.APPLY_UPDATES_PART
                  : WorkFlowExecutionType.APPLY_UPDATES;
          WorkFlowExecutionState wfPatchingState =
              wfStateFactory.createWorkFlowState(
                  patchingActivity, rpState, computer, executionType, workFlow);
          // saveWfState also clears the cached states for this execution, so the next read sees
          // the new state.
          saveWfState(wfPatchingState);
          res = true;
        } else {
          patchingLogger.error(WORKFLOW_NULL_ERR_MSG, plan);
        }
      }
      return res;
    }
  }

  /**
   * For each suitable computer whose latest state allows it, a post-patching state is created. The
   * state is empty, with no endpoint activity, when the workflow has no post-patching tasks, or
   * when the skip-on-failure property is set and no apply-updates state of the current cycle did
   * real installs or removals.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean createPostPatchingWorkflowExecutionActivities(RemediationPlan plan) {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      final RemediationPlanExecutionState rpState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      List<WorkFlowExecutionState> states = stateCache.getWorkflowExecutionStates(rpState);
      Map<PgComputer, List<WorkFlowExecutionState>> computerToStatesMap =
          states.stream().collect(Collectors.groupingBy(WorkFlowExecutionState::getComputer));
      boolean res = false;
      for (Map.Entry<PgComputer, List<WorkFlowExecutionState>> wfStatesByComputer :
          computerToStatesMap.entrySet()) {
        final PgComputer computer = wfStatesByComputer.getKey();
        mdc.resetServerId(computerHelper.getCoreServerId(computer));
        final String reasonUnsuitable =
            requireAttentionHelper.isComputerSuitableForRP(computer, plan, true);
        if (reasonUnsuitable != null) {
          patchingLogger.warn(
              "Computer {} is not suitable for post-patching: {}", computer, reasonUnsuitable);
          continue;
        }
        WorkFlowExecutionState latestState = wfStatesByComputer.getValue().get(0);
        final String reasonNoNewPostPatchingActivity =
            checkIfNewPostPatchingActivityIsNeeded(plan, computer, latestState);
        if (reasonNoNewPostPatchingActivity != null) {
          patchingLogger.warn(
              "Computer {} won't open new post-patching activity: {}",
              computer,
              reasonNoNewPostPatchingActivity);
          continue;
        }
        WorkFlow wf = latestState.getWorkFlow();
        if (wf != null) {
          boolean createEmptyWF = false;
          if (wf.getPostPatchingTasks().isEmpty()) {
            createEmptyWF = true;
          } else if (branoviaProperties.getSkipWorkflowPostPatchingTasksOnPreviousFails()) {
            // noneMatch is true for an empty list as well. For example, a single state with exit
            // code NO_NEW_PATCHING fails the predicate, so createEmptyWF becomes true and the
            // post-patching tasks are skipped.
            createEmptyWF =
                getApplyUpdatesStates(wfStatesByComputer.getValue()).stream()
                    .noneMatch(
                        state -> {
                          final Activity activity = state.getActivity();

                          // Only the first item of the first agent task is checked, since a
                          // patching activity targets one endpoint.
                          final AgentTaskItem taskItem = activity.getTasks().get(0).getItems().get(0);

                          final AutomationTaskActivity automationTaskActivity =
                              automationTaskActivityService.getActivityByAgentTaskItem(taskItem.getId());
                          final Long exitCode = automationTaskActivity.getExitCode();
                          return ((exitCode == null || BranoviaExitCode.NO_NEW_PATCHING.getValue() != exitCode)
                                  && hasSuccessfulPatchingActions(
                                      rpState, computer, activity, automationTaskActivity));
                        });
          }
          WorkFlowExecutionState wfPostPatchingState;
          if (createEmptyWF) {
            wfPostPatchingState =
                wfStateFactory.createEmptyWorkFlowState(
                    rpState, computer, WorkFlowExecutionType.POST_PATCHING, wf);
          } else {
            final Activity postPatchingActivity =
                workFlowActivityService.createPostPatchingWorkFlowExecutionOnEndpointActivity(
                    plan.getId(), wf, computer.getEndpointServer().getId());
            createRemediationPlanExecutionContext(
                postPatchingActivity, PgTaskType.POST_PATCH, plan, computer.getGroups(), null);
            wfPostPatchingState =
                wfStateFactory.createWorkFlowState(
                    postPatchingActivity,
                    rpState,
                    computer,
                    WorkFlowExecutionType.POST_PATCHING,
                    wf);
          }
          saveWfState(wfPostPatchingState);
          res = true;
          // Logged for both empty and real post-patching states.
          postPatchingLogs(wf, plan.getId());
        } else {
          patchingLogger.error(WORKFLOW_NULL_ERR_MSG, plan);
        }
      }
      return res;
    }
  }

  private void postPatchingLogs(WorkFlow wf, Long planId) {
    String taskLog =
        wf.getPostPatchingTasks().stream()
            .map(t -> t.getName() + '\n' + t.getDescription())
            .collect(Collectors.joining("\n\n"));
    String details =
        StringUtils.isEmpty(taskLog)
            ? null
            : Messages.message("wf.post-patching.details", new String[] {planId.toString()})
                + taskLog;
    logService.logBySystemUser(
        LogLevel.INFO,
        Messages.message("wf.post-patching", new String[] {wf.getName()}),
        details);
  }

  /**
   * Every workflow-state save here goes through this helper, so stateCache never serves a list
   * that misses the saved state.
   */
  private void saveWfState(final WorkFlowExecutionState wfState) {
    workFlowExecutionStateRepository.save(wfState);
    stateCache.clearWfStatesCache(wfState.getRemediationPlanExecutionState().getId());
  }

  /**
   * Clears the cache once per distinct execution state, even when several saved states share it.
   */
  private void saveWfStates(final List<WorkFlowExecutionState> wfStates) {
    workFlowExecutionStateRepository.saveAll(wfStates);
    wfStates.stream()
        .map(wfs -> wfs.getRemediationPlanExecutionState().getId())
        .distinct()
        .forEach(stateCache::clearWfStatesCache);
  }

  /**
   * Walks from index 0 and stops at the first PRE_PATCHING state, so with newest-first order only
   * the current cycle is returned. APPLY_UPDATES states count only once they have a result;
   * APPLY_UPDATES_PART states always count. Example: [PART, PART, PRE_PATCHING, APPLY_UPDATES]
   * returns the two PART states.
   */
  private List<WorkFlowExecutionState> getApplyUpdatesStates(List<WorkFlowExecutionState> states) {
    List<WorkFlowExecutionState> applyUpdateStates = new LinkedList<>();
    for (WorkFlowExecutionState state : states) {
      final WorkFlowExecutionType executionType = state.getExecutionType();
      if (executionType == WorkFlowExecutionType.PRE_PATCHING) {
        break;
      }
      if ((state.getResultStatus() != null && executionType == WorkFlowExecutionType.APPLY_UPDATES)
          || executionType == WorkFlowExecutionType.APPLY_UPDATES_PART) {
        applyUpdateStates.add(state);
      }
    }
    return applyUpdateStates;
  }

  /**
   * Records on the computer whether its PowerShell version works, based on a finished activity.
   * Success sets true. Failure sets false only for exit code WRONG_POWERSHELL_VERSION; other
   * failures set true. Only PS1 scripts are considered. Returns the computer, or null when the
   * activity or a task's endpoint is missing.
   */
  private PgComputer updatePowerShellVersionSupport(
      final Activity activity,
      final Map<Long, AutomationTaskActivity> automationTaskActivities,
      final boolean isFailed) {
    if (activity == null) {
      return null;
    }
    PgComputer computer = null;
    for (final AgentTask task : activity.getTasks()) {
      final AgentTaskItem taskItem = task.getItems().get(0);
      final EndpointServer endpointServer = taskItem.getEndpointServer();
      if (endpointServer == null) {
        return null;
      }
      final AutomationTaskActivity automationTaskActivity =
          automationTaskActivities.get(taskItem.getId());
      if (computer == null) {
        // The first computer read for the endpoint is used, and only the first task sets it.
        computer = computerService.readByEndpointServer(endpointServer).get(0);
      }
      // On success, a computer already marked supported is returned at once with no further
      // checks.
      if (!isFailed && Boolean.TRUE.equals(computer.getPowerShellVersionSupported())) {
        return computer;
      }
      final AutomationTask automationTask = automationTaskActivity.getTask();
      if (automationTask != null) {
        final AutomationScript script = automationTask.getScript();
        if (script != null && AutomationScriptType.PS1.equals(script.getType())) {
          // Example: a failed run with the wrong-PowerShell exit code gives false; a failed run
          // with any other or a null exit code gives true.
          boolean isRightPS =
              !isFailed
                  || automationTaskActivity.getExitCode() == null
                  || (BranoviaExitCode.WRONG_POWERSHELL_VERSION.getValue()
                      != automationTaskActivity.getExitCode());
          // The setter runs only on a real change, so an unchanged flag causes no write.
          if (!Objects.equals(computer.getPowerShellVersionSupported(), isRightPS)) {
            computer.setPowerShellVersionSupported(isRightPS);
          }
        }
      }
    }
    return computer;
  }

  /**
   * Collects the patches approved for install into a set, so duplicates from several statuses
   * collapse. Returns an empty list when there is no APPROVED_INSTALL group.
   */
  private Collection<UpdatePatch> getPatchesApprovedToInstall(
      Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply) {
    final List<ApprovalStatusWithTransaction> approvalStatusWithTransactions =
        updatesToApply.get(ApprovalStatus.APPROVED_INSTALL);
    return approvalStatusWithTransactions == null || approvalStatusWithTransactions.isEmpty()
        ? Collections.emptyList()
        : approvalStatusWithTransactions.stream()
            .map(ApprovalStatusWithTransaction::getPatch)
            .collect(Collectors.toSet());
  }

  /**
   * Starts from the approved-to-install set and removes every patch that
   * resolvePatchesWithInstalledSupersedes returns for this computer. Example: approved {A, B} with
   * B returned gives {A}.
   */
  private Collection<UpdatePatch> getNotInstalledPatches(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply,
      final PgComputer computer) {
    final Collection<UpdatePatch> patchesApprovedToInstall = getPatchesApprovedToInstall(updatesToApply);
    final Collection<UpdatePatch> resolved =
        updatesService.resolvePatchesWithInstalledSupersedes(
            patchesApprovedToInstall, computer, new HashMap<>());
    patchesApprovedToInstall.removeAll(resolved);

    return patchesApprovedToInstall;
  }

  /**
   * Closes each open workflow state whose activity is no longer running, and returns true if any
   * was closed. A failed patching run may be turned into success when nothing is left to do. A
   * successful patching run is checked against its parsed output. Pre- and post-patching output
   * mentioning "exception" is failed. Each closed state gets an end time and is saved.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean closeFinishedActivities(RemediationPlan plan) throws PermissionException {

    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      final RemediationPlanExecutionState rpState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      if (rpState == null) {
        return false;
      }

      final Date now = timeService.readCurrentDate();
      final List<WorkFlowExecutionState> rpWorkFlowStates =
          workFlowExecutionStateRepository.getAllByRemediationPlanExecutionStateAndEndTimeIsNull(rpState);
      if (rpWorkFlowStates.isEmpty()) {
        return false;
      }

      boolean res = false;
      // Shared across all computers in this call, so superseded-patch lookups done for one
      // computer are reused for the next.
      Map<UpdatePatch, Set<UpdatePatch>> supersededCache = new HashMap<>();
      for (WorkFlowExecutionState state : rpWorkFlowStates) {
        mdc.resetServerId(computerHelper.getCoreServerId(state.getComputer()));
        final Activity activity = state.getActivity();
        // A state with no activity is not in progress, so it is closed in this pass.
        if (activityIsInProgress(activity)) {
          continue;
        }
        final Map<Long, AutomationTaskActivity> automationTaskActivities =
            getAutomationTaskActivities(activity);
        final WorkFlowExecutionType executionType = state.getExecutionType();

        // Failed means any agent task FAILED or any automation run exited with FAILURE.
        if (activityOrTasksFailed(activity, automationTaskActivities.values())) {
          if (executionType == WorkFlowExecutionType.APPLY_UPDATES
              || executionType == WorkFlowExecutionType.APPLY_UPDATES_PART) {
            boolean statusChanged = false;
            final PgComputer computer = state.getComputer();
            if (computer != null && activity != null) {
              Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> approvalStatuses =
                  getApprovalStatuses(plan, computer);
              Collection<UpdatePatch> notInstalledPatches =
                  getNotInstalledPatches(approvalStatuses, computer);
              List<ApprovalStatusWithTransaction> approvedToRemove =
                  approvalStatuses.get(ApprovalStatus.APPROVED_REMOVE);
              // A failed run with nothing left to install or remove is checked. If it was the
              // empty-list failure (NO_NEW_PATCHING), it is rewritten as OK. Example: the patching
              // step found no patches, and superseding patches were installed meanwhile, so the
              // computer is done.
              if ((CollectionUtils.isEmpty(approvedToRemove))
                  && CollectionUtils.isEmpty(notInstalledPatches)) {
                final AutomationTaskActivity automationTaskActivity =
                    automationTaskActivities.values().iterator().next();
                automationTaskActivity.setOutputProcessed(true);
                final Long exitCode = automationTaskActivity.getExitCode();
                if (exitCode != null
                    && exitCode.longValue() == (BranoviaExitCode.NO_NEW_PATCHING.getValue())) {
                  patchingLogger.info(
                      "All the patches have installed superseding ones for plan {} on {} (originally - empty updates)",
                      plan.getId(),
                      computer);
                  automationTaskActivity
                      .setExitCode(BranoviaExitCode.OK.getValue())
                      .setExitStatus(AutomationActivityExitStatus.SUCCESS);
                  state.setResultStatus(ResultStatus.OK);
                  statusChanged = true;
                }
              }
            }
            if (!statusChanged) {
              // Any other failure marks the state FAILED and sets EXECUTION_FAILED on every
              // required update status of the computer.
              setStateFailed(state, plan);
              markPatchStatusesAsFailed(plan, computer);
            }

            eventPublisher.publishEvent(
                new PatchingFinishedEvent()
                    .setRemediationPlan(plan)
                    .setTaskActivity(
                        automationTaskActivities.isEmpty()
                            ? null
                            : automationTaskActivities.values().iterator().next())
                    .setComputer(computer));
            // For Windows computers discovered through WSUS, the failed output is checked for a
            // WSUS timeout and that is logged.
            if (doesPgComputerBelongToWsusDiscoverySource(computer)) {
              final AutomationTaskActivity automationTaskActivity =
                  automationTaskActivities.values().iterator().next();
              final String output =
                  automationTaskActivityService.getOutputForActivity(automationTaskActivity.getId());
              wsusTimeoutHandler.checkAndLogWSUSTimeout(
                  output, "execute patch installation for single computer");
            }
          } else {
            setStateFailed(state, plan);
          }

          updatePowerShellVersionSupport(activity, automationTaskActivities, true);
        } else {
          // Result is null when the activity or its endpoint is missing; it is used only in log
          // messages below.
          PgComputer computer =
              updatePowerShellVersionSupport(activity, automationTaskActivities, false);

          state.setResultStatus(ResultStatus.OK);
          if (executionType == WorkFlowExecutionType.APPLY_UPDATES
              || executionType == WorkFlowExecutionType.APPLY_UPDATES_PART) {
            PatchingFinishedEvent patchingFinishedEvent =
                new PatchingFinishedEvent()
                    .setRemediationPlan(plan)
                    .setComputer(state.getComputer());
            if (activity != null) {
              final AutomationTaskActivity automationTaskActivity =
                  automationTaskActivities.values().iterator().next();
              patchingFinishedEvent.setTaskActivity(automationTaskActivity);
              String output = null;
              try {
                output =
                    automationTaskActivityService.getOutputForActivity(
                        automationTaskActivity.getId());
                PatchExecutionResultDto result =
                    patchExecutionResultParser.parse(output, state.getComputer());
                final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> approvalStatuses =
                    getApprovalStatuses(plan, state.getComputer());
                // An output with no installation entries is a failure (NO_NEW_PATCHING) if
                // removals or not-yet-covered installs remain, and only logged as done otherwise.
                if (result.getInstallationDtos().isEmpty()) {
                  final Collection<UpdatePatch> notInstalledPatches = getNotInstalledPatches(approvalStatuses, state.getComputer());
                  final List<ApprovalStatusWithTransaction> approvedToRemove =
                      approvalStatuses.get(ApprovalStatus.APPROVED_REMOVE);
                  if ((approvedToRemove != null && !approvedToRemove.isEmpty())
                      || (!notInstalledPatches.isEmpty())) {
                    automationTaskActivity
                        .setExitCode(BranoviaExitCode.NO_NEW_PATCHING.getValue())
                        .setExitStatus(AutomationActivityExitStatus.FAILURE);
                    patchingLogger.info(
                        "No installations were done on {} for plan ID={}",
                        computer == null ? "unknown" : computer,
                        plan.getId());
                    setStateFailed(state, plan, EndpointUpdateFailureReason.NO_NEW_PATCHING);
                  } else {
                    patchingLogger.info(
                        "All the patches were installed (by collect or by superseding ones) for plan {} on {}",
                        plan.getId(),
                        computer == null ? "unknown" : computer);
                  }
                } else {
                  final Collection<UpdatePatch> patchesApprovedToInstall = getPatchesApprovedToInstall(approvalStatuses);
                  // A false from the compliance update marks the run failed with NO_NEW_PATCHING.
                  if (!computerComplianceService.updateComputerCompliance(
                      result, state.getComputer(), patchesApprovedToInstall, supersededCache)) {
                    automationTaskActivity
                        .setExitStatus(AutomationActivityExitStatus.FAILURE)
                        .setExitCode(BranoviaExitCode.NO_NEW_PATCHING.getValue());
                    setStateFailed(state, plan, EndpointUpdateFailureReason.NO_NEW_PATCHING);
                  }
                }
              } catch (Exception e) {
                automationTaskActivity
                    .setExitCode(BranoviaExitCode.SCRIPT_FAILURE.getValue())
                    .setExitStatus(AutomationActivityExitStatus.FAILURE);
                patchingLogger.error(
                    "Failed updating execution result on "
                        + (computer == null ? "unknown" : computer)
                        + "  for plan ID="
                        + plan.getId(),
                    e);
                setStateFailed(state, plan);
                if (doesPgComputerBelongToWsusDiscoverySource(state.getComputer())) {
                  wsusTimeoutHandler.checkAndLogWSUSTimeout(
                      output, "execute patch installation for single computer");
                }
              } finally {
                // Output is marked processed whether or not parsing worked.
                automationTaskActivity.setOutputProcessed(true);
              }
            } else {
              // ничего не приезжало, считаем, что обновление упало
              patchingLogger.error("Activity was removed unprocessed");
              // A patching state whose activity is gone is failed, since there is no output to
              // judge.
              setStateFailed(state, plan);
            }
            eventPublisher.publishEvent(patchingFinishedEvent);
          } else if (WorkFlowExecutionType.PRE_PATCHING.equals(executionType)
              || WorkFlowExecutionType.POST_PATCHING.equals(executionType)) {
            for (final AutomationTaskActivity automationTaskActivity :
                automationTaskActivities.values()) {
             // Each run's output is searched case-insensitively for "exception". A match fails the
             // run and the state, and each run is marked processed.
             final String output =
                  automationTaskActivityService.getOutputForActivity(
                      automationTaskActivity.getId());
              if (output.toLowerCase().contains("exception")) {
                automationTaskActivity
                    .setExitCode(BranoviaExitCode.SCRIPT_FAILURE.getValue())
                    .setExitStatus(AutomationActivityExitStatus.FAILURE);
                patchingLogger.error(
                    "The output includes 'exception' on {} for plan ID={}",
                    computer == null ? "unknown" : computer,
                    plan.getId());
                setStateFailed(state, plan);
              }
              automationTaskActivity.setOutputProcessed(true);
            }
          }
        }
        // Every state that reached this point is closed with the same timestamp, whatever branch
        // it went through.
        state.setEndTime(now);
        saveWfState(state);
        res = true;
      }
      return res;
    }
  }

  /**
   * True only for Windows computers whose discovery source is of type WSUS; null computers and
   * missing sources give false.
   */
  private static boolean doesPgComputerBelongToWsusDiscoverySource(PgComputer computer) {
    return computer != null
        && computer.getOsName().isOfOsType(OsName.ALL_WINDOWS)
        && computer.getDiscoverySource() != null
        && computer.getDiscoverySource().getType() == DiscoverySourceType.WSUS;
  }

  /**
   * Each triple gives the computer (left) and the id of its automation run (middle); the right
   * value is not read. Compliance is updated from outputs with installation entries. Errors are
   * logged per triple, and each run is marked processed.
   */
  @Override
  @Transactional
  @PermitAll
  public void processActivitiesOfCancelledPlan(
      final RemediationPlan plan, final Collection<Triple<PgComputer, Long, Long>> tuples) {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      Map<UpdatePatch, Set<UpdatePatch>> supersededCache = new HashMap<>();
      for (Triple<PgComputer, Long, Long> tuple : tuples) {
        final AutomationTaskActivity automationTaskActivity =
            automationTaskActivityService.getActivityById(tuple.getMiddle());
        PatchingFinishedEvent patchingFinishedEvent = null;
        try {
          PatchExecutionResultDto result =
              patchExecutionResultParser.parse(automationTaskActivity.getOutput(), tuple.getLeft());
          final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> approvalStatuses =
              getApprovalStatuses(plan, tuple.getLeft());
          if (result.getInstallationDtos().isEmpty()) {
            // continue still runs the finally block, so runs with empty output are marked
            // processed too.
            continue;
          }
          patchingFinishedEvent =
              new PatchingFinishedEvent()
                  .setRemediationPlan(plan)
                  .setComputer(tuple.getLeft());
          patchingFinishedEvent.setTaskActivity(automationTaskActivity);
          final Collection<UpdatePatch> patchesApprovedToInstall = getPatchesApprovedToInstall(approvalStatuses);
          computerComplianceService.updateComputerCompliance(
              result, tuple.getLeft(), patchesApprovedToInstall, supersededCache);
        } catch (Exception e) {
          patchingLogger.error(
              String.format(
                  "Cannot process activity %s of cancelled plan %s", tuple.getMiddle(), plan),
              e);
        } finally {
          automationTaskActivity.setOutputProcessed(true);
        }
        // The event exists once the output had installation entries, so it is published even when
        // the compliance update then threw.
        if (patchingFinishedEvent != null) {
          eventPublisher.publishEvent(patchingFinishedEvent);
        }
      }
    }
  }

  /**
   * Maps the first item id of each agent task to its automation run. The TreeMap keeps ids
   * ascending, which fixes which run iterator().next() returns. A null activity gives an empty
   * map.
   */
  private Map<Long, AutomationTaskActivity> getAutomationTaskActivities(Activity activity) {
    Map<Long, AutomationTaskActivity> activityMap = new TreeMap<>();
    if (activity == null) {
      return activityMap;
    }
    for (AgentTask task : activity.getTasks()) {
      final Long taskItemId = task.getItems().get(0).getId();
      activityMap.put(
          taskItemId, automationTaskActivityService.getActivityByAgentTaskItem(taskItemId));
    }
    return activityMap;
  }

  /**
   * Returns true when the plan leaves IN_PROGRESS. A passed SLA end date auto-cancels it. A
   * missing execution state completes it. Otherwise it stays in progress while connected suitable
   * devices still have updates to apply, while post-patching states are running, or while
   * pre-patching is newer than post-patching. After that it is completed with an overall result.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean moveInProgressPlansToCompleted(RemediationPlan plan) throws PermissionException {

    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      Date now = timeService.readCurrentDate();

      // Plans already CANCELLED or AUTO_CANCELLED are not cancelled again even when the SLA has
      // passed.
      if (plan.getSlaEndDate() != null
          && now.after(plan.getSlaEndDate())
          && plan.getStatus() != RemediationPlanStatus.CANCELLED
          && plan.getStatus() != RemediationPlanStatus.AUTO_CANCELLED) {

        patchingLogger.info("Sla end date is in past for in progress remediation plan - " + plan);
        remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.AUTO_CANCELLED);
        remediationService.setRemediationPlanCancelledBy(
            plan.getId(), RemediationPlanCancelledBy.POLICY_MANAGER);
        revertWsusToPreviousStates(plan);
        cancelRemediationPlanExecution(plan);
        logService.auditByLoggedInUser(
            Messages.message(
                "rp.cancelled.user", new String[] {plan.getId().toString()}));
        return closePlanOnItsmProvider(plan);
      }

      RemediationPlanExecutionState rpState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      if (rpState == null) {
        patchingLogger.error("No open execution state for in progress remediation plan - " + plan);
        onRpCompletion(plan);
        remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.COMPLETED);
        return true;
      }

      final List<PgComputer> allNotUpdatedDevices =
          complianceReportService.readNotUpdatedDevices(plan, true, true);
      // Computers without an endpoint cannot be patched and are dropped. The list from
      // readNotUpdatedDevices must be mutable for this.
      allNotUpdatedDevices.removeIf(c -> c.getEndpointServer() == null);
      if (!allNotUpdatedDevices.isEmpty()) {
        final List<PgComputer> connectedNotUpdatedDevices =
            allNotUpdatedDevices.stream()
                .filter(c -> c.getEndpointServer().getVlinkState() == VLinkState.CONNECTED)
                .collect(Collectors.toList());
        if (!connectedNotUpdatedDevices.isEmpty()
            && isAnyDeviceSuitableForRP(plan, connectedNotUpdatedDevices)) {
          // Even with suitable devices waiting, the plan may complete when the count of
          // not-applied updates is zero.
          int neededUpdatesNum =
              complianceReportService.countNotAppliedUpdates(
                  plan, true, plan.isEmergencyPlan(), false);
          if (neededUpdatesNum > 0) {
            return false;
          }
        } else {
          // Reached when no not-updated device is connected or none is suitable. Only the ids of
          // the disconnected ones are logged.
          final String notConnectedIds =
              allNotUpdatedDevices.stream()
                  .filter(c -> c.getEndpointServer().getVlinkState() != VLinkState.CONNECTED)
                  .map(c -> c.getId().toString())
                  .collect(Collectors.joining(","));
          patchingLogger.info(
              "No devices are suitable for operations for plan ID={}."
                  + " They are either exempted or not in maintenance window. Not connected IDs: {}",
              plan.getId(),
              notConnectedIds);
        }
      }

      final List<Long> computerGroupIds =
          remediationService.getRemediationPlanComputerGroups(plan).stream()
              .map(ComputerGroup::getId)
              .collect(Collectors.toList());
      // Post-patching states still without a result, within the plan's groups, keep the plan open.
      final long postPatchingStateCount =
          workFlowExecutionStateRepository
              .countByRemediationPlanExecutionStateAndComputerGroupIdInAndExecutionTypeAndResultStatusIsNull(
                  rpState.getId(), computerGroupIds, WorkFlowExecutionType.POST_PATCHING.toString());
      if (postPatchingStateCount > 0
          || hasPreTaskOlderThenPostTaskCompletedState(rpState, computerGroupIds)) {
        return false;
      }
      onRpCompletion(plan);
      remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.COMPLETED);
      // The ticket is closed only when ITSM is enabled, no device is left not updated and the
      // ticket is APPROVED. Closing errors are logged and do not stop completion.
      if (isITSMRemediationPlanEnabled() && allNotUpdatedDevices.isEmpty()) {
        PgExternalTicket ticket = itsmService.findByRemediationPlan(plan);
        if (ticket != null && ticket.getStatus().equals(PgExternalTicketStatus.APPROVED)) {
          try {
            itsmService.closeTicket(plan);
          } catch (Exception e) {
            patchingLogger.error("Cannot close ticket for RP: #" + plan.getId(), e);
          }
        }
      }

      boolean hasFailedWorkflows =
          !workFlowExecutionStateRepository
              .findByRemediationPlanExecutionStateAndResultStatus(rpState, ResultStatus.FAILED)
              .isEmpty();
      boolean hasSucceededWorkflows =
          !workFlowExecutionStateRepository
              .findByRemediationPlanExecutionStateAndResultStatus(rpState, ResultStatus.OK)
              .isEmpty();
      boolean hasCancelledWorkflows =
          !workFlowExecutionStateRepository
              .findByRemediationPlanExecutionStateAndResultStatus(rpState, ResultStatus.CANCELLED)
              .isEmpty();

      // Failed together with OK or cancelled gives FAILED_PARTIALLY. No failed and no cancelled,
      // including no states at all, gives OK. Otherwise FAILED; for example, only cancelled states
      // give FAILED.
      if (hasFailedWorkflows && (hasSucceededWorkflows || hasCancelledWorkflows)) {
        rpState.setResultStatus(ResultStatus.FAILED_PARTIALLY);
      } else if (!hasFailedWorkflows && !hasCancelledWorkflows) {
        rpState.setResultStatus(ResultStatus.OK);
      } else {
        rpState.setResultStatus(ResultStatus.FAILED);
      }

      rpState.setEndTime(now);
      saveRpExecutionState(rpState);
      return true;
    }
  }

  /**
   * Sets COMPLETED on the entity before the email and the sequence check run, so both see the
   * completed plan.
   */
  private void onRpCompletion(RemediationPlan plan) {
    plan.setStatus(RemediationPlanStatus.COMPLETED);
    plan.getSequenceRemediationPlan();
    remediationService.sendRpCompleteEmail(plan);
    sequencePlanService.checkAndActivateNextPlanIfNeeded(plan);
  }

  /**
   * The cache is cleared before the save, so the next read goes to the repository.
   */
  private RemediationPlanExecutionState saveRpExecutionState(RemediationPlanExecutionState rpState) {
    stateCache.clearRpStatesCache(rpState.getRemediationPlan().getId());
    return remediationPlanExecutionStateRepository.save(rpState);
  }

  /**
   * Returns on the first suitable computer. Only the unsuitable computers checked before it have
   * their reasons logged.
   */
  private boolean isAnyDeviceSuitableForRP(RemediationPlan plan, List<PgComputer> notUpdatedDevices) {
    for (PgComputer comp : notUpdatedDevices) {
      final String reasonUnsuitable = requireAttentionHelper.isComputerSuitableForRP(comp, plan);
      if (reasonUnsuitable == null) {
        return true;
      }
      patchingLogger.warn("Computer {} is not suitable for RP: {}", comp, reasonUnsuitable);
    }
    return false;
  }

  /**
   * updateRemediationPlanStatus with AUTO_CANCELLED records POLICY_MANAGER as canceller even when
   * byITSM is true; byITSM only picks the audit message. Unlike cancelRemediationPlan, it
   * publishes no event and sends no email.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean autoCancelRemediationPlan(RemediationPlan plan, boolean byITSM)
      throws PermissionException {
    RemediationPlanStatus currentStatus = plan.getStatus();
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      updateRemediationPlanStatus(plan.getId(), byITSM, RemediationPlanStatus.AUTO_CANCELLED);
      revertWsusToPreviousStates(plan);
      cancelRemediationPlanExecution(plan);
      logService.auditByLoggedInUser(
          Messages.message(
              byITSM ? "rp.cancelled.itsm" : "rp.cancelled.user",
              new String[] {plan.getId().toString()}));
      // currentStatus was read before the status change. An ITSM-triggered cancel, or one of an
      // already completed plan, skips closing the ticket and returns true.
      return byITSM || currentStatus == RemediationPlanStatus.COMPLETED
          ? true
          : closePlanOnItsmProvider(plan);
    }
  }

  /**
   * The cancel order is: stored status, entity status and canceller, the event, the email, the
   * WSUS revert, closing execution states, audit, then the ticket. The event is published after
   * the entity fields are set, so listeners see CANCELLED.
   */
  @Transactional
  @PermitAll
  @Measure
  public boolean cancelRemediationPlan(RemediationPlan plan, boolean byITSM)
      throws PermissionException {
    RemediationPlanStatus currentStatus = plan.getStatus();
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      updateRemediationPlanStatus(plan.getId(), byITSM, RemediationPlanStatus.CANCELLED);
      plan.setStatus(RemediationPlanStatus.CANCELLED);
      plan.setCancelledBy(byITSM ? RemediationPlanCancelledBy.ITSM : RemediationPlanCancelledBy.USER);
      eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(plan));
      remediationService.sendCancellationEmail(plan);
      revertWsusToPreviousStates(plan);
      cancelRemediationPlanExecution(plan);
      logService.auditByLoggedInUser(
          Messages.message(
              byITSM ? "rp.cancelled.itsm" : "rp.cancelled.user",
              new String[] {plan.getId().toString()}));
      return byITSM || currentStatus == RemediationPlanStatus.COMPLETED
          ? true
          : closePlanOnItsmProvider(plan);
    }
  }

  /**
   * Closes the open execution state as CANCELLED and each open workflow state likewise, all with
   * one timestamp. Agent tasks not yet COMPLETED or FAILED are set FAILED, and their unprocessed
   * items CANCELLED with the reason "Cancelled by user". With no open execution state, nothing is
   * done.
   */
  private void cancelRemediationPlanExecution(final RemediationPlan plan) {
    final RemediationPlanExecutionState rpState =
        stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
    if (rpState != null) {
      rpState.setResultStatus(ResultStatus.CANCELLED);
      final Date now = timeService.readCurrentDate();
      rpState.setEndTime(now);
      saveRpExecutionState(rpState);
      final List<WorkFlowExecutionState> wfStates =
          workFlowExecutionStateRepository.getAllByRemediationPlanExecutionStateAndEndTimeIsNull(rpState);
      for (final WorkFlowExecutionState wfState : wfStates) {
        wfState.setResultStatus(ResultStatus.CANCELLED);
        wfState.setEndTime(now);
        saveWfState(wfState);
        Activity activity = wfState.getActivity();
        if (activity != null) {
          for (AgentTask agentTask : activity.getTasks()) {
            if (!AgentTaskStatus.COMPLETED.equals(agentTask.getStatus())
                && !AgentTaskStatus.FAILED.equals(agentTask.getStatus())) {
              activityService.updateAgentTask(agentTask.getId(), AgentTaskStatus.FAILED);
              activityService.terminateNonProcessedAgentTaskItems(
                  agentTask.getId(), "Cancelled by user", AgentTaskItemStatus.CANCELLED);
            }
          }
        }
      }
    }
  }

  /**
   * Returns true when ITSM is disabled or the ticket closed; a failed close is logged and returns
   * false.
   */
  private boolean closePlanOnItsmProvider(final RemediationPlan plan) {
    if (isITSMRemediationPlanEnabled()) {
      final boolean closedTicket = itsmService.closeTicketOnCancel(plan);
      if (!closedTicket) {
        String msg = String.format("Failed to close ITSM ticket for plan id %d", plan.getId());
        patchingLogger.error(msg);

        logService.logBySystemUser(LogLevel.ERROR, msg, null);
        return false;
      }
    }
    return true;
  }

  /**
   * Only AUTO_CANCELLED survives as is; any other status, null included, becomes CANCELLED. The
   * canceller is POLICY_MANAGER for AUTO_CANCELLED, otherwise ITSM or USER. Example: (byITSM true,
   * CANCELLED) gives CANCELLED by ITSM; (true, AUTO_CANCELLED) gives AUTO_CANCELLED by
   * POLICY_MANAGER.
   */
  private void updateRemediationPlanStatus(
          final Long remediationPlanId, final boolean byITSM, final RemediationPlanStatus newStatus)
      throws PermissionException {
    final RemediationPlanStatus resolvedStatus;
    if (newStatus == null) {
      resolvedStatus = RemediationPlanStatus.CANCELLED;
    }
    else if (newStatus == RemediationPlanStatus.CANCELLED ||
             newStatus == RemediationPlanStatus.AUTO_CANCELLED
    ) {
      resolvedStatus = newStatus;
    }
    else {
      resolvedStatus = RemediationPlanStatus.CANCELLED;
    }

    RemediationPlanCancelledBy cancelledBy = RemediationPlanCancelledBy.USER;
    if (byITSM) {
      cancelledBy = RemediationPlanCancelledBy.ITSM;
    }
    if (resolvedStatus == RemediationPlanStatus.AUTO_CANCELLED) {
      cancelledBy = RemediationPlanCancelledBy.POLICY_MANAGER;
    }
    remediationService.updateRemediationPlanStatus(remediationPlanId, resolvedStatus);
    remediationService.setRemediationPlanCancelledBy(remediationPlanId, cancelledBy);
  }

  /**
   * Looks only at the computer's newest state. It returns that state's plan id when the computer
   * is still mid-cycle and the execution is open and not CANCELLED, and null otherwise.
   */
  @Transactional(readOnly = true)
  @PermitAll
  public Long getRpIdForOpenWfExecutionsOnComputer(PgComputer computer) {
    List<WorkFlowExecutionState> executionStates =
        workFlowExecutionStateRepository.findByComputerOrderByStartTimeDesc(computer);
    if (!executionStates.isEmpty()) {
      WorkFlowExecutionState lastState = executionStates.get(0);
      if (hasNotFinishedOperations(lastState)) {
        final RemediationPlanExecutionState rpes = lastState.getRemediationPlanExecutionState();
        if (rpes.getEndTime() == null
            && !RemediationPlanStatus.CANCELLED.equals(rpes.getRemediationPlan().getStatus())) {
          return rpes.getRemediationPlan().getId();
        }
      }
    }
    return null;
  }

  /**
   * Batch form of the single-computer check. It returns a map from computer id to the plan keeping
   * that computer busy; idle computers are absent, and an empty or null input gives an empty map.
   */
  @Transactional(readOnly = true)
  @PermitAll
  public Map<Long, Long> getRpIdsForOpenWfExecutionsByComputerIds(Collection<Long> computerIds) {
    if (computerIds == null || computerIds.isEmpty()) {
      return Collections.emptyMap();
    }
    // One pass: fetch the globally latest execution state per computer.
    // A computer is busy iff that latest state has not finished its operations
    // and its RP is still open (matches the single-computer semantics above).
    List<WorkFlowExecutionState> latest =
        workFlowExecutionStateRepository.findLatestPerComputer(computerIds);
    Map<Long, Long> busy = new HashMap<>();
    for (WorkFlowExecutionState state : latest) {
      if (!hasNotFinishedOperations(state)) {
        continue;
      }
      final RemediationPlanExecutionState rpes = state.getRemediationPlanExecutionState();
      if (rpes.getEndTime() != null
          || RemediationPlanStatus.CANCELLED.equals(rpes.getRemediationPlan().getStatus())) {
        continue;
      }
      busy.put(state.getComputer().getId(), rpes.getRemediationPlan().getId());
    }
    return busy;
  }

  /**
   * A state without a result is still running. A finished state of any type but POST_PATCHING
   * means the cycle is not over. Example: ended PRE_PATCHING OK gives true; ended POST_PATCHING
   * FAILED gives false.
   */
  private boolean hasNotFinishedOperations(WorkFlowExecutionState lastState) {
    if (lastState.getResultStatus() == null) {
      return true;
    }
    return !WorkFlowExecutionType.POST_PATCHING.equals(lastState.getExecutionType());
  }

  /**
   * Waits until each computer's latest state is a post-patching state with an end time, then
   * cancels the plan as a user cancel. Returns true once cancelled. With no open execution state
   * it returns false. With states present but none busy, it cancels.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean processPendingCancel(RemediationPlan plan) throws PermissionException {
    try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
      mdc.setRemediationPlan(plan.getId());
      boolean hasBusyComputers = false;
      final RemediationPlanExecutionState executionState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      if (executionState == null) {
        return false;
      }
      final Map<PgComputer, List<WorkFlowExecutionState>> computerToStatesMap =
          stateCache.getWorkflowExecutionStates(executionState).stream()
              .collect(Collectors.groupingBy(WorkFlowExecutionState::getComputer));
      for (Map.Entry<PgComputer, List<WorkFlowExecutionState>> wfStatesByComputer :
          computerToStatesMap.entrySet()) {
        mdc.resetServerId(computerHelper.getCoreServerId(wfStatesByComputer.getKey()));
        final List<WorkFlowExecutionState> wfStates = wfStatesByComputer.getValue();
        // Stops at the first computer still busy, leaving the plan pending.
        hasBusyComputers = !wfExecutionHasFinishedPostPatching(wfStates.get(0));
        if (hasBusyComputers) {
          break;
        }
      }
      if (!hasBusyComputers) {
        // Must be read before cancelRemediationPlan, which sets the entity's status to CANCELLED.
        final boolean archive = RemediationPlanStatus.PENDING_CANCEL_ARCHIVE == plan.getStatus();
        cancelRemediationPlan(plan, false);
        if (archive) {
          plan.setArchived(true);
          // the plan handed in is detached: the flag is stored through the plan this transaction reads
          remediationService.read(plan.getId()).setArchived(true);
          RPChangeHandler.onRPArchived(plan, null);
        }
      }
      return !hasBusyComputers;
    }
  }

  private boolean wfExecutionHasFinishedPostPatching(WorkFlowExecutionState wfExecState) {
    return WorkFlowExecutionType.POST_PATCHING == wfExecState.getExecutionType()
        && wfExecState.getEndTime() != null;
  }

  /**
   * Runs one task per update on the dedicated pool, each as the system user. It writes the group
   * approval status for all plan groups, recomputes the patch's overall status, and saves the
   * patch only when that status changed. get blocks until every update is done and rethrows the
   * first failure.
   */
  private void setUpdatesStatusForGroups(
      final List<RemediationPlanUpdateComplianceDataDto> rpStatusList,
      final Set<ComputerGroup> groupsList)
      throws ExecutionException, InterruptedException {
    final Set<Long> groupsIds = groupsList.stream().map(ComputerGroup::getId).collect(Collectors.toSet());

    rpJobForkJoinPool
        .submit(
            () ->
                rpStatusList.parallelStream()
                    .map(
                        rpUpdateStatus ->
                            loginTemplate.invokeSecured(
                                () -> {
                                  final ApprovalStatus initialPatchApprovalStatus = rpUpdateStatus.getUpdateApprovalStatus() == null?null:
                                          ApprovalStatus.valueOf(rpUpdateStatus.getUpdateApprovalStatus());
                                  // A null stored status is treated as UNAPPROVED for the
                                  // calculation. Because the comparison below is against the
                                  // original null, such a patch is always saved, at least as
                                  // UNAPPROVED.
                                  ApprovalStatus patchApprovalStatus = initialPatchApprovalStatus == null?ApprovalStatus.UNAPPROVED:initialPatchApprovalStatus;
                                  final ApprovalStatus groupApprovalStatus =
                                      ApprovalStatus.valueOf(rpUpdateStatus.getApprovalStatus());
                                  updatesService.changeOrCreateUpdateStatusPerGroup(groupsIds,
                                      rpUpdateStatus.getUpdateId(), groupApprovalStatus);
                                  patchApprovalStatus =
                                      recalculatePatchApprovalStatus(
                                          patchApprovalStatus, groupApprovalStatus);
                                  if (!patchApprovalStatus.equals(initialPatchApprovalStatus)) {
                                    final UpdatePatch patch =
                                        updatesService.readById(rpUpdateStatus.getUpdateId());
                                    updatesService.save(patch.setApprovalStatus(patchApprovalStatus));
                                  }
                                  return null;
                                },
                                userService.readSystemUser()))
                    .collect(Collectors.toList()))
        .get();
  }

  /**
   * Combines a patch's status with one group's. Example: UNAPPROVED group leaves the patch
   * unchanged; patch DECLINED with group APPROVED_INSTALL gives APPROVED_INSTALL; patch
   * APPROVED_INSTALL with group APPROVED_REMOVE gives MIXED.
   */
  private ApprovalStatus recalculatePatchApprovalStatus(
      final ApprovalStatus patchApprovalStatus, final ApprovalStatus groupApprovalStatus) {
    if (ApprovalStatus.UNAPPROVED.equals(groupApprovalStatus)) {
      return patchApprovalStatus;
    } else if (patchApprovalStatus.equals(groupApprovalStatus)) {
      return patchApprovalStatus;
    } else if (ApprovalStatus.UNAPPROVED.equals(patchApprovalStatus)
        || ApprovalStatus.DECLINED.equals(patchApprovalStatus)) {
      // собственно переводим из неактивного состояния
      return groupApprovalStatus;
    } else {
      // в остальных случаях - получилось расхождение
      return ApprovalStatus.MIXED;
    }
  }

  /**
   * Builds the patch file for one computer: approval statuses, overrides, the count limit, then
   * OS-specific text. Returns null when no install or remove is left, or when the formatter
   * produces nothing. Before formatting, the chosen statuses are stamped with the workflow state
   * id.
   */
  DataFile createDataFileOfPatches(
      final RemediationPlan plan, final PgComputer computer, final Long wfStateId)
      throws PermissionException {
    boolean isWindows = computer.getOsName().getHierarchyToRoot().contains(OsName.ALL_WINDOWS);
    Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply =
        getApprovalStatuses(plan, computer);
    // Done before the limit, so trimming applies to the resolved lists.
    resolveOverrides(updatesToApply, computer);
    // Trims the lists in place and reports whether anything was cut.
    boolean limited = setAmountLimits(updatesToApply);
    if (CollectionUtils.isEmpty(updatesToApply.get(ApprovalStatus.APPROVED_INSTALL))
        && CollectionUtils.isEmpty(updatesToApply.get(ApprovalStatus.APPROVED_REMOVE))) {
      return null;
    }
    updatesToApply.forEach(
        (k, v) -> {
          if (k == ApprovalStatus.APPROVED_INSTALL || k == ApprovalStatus.APPROVED_REMOVE) {
            // Only statuses that will be sent get the execution id; other groups in the map are
            // left alone.
            v.forEach(
                apprStatus -> apprStatus.getComputerUpdateStatus().setExecutionId(wfStateId));
          }
        });

    final String updatesText;
    if (OsName.SOLARIS_10 == computer.getOsName()) {
      updatesText = getSolaris10Vars(updatesToApply);
    }
    else if (computer.getOsName().isOfOsType(OsName.ALL_AIX)) {
      updatesText = getAixVars(updatesToApply);
    }
    else {
      updatesText = convertToText(updatesToApply, computer, isWindows);
    }
    if (updatesText == null) {
      return null;
    }
    final String fileContent;
    // RPM-based systems get one extra shell variable after the patch lists.
    if (OsName.isRpmBased(computer.getOsName())) {
      fileContent =
          updatesText + 
          "RPM_USE_FULL_CACHE=\"" + branoviaProperties.useFullCacheForRpm() + "\"\n";
    }
    else {
      fileContent = updatesText;
    }
    // Windows files are never marked limited, even when a list was trimmed, so their patching step
    // is always APPLY_UPDATES.
    return new DataFile()
        .setName(UPDATES_FOR_COMPUTER_FILE_NAME + (isWindows ? ".json" : ".sh"))
        .setContent(fileContent)
        .setLimited(!isWindows && limited);
  }

  /**
   * Package-level computers get package overrides. Solaris and AIX get single-patch version
   * overrides. Any other computer's lists are left as they are. Both install and remove lists are
   * replaced with the resolver's result.
   */
  private void resolveOverrides(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply,
      final PgComputer computer) {
    if (computer.managedOnPackageLevel()) {
      updatesToApply.put(
          ApprovalStatus.APPROVED_INSTALL,
          overrideResolver.resolvePackageOverrides(
              updatesToApply.get(ApprovalStatus.APPROVED_INSTALL)));
      updatesToApply.put(
          ApprovalStatus.APPROVED_REMOVE,
          overrideResolver.resolvePackageOverrides(
              updatesToApply.get(ApprovalStatus.APPROVED_REMOVE)));
    } else if (computer.getOsName().isOfOsType(OsName.ALL_SOLARIS)
        || computer.getOsName().isOfOsType(OsName.ALL_AIX)) {
      updatesToApply.put(
          ApprovalStatus.APPROVED_INSTALL,
          overrideResolver.resolveVersionOverridesForSinglePatch(
              updatesToApply.get(ApprovalStatus.APPROVED_INSTALL)));
      updatesToApply.put(
          ApprovalStatus.APPROVED_REMOVE,
          overrideResolver.resolveVersionOverridesForSinglePatch(
              updatesToApply.get(ApprovalStatus.APPROVED_REMOVE)));
    }
  }

  /**
   * Install keeps up to the limit, and remove gets what remains. Example with limit 10: install 12
   * and remove 4 gives install 10, remove 4, limited true. Install 7 and remove 5 gives install 7,
   * remove 3, limited true. Install 7 and remove 2 gives limited false.
   */
  private boolean setAmountLimits(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply) {
    final int amountLimit = branoviaProperties.getNumPatchesToApply();

    // Списки APPROVED_INSTALL и APPROVED_REMOVE обрезаются до общего лимита,
    // всё лишнее из них удаляется.

    final List<ApprovalStatusWithTransaction> toInstall =
        updatesToApply.getOrDefault(ApprovalStatus.APPROVED_INSTALL, Collections.emptyList());
    final int initialInstallSize = toInstall.size();
    // предпочтение получает более свежий патч, поэтому сортируем в обратном порядке
    toInstall.sort(approvalStatusComparatorByPatchCreationTimeDesc);
    final int installAmount = applyLimit(toInstall, amountLimit);

    // Set from the install trim here, and replaced by the remove trim's outcome when the remove
    // list is processed.
    boolean limited = installAmount < initialInstallSize;

    if (installAmount < amountLimit) {
      final List<ApprovalStatusWithTransaction> toRemove =
          updatesToApply.getOrDefault(ApprovalStatus.APPROVED_REMOVE, Collections.emptyList());
      toRemove.sort(approvalStatusComparatorByPatchCreationTimeDesc);

      final int initialToRemoveSize = toRemove.size();
      final int removeAmount = applyLimit(toRemove, amountLimit - installAmount);
      limited = removeAmount < initialToRemoveSize;
    }
    return limited;
  }

  /**
   * Removes from the tail until the list fits. Example: 12 items with limit 10 removes indexes 11
   * and 10 and returns 10.
   */
  private int applyLimit(
      final List<ApprovalStatusWithTransaction> statuses, final int limit) {
    for (int i = statuses.size(); i > limit; i--) {
      statuses.remove(i - 1);
    }
    return statuses.size();
  }

  /**
   * Produces shell variable lines for Solaris 10. With NFS, lists are payload paths (removals as
   * previous payload to path). Without it, lists are operation ids (removals grouped by
   * transaction). Optional location lines are omitted when their property is empty. Returns null
   * when both lists are empty.
   */
  private String getSolaris10Vars(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply) {
    final String patchesToRemove, patchesToInstall;
    final boolean nfsEnabled = branoviaProperties.isLocalRepositoryNfsEnabled();
    if (nfsEnabled) {
      patchesToRemove =
          getPatchPayloadPathDelimited(updatesToApply.get(ApprovalStatus.APPROVED_REMOVE), true);
      patchesToInstall =
          getPatchPayloadPathDelimited(updatesToApply.get(ApprovalStatus.APPROVED_INSTALL), false);
    } else {
      patchesToRemove =
          getPatchOpIdsCommaDelimited(updatesToApply.get(ApprovalStatus.APPROVED_REMOVE), true, null);
      patchesToInstall =
          getPatchOpIdsCommaDelimited(
              updatesToApply.get(ApprovalStatus.APPROVED_INSTALL), false, null);
    }
    if (patchesToInstall.isEmpty() && patchesToRemove.isEmpty()) {
      return null;
    }
    final String nfsMountPoint = branoviaProperties.getLocalRepositoryNfsMountPoint();
    final String downloadLocation = branoviaProperties.getEndpointPatchDownloadLocation();
    final String unzipLocation = branoviaProperties.getEndpointPatchUnzipLocation();
    final String patchCpuFileLocation = branoviaProperties.getEndpointPatchCpuFileLocation();
    return "USE_NFS_FOR_REPO="
        + (nfsEnabled ? "yes" : "no")
        + "\n"
        + (StringUtils.isEmpty(nfsMountPoint)
            ? ""
            : "NFS_MOUNT_POINT=\"" + nfsMountPoint + "\"\n")
        + (StringUtils.isEmpty(downloadLocation)
            ? ""
            : "PATCH_DOWNLOAD_LOCATION=\"" + downloadLocation + "\"\n")
        + (StringUtils.isEmpty(unzipLocation)
            ? ""
            : "PATCH_UNZIP_LOCATION=\"" + unzipLocation + "\"\n")
        + (StringUtils.isEmpty(patchCpuFileLocation)
            ? ""
            : "CPU_PATCH_FILE_LOCATION=\"" + patchCpuFileLocation + "\"\n")
        + "REMOVE=\""
        + patchesToRemove
        + "\"\nINSTALL=\""
        + patchesToInstall
        + '\"'
        + '\n';
  }

  /**
   * AIX always uses payload paths; removals are written as previous payload to path and need a
   * previous payload. Both mount-point lines are always written. Returns null when both lists are
   * empty.
   */
  private String getAixVars(final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply) {
    final String nfsMountPoint = branoviaProperties.getPatchingNfsMountPointAix();
    final String localMountPoint = branoviaProperties.getPatchingLocalMountPointAix();
    final String patchesToRemove =
        getPatchPayloadPathDelimited(updatesToApply.get(ApprovalStatus.APPROVED_REMOVE), true);
    final String patchesToInstall =
        getPatchPayloadPathDelimited(updatesToApply.get(ApprovalStatus.APPROVED_INSTALL), false);
    if (patchesToInstall.isEmpty() && patchesToRemove.isEmpty()) {
      return null;
    }
    return "NFS_MOUNT_POINT="
        + '"'
        + nfsMountPoint
        + "\"\n"
        + "LOCAL_MOUNT_POINT="
        + '"'
        + localMountPoint
        + "\"\n"
        + "REMOVE=\""
        + patchesToRemove
        + "\"\nINSTALL=\""
        + patchesToInstall
        + '\"'
        + '\n';
  }

  /**
   * Windows goes to JSON. Other systems get four shell variables: patch operation ids for patches
   * without packages, written when the computer is patch-managed, and package names for patches
   * with packages, written when it is package-managed. Returns null when all four values are
   * empty.
   */
  private String convertToText(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply,
      final PgComputer computer,
      final boolean isWindows) {
    final List<ApprovalStatusWithTransaction> approvedToInstall =
        updatesToApply.get(ApprovalStatus.APPROVED_INSTALL);
    if (isWindows) {
      return convertToTextForWindows(updatesToApply, computer, approvedToInstall);
    }
    String toRemove = "", toInstall = "";
    String packagesToRemove = "", packagesToInstall = "";

    Predicate<ApprovalStatusWithTransaction> hasPackagesPredicate = hasPackagesPredicate();
    // если пакет в статусе override check -- передаём его в packagesToRemove/packagesToInstall
    // если пакет в статусе как прикатил -- помещаем инфу по пакетам как есть
    if (computer.managedOnPackageLevel()) {
      packagesToRemove =
          getPackagesCommaDelimited(
              computer,
              updatesToApply.get(ApprovalStatus.APPROVED_REMOVE),
              true,
              hasPackagesPredicate);
      packagesToInstall =
          getPackagesCommaDelimited(
              computer, approvedToInstall, false, hasPackagesPredicate);
    }
    if (computer.managedOnPatchLevel()) {
      toRemove =
          getPatchOpIdsCommaDelimited(
              updatesToApply.get(ApprovalStatus.APPROVED_REMOVE),
              computerUsesTransactions(computer),
              hasPackagesPredicate);
      toInstall =
          getPatchOpIdsCommaDelimited(approvedToInstall, false, hasPackagesPredicate);
    }
    if (packagesToInstall.isEmpty() &&
        packagesToRemove.isEmpty() &&
        toInstall.isEmpty() &&
        toRemove.isEmpty()) {
      return null;
    }
    return "REMOVE=\""
        + toRemove
        + "\"\nINSTALL=\""
        + toInstall
        + '\"'
        + '\n'
        + "REMOVE_PACKAGES=\""
        + packagesToRemove
        + "\"\nINSTALL_PACKAGES=\""
        + packagesToInstall
        + '\"'
        + '\n';
  }

  /**
   * WSUS-discovered computers get only IgnoredPatches: the uids of the computer's IGNORED_MISSING
   * statuses, or an empty list when nothing is approved for install. Other Windows computers get
   * Install and Remove uid lists. TreeMap keeps the JSON keys sorted. A serialisation error is
   * logged and "{}" is returned, which is still sent.
   */
  private String convertToTextForWindows(
      final Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> updatesToApply,
      final PgComputer computer,
      final List<ApprovalStatusWithTransaction> approvedToInstall) {
    try {
      if (computer.ofWsusDiscoverySource()) {
        final Map<String, Object> ignoredPatches = new TreeMap<>();
        if (approvedToInstall == null) {
          ignoredPatches.put("IgnoredPatches", Collections.emptyList());
        } else {
          final List<String> ignoredUids =
              computer.getUpdateStatuses().stream()
                  .filter(
                      as ->
                          EndpointUpdateStatus.IGNORED_MISSING
                              == as.getStatus())
                  .map(as -> as.getUpdate().getUpdateUid())
                  .collect(Collectors.toList());
          ignoredPatches.put("IgnoredPatches", ignoredUids);
        }
        return new ObjectMapper().writeValueAsString(ignoredPatches);
      }

      final Map<String, Object> installInfo = new TreeMap<>();
      installInfo.put(
          "Install",
          approvedToInstall == null
              ? Collections.emptyList()
              : approvedToInstall.stream()
                  .map(ApprovalStatusWithTransaction::getPatch)
                  .map(UpdatePatch::getUpdateUid)
                  .collect(Collectors.toList()));
      installInfo.put(
          "Remove",
          updatesToApply.get(ApprovalStatus.APPROVED_REMOVE) == null
              ? Collections.emptyList()
              : updatesToApply.get(ApprovalStatus.APPROVED_REMOVE).stream()
                  .map(ApprovalStatusWithTransaction::getPatch)
                  .map(UpdatePatch::getUpdateUid)
                  .collect(Collectors.toList()));

      return new ObjectMapper().writeValueAsString(installInfo);
    } catch (Exception e) {
      patchingLogger.error("Unable to create Windows patches data file", e);
    }

    return "{}";
  }

  /**
   * True when the status's patch lists at least one package.
   */
  private Predicate<ApprovalStatusWithTransaction> hasPackagesPredicate() {
    return approvalStatusWithTransaction ->
        CollectionUtils.isNotEmpty(approvalStatusWithTransaction.getPatch().getPackages());
  }

  /**
   * False for Ubuntu and Debian, true for every other OS.
   */
  private boolean computerUsesTransactions(final PgComputer computer) {
    final OsName osName = computer.getOsName();
    return !osName.isOfOsType(OsName.LINUX_UBUNTU) && !osName.isOfOsType(OsName.LINUX_DEBIAN);
  }

  /**
   * For each patch with packages, joins the computer's installed package names that the patch also
   * lists. With useTransactionId, entries without a transaction are dropped and ";" plus the
   * transaction id is appended. Example: packages openssl and curl installed, patch lists openssl,
   * transaction T1 gives "openssl;T1". Entries are joined with commas.
   */
  private String getPackagesCommaDelimited(
      final PgComputer computer,
      final List<ApprovalStatusWithTransaction> patchList,
      final boolean useTransactionId,
      final Predicate<ApprovalStatusWithTransaction> packagesPredicate) {

    return patchList == null
        ? ""
        : patchList.stream()
            .filter(hasPackagesPredicate())
            .filter(s -> !useTransactionId || s.getTransactionId() != null)
            .map(
                s ->
                    getPackagesForAction(computer, s.getPatch())
                        + (useTransactionId ? ';' + s.getTransactionId() : ""))
            .filter(packages -> !packages.isEmpty())
            .collect(Collectors.joining(","));
  }

  private String getPackagesForAction(final PgComputer computer, final UpdatePatch patch) {
    // TODO сопоставление по версии
    final List<String> packagesForAction =
        computer.getPackagesEmptyIfNull().stream()
            .map(ComputerPackage::getName)
            .collect(Collectors.toList());
    // Keeps the computer's package order and any duplicate names; matching is by name only.
    packagesForAction.retainAll(
        patch.getPackages().stream().map(ComputerPackage::getName).collect(Collectors.toList()));
    return String.join(" ", packagesForAction);
  }

  /**
   * Patches with packages are filtered out when a predicate is given. In transaction mode, ids are
   * grouped per transaction as "T1=a,b;T2=c", entries without a transaction are dropped, and group
   * order follows the HashMap. Otherwise ids are joined with commas. An empty or null list gives
   * "".
   */
  private String getPatchOpIdsCommaDelimited(
      List<ApprovalStatusWithTransaction> patchList,
      final boolean useTransactionId,
      final Predicate<ApprovalStatusWithTransaction> packagesPredicate) {
    if (patchList == null || patchList.isEmpty()) {
      return "";
    }
    if (packagesPredicate != null) {
      patchList =
          patchList.stream().filter(packagesPredicate.negate()).collect(Collectors.toList());
    }
    if (useTransactionId) {
      Map<String, List<String>> patchMap = new HashMap<>();

      for (final ApprovalStatusWithTransaction s : patchList) {
        if (s.getTransactionId() == null) {
          continue;
        }
        patchMap
            .computeIfAbsent(s.getTransactionId(), v -> new LinkedList<>())
            .add(s.getIdForOperation());
      }
      if (patchMap.isEmpty()) {
        return "";
      }
      return patchMap.entrySet().stream()
          .map(e -> e.getKey() + '=' + String.join(",", e.getValue()))
          .collect(Collectors.joining(";"));
    }
    return patchList.stream()
        .map(ApprovalStatusWithTransaction::getIdForOperation)
        .collect(Collectors.joining(","));
  }

  /**
   * Each entry becomes its patch's payload path. With addTransactionId it becomes
   * "previousPayload=path", and entries without a previous payload are dropped. Entries without a
   * payload path are always dropped. A null list gives "".
   */
  private String getPatchPayloadPathDelimited(
      final List<ApprovalStatusWithTransaction> patchList, final boolean addTransactionId) {
    return patchList == null
        ? ""
        : patchList.stream()
            .map(
                s -> {
                  final String prevPayload =
                      updatesService.getPayloadFileName(s.getTransactionId());
                  return new Pair<>(prevPayload, s.getPatch().getPayloadPath());
                })
            .filter(s -> s.getSec() != null && (!addTransactionId || s.getFirst() != null))
            .map(s -> addTransactionId ? s.getFirst() + '=' + s.getSec() : s.getSec())
            .collect(Collectors.joining(","));
  }

  /**
   * Reads the computer's required update statuses, orders them by execution id and groups them by
   * the plan's approval status. Updates not in the plan fall under UNAPPROVED. Statuses with no
   * entries are absent from the map, so callers null-check. The grouped lists are mutable, which
   * setAmountLimits relies on.
   */
  private Map<ApprovalStatus, List<ApprovalStatusWithTransaction>> getApprovalStatuses(
          final RemediationPlan plan,
          final PgComputer computer) throws PermissionException {
    final List<RemediationPlanUpdateStatus> rpStatuses =
            remediationService.getRemediationPlanUpdates(plan.getId());
    return complianceReportService
            .readRequiredUpdateStatusesForComputers(plan, true, Collections.singletonList(computer))
            .stream()
            .sorted(Comparator.comparing(ComputerUpdateStatus::getExecutionId))
            .map(
                    computerUpdateStatus -> {
                      ApprovalStatus status =
                              findRpUpdateApprovalStatus(rpStatuses, computerUpdateStatus.getUpdate().getId());
                      return new ApprovalStatusWithTransaction()
                              .setComputerUpdateStatus(computerUpdateStatus)
                              .setStatus(status);
                    })
            .collect(Collectors.groupingBy(ApprovalStatusWithTransaction::getStatus));
  }

  /**
   * Linear scan returning the first plan entry for the update, or UNAPPROVED when the plan has
   * none.
   */
  private ApprovalStatus findRpUpdateApprovalStatus(
          final List<RemediationPlanUpdateStatus> rpStatuses,
          final Long updateId) {
    for (RemediationPlanUpdateStatus status : rpStatuses) {
      if (updateId.equals(status.getUpdatePatch().getId())) {
        return status.getApprovalStatus();
      }
    }
    return ApprovalStatus.UNAPPROVED;
  }

  /**
   * In progress when any task is IN_PROGRESS or NONE. A null activity or one with no tasks is not
   * in progress.
   */
  private boolean activityIsInProgress(Activity activity) {
    if (activity == null) {
      return false;
    }
    for (AgentTask task : activity.getTasks()) {
      if (!task.getStatus().equals(AgentTaskStatus.IN_PROGRESS)
          && !task.getStatus().equals(AgentTaskStatus.NONE)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * True when any task FAILED; a null activity counts as not failed.
   */
  private boolean activityFailed(Activity activity) {
    if (activity == null) {
      return false;
    }
    for (AgentTask task : activity.getTasks()) {
      if (task.getStatus().equals(AgentTaskStatus.FAILED)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A computer with no states needs a flow. Otherwise its latest state must be a post-patching
   * state with a result, that is, a finished cycle.
   */
  private boolean checkIfNewPrePatchingFlowIsNeeded(
      final List<WorkFlowExecutionState> workFlowExecutionStates) {
    if (workFlowExecutionStates == null || workFlowExecutionStates.isEmpty()) {
      return true;
    }

    // only last state should be verified
    final WorkFlowExecutionState lastState = workFlowExecutionStates.get(0);
    return !hasNotFinishedOperations(lastState);
  }

  /**
   * Start time in milliseconds of the latest state, or 0 for an empty list.
   */
  private long getLatestStartTime(List<WorkFlowExecutionState> workFlowExecutionStates) {
    Optional<WorkFlowExecutionState> latest = getLatestWorkflowState(workFlowExecutionStates);
    return latest
        .map(workFlowExecutionState -> workFlowExecutionState.getStartTime().getTime())
        .orElse(0L);
  }

  /**
   * Picks the state with the largest start time; states with equal times compare as equal.
   */
  private Optional<WorkFlowExecutionState> getLatestWorkflowState(
      List<WorkFlowExecutionState> workFlowExecutionStates) {
    return workFlowExecutionStates.stream()
        .max(
            (a, b) ->
                a.getStartTime().equals(b.getStartTime())
                    ? 0
                    : a.getStartTime().getTime() > b.getStartTime().getTime() ? 1 : -1);
  }

  /**
   * Null means a new patching activity may open. An open state gives "Still active". An ended
   * successful PRE_PATCHING, or an ended APPLY_UPDATES_PART batch, gives null. Anything else gives
   * a reason; for example, a failed pre-patching gives "executionType = PRE_PATCHING, result =
   * FAILED".
   */
  private String checkIfNewPatchingActivityIsNeeded(WorkFlowExecutionState latestState) {
    return latestState.getEndTime() == null
        ? "Still active"
        : (WorkFlowExecutionType.PRE_PATCHING == latestState.getExecutionType()
                    && latestState.getResultStatus() == ResultStatus.OK)
                || WorkFlowExecutionType.APPLY_UPDATES_PART
                    == latestState.getExecutionType()
            ? null
            : "executionType = "
                + latestState.getExecutionType()
                + ", result = "
                + latestState.getResultStatus();
  }

  /**
   * Null means post-patching may open. Failed pre-patching and ended APPLY_UPDATES proceed.
   * Successful pre-patching and partial batches proceed only when notInMwOrSuspended holds, and
   * then set the computer's timeout flag. The flag is cleared first so it reflects only this
   * decision.
   */
  private String checkIfNewPostPatchingActivityIsNeeded(
      RemediationPlan plan, PgComputer computer, WorkFlowExecutionState latestState) {
    if (latestState.getEndTime() == null) {
      return "Still active";
    }

    computer.setMaintenanceWindowTimeout(false);

    WorkFlowExecutionType executionType = latestState.getExecutionType();

    switch (executionType) {
      case PRE_PATCHING:
        final ResultStatus resultStatus = latestState.getResultStatus();
        if (resultStatus == ResultStatus.FAILED) {
          return null;
        }
        if (resultStatus == ResultStatus.OK && notInMwOrSuspended(computer, plan)) {
          computer.setMaintenanceWindowTimeout(true);
          return null;
        }
        break;
      case APPLY_UPDATES:
        return null;
      case APPLY_UPDATES_PART:
        // When the condition fails, control falls into default and leaves the switch, returning
        // the reason string.
        if (notInMwOrSuspended(computer, plan)) {
          computer.setMaintenanceWindowTimeout(true);
          return null;
        }
      default:
        break;
    }

    return "executionType = " + executionType + ", result = " + latestState.getResultStatus();
  }

  /**
   * True when isInMW returns a non-null value for the computer and plan and the computer is not
   * suspended for the plan.
   */
  private boolean notInMwOrSuspended(PgComputer computer, RemediationPlan plan) {
    return requireAttentionHelper.isInMW(computer, null, plan, null) != null
        && !requireAttentionHelper.isComputerSuspended(computer, plan);
  }

  /**
   * Compares, per computer, the latest start time of finished pre-patching with that of finished
   * post-patching; a missing post-patching counts as 0. Example: pre-patching started after the
   * last post-patching returns true, so the plan stays in progress.
   */
  private boolean hasPreTaskOlderThenPostTaskCompletedState(
      final RemediationPlanExecutionState rpState, final List<Long> groupIds) {
    List<ComputerTimeResult> prePatching =
        workFlowExecutionStateRepository
            .getComputerAndMaxStartTimeByRpExecutionStateAndExecutionTypeAndComputerGroupIdAndResultStatusIsNotNull(
                rpState.getId(), groupIds, WorkFlowExecutionType.PRE_PATCHING.toString());
    List<ComputerTimeResult> postPatching =
        workFlowExecutionStateRepository
            .getComputerAndMaxStartTimeByRpExecutionStateAndExecutionTypeAndComputerGroupIdAndResultStatusIsNotNull(
                rpState.getId(), groupIds, WorkFlowExecutionType.POST_PATCHING.toString());
    Map<Long, Long> postPatchingComputerToTimeMap =
        postPatching.stream()
            .collect(
                Collectors.toMap(
                    ComputerTimeResult::getComputer, r -> r.getMaxtime().getTime()));
    for (ComputerTimeResult prePatchingResult : prePatching) {
      long postPatchMaxStartTime =
          Optional.ofNullable(postPatchingComputerToTimeMap.get(prePatchingResult.getComputer()))
              .orElse(0L);
      if (prePatchingResult.getMaxtime().getTime() > postPatchMaxStartTime) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the parsed output shows at least one install or removal done now, including
   * pending-reboot ones. Only "already" entries log that nothing was done. No recognised entries
   * logs a post-patching error. A failed run, a null input, or a parse error returns false.
   */
  private boolean hasSuccessfulPatchingActions(
      final RemediationPlanExecutionState rpState,
      final PgComputer computer,
      final Activity activity,
      final AutomationTaskActivity automationTaskActivity) {
    if (activity != null && automationTaskActivity != null) {
      if (!activityOrTasksFailed(activity, automationTaskActivity)) {
        final String output = automationTaskActivityService.getOutputForActivity(automationTaskActivity.getId());
        PatchExecutionResultDto result = null;
        try {
          result = patchExecutionResultParser.parse(output, computer);
        } catch (IOException e) {
          patchingLogger.error("Failed to extract patch installation counters", e);
        }
        if (result == null) {
          return false;
        }

        final List<PatchInstallationDto> installations = result.getInstallationDtos();

        if (installations.isEmpty()) {
          return false;
        }

        boolean appliedNow = false;
        boolean appliedInThePast = false;

        for (PatchInstallationDto installationDto : installations) {
          switch (installationDto.getStatus()) {
            case "installed":
            case "installed_pending_reboot":
            case "removed":
            case "removed_pending_reboot":
              {
                appliedNow = true;
                break;
              }
            case "already_installed":
            case "already_removed":
              appliedInThePast = true;
              break;
            default:
              break;
          }
        }
        if (!appliedNow) {
          if (appliedInThePast) {
            patchingLogger.info(
                WORKFLOW_NO_ACTIONS_DONE, rpState.getRemediationPlan(), computer);
          } else {
            patchingLogger.error(
                WORKFLOW_POST_PATCHING_FAILED_ERR_MSG, rpState.getRemediationPlan(), computer);
          }
        }
        return appliedNow;
      }
    }
    return false;
  }

  /**
   * Marks the state FAILED with no specific failure reason for its update statuses.
   */
  private void setStateFailed(WorkFlowExecutionState state, RemediationPlan plan)
      throws PermissionException {
    setStateFailed(state, plan, null);
  }

  /**
   * The state is marked first. Then every required update status of the computer is failed
   * together with its plan approval status and the given hint.
   */
  private void setStateFailed(
      final WorkFlowExecutionState state,
      final RemediationPlan plan,
      final EndpointUpdateFailureReason hint)
      throws PermissionException {
    state.setResultStatus(ResultStatus.FAILED);
    markStatusesAsFailure(state, plan, hint);
  }

  /**
   * Unlike the other reads here, this reads statuses with the second flag false. Each returned
   * status is marked EXECUTION_FAILED.
   */
  private void markPatchStatusesAsFailed(RemediationPlan plan, PgComputer computer) {
    for (ComputerUpdateStatus updateStatus :
        complianceReportService.readRequiredUpdateStatusesForComputers(
            plan, false, Collections.singletonList(computer))) {
      updateStatus.setFailure(EndpointUpdateFailureReason.EXECUTION_FAILED);
    }
  }

  /**
   * Fails when the activity has a FAILED task or any of the runs exited with FAILURE.
   */
  private boolean activityOrTasksFailed(
      Activity activity, Collection<AutomationTaskActivity> automationTaskActivities) {

    return activityFailed(activity)
        || (automationTaskActivities.stream()
            .map(AutomationTaskActivity::getExitStatus)
            .anyMatch(AutomationActivityExitStatus.FAILURE::equals));
  }

  /**
   * Single-run form used by hasSuccessfulPatchingActions.
   */
  private boolean activityOrTasksFailed(
      Activity activity, final AutomationTaskActivity automationTaskActivity) {

    return activityFailed(activity)
        || AutomationActivityExitStatus.FAILURE.equals(automationTaskActivity.getExitStatus());
  }

  private void markStatusesAsFailure(
      final WorkFlowExecutionState state,
      final RemediationPlan remediationPlan,
      final EndpointUpdateFailureReason hint)
      throws PermissionException {

    final PgComputer computer = state.getComputer();

    Map<ComputerUpdateStatus, ApprovalStatus> approvalStatusesPerUpdateStatus =
        getApprovalStatusesPerUpdateStatus(remediationPlan, computer);

    computerComplianceService.markStatusesAsFailure(
        approvalStatusesPerUpdateStatus, hint);
  }

  /**
   * Maps each non-null required status of the computer to the plan's approval status for its
   * update, UNAPPROVED when the plan lacks it.
   */
  private Map<ComputerUpdateStatus, ApprovalStatus> getApprovalStatusesPerUpdateStatus(
      final RemediationPlan plan, final PgComputer computer) throws PermissionException {
    List<RemediationPlanUpdateStatus> rpStatuses = remediationService.getRemediationPlanUpdates(plan.getId());
    return complianceReportService
        .readRequiredUpdateStatusesForComputers(plan, true, Collections.singletonList(computer))
        .stream()
        .filter(Objects::nonNull)
        .collect(
            Collectors.toMap(
                Function.identity(),
                s -> findRpUpdateApprovalStatus(rpStatuses, s.getUpdate().getId())));
  }

  /**
   * Idempotent: an open state is returned as is, and a new one is saved only when none exists.
   */
  private RemediationPlanExecutionState createNewRemediationPlanExecutionState(final RemediationPlan plan) {
    RemediationPlanExecutionState rpState = stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
    if (rpState != null) {
      patchingLogger.info(
          "Remediation execution state was already created for plan ID: {}", plan.getId());
      return rpState;
    }
    final Date now = this.timeService.readCurrentDate();

    rpState = new RemediationPlanExecutionState();
    rpState.setRemediationPlan(plan);
    rpState.setStartTime(now);

    return saveRpExecutionState(rpState);
  }

  /**
   * Collects the plan's WSUS groups and the statuses to push to them. The internal "Default for
   * Patching" group is swapped for the first WSUS-sourced group in its saved filter, or skipped
   * with an error when there is none. Non-WSUS groups are skipped. Groups stay null when none
   * remain, and statuses stay null when their list is empty.
   */
  private PatchApprovalStatusesDto createWsusSyncData(
      final RemediationPlan remediationPlan, final boolean revert)
      throws PermissionException {
    final PatchApprovalStatusesDto syncData = new PatchApprovalStatusesDto();

    Set<ComputerGroup> computerGroups = remediationService.getRemediationPlanComputerGroups(remediationPlan);
    final Set<GroupDto> groupDtos = new HashSet<>();
    for (ComputerGroup group : computerGroups) {
      if ("Default for Patching".equals(group.getName())) {
        final Optional<ComputerGroup> unassignedComputerGroup =
            group.getSavedFilter().getComputerGroups().stream()
                .filter(g -> ComputerGroupSource.WSUS == g.getSource())
                .findFirst();
        if (!unassignedComputerGroup.isPresent()) {
          logger.error(
              "Cannot convert default internal group to default WSUS group: {}",
              group.getSavedFilter());
          continue;
        }
        group = unassignedComputerGroup.get();
      }
      else if (ComputerGroupSource.WSUS != group.getSource()) {
        continue;
      }
      final GroupDto groupDto = new GroupDto();
      groupDto.setName(group.getName());
      groupDto.setUid(group.getUid());
      groupDtos.add(groupDto);
    }
    if (groupDtos.isEmpty()) {
      patchingLogger.info(
          "Sync WSUS json file was not created, groups are empty for plan {}", remediationPlan);
      return syncData;
    }
    syncData.setGroups(groupDtos);

    final List<ApprovalStatusDto> approvalStatusDtos =
        revert
            ? buildRevertApprovalStatusListForWsusComputers(remediationPlan)
            : buildApprovalStatusListForWsusComputers(remediationPlan);
    if (approvalStatusDtos.isEmpty()) {
      patchingLogger.info(
          "Sync WSUS json file was not created, approval statuses are empty for plan {}",
          remediationPlan);
      return syncData;
    }
    syncData.setApprovalStatuses(approvalStatusDtos);

    patchingLogger.info(
        "Sync WSUS json file is: " + " Groups: {} will get updates: {} ",
        groupDtos,
        approvalStatusDtos);
    return syncData;
  }

  /**
   * Keeps plan updates that have an approval status, target Windows and have a WSUS origin, and
   * sends each one's uid with its current status name.
   */
  private List<ApprovalStatusDto> buildApprovalStatusListForWsusComputers(
      final RemediationPlan remediationPlan) throws PermissionException {
    return remediationService.getRemediationPlanUpdates(remediationPlan.getId()).stream()
        .filter(updateStatus -> updateStatus.getApprovalStatus() != null)
        .filter(updateStatus -> isUpdateForWindows(updateStatus.getUpdatePatch()))
        .filter(updateStatus -> isUpdateOriginFromWsus(updateStatus.getUpdatePatch()))
        .map(
            updateStatus ->
                new ApprovalStatusDto()
                    .setUpdateUid(updateStatus.getUpdatePatch().getUpdateUid())
                    .setStatus(updateStatus.getApprovalStatus().name()))
        .collect(Collectors.toList());
  }

  /**
   * Keeps updates whose previous status is set and differs from the current one, then sends the
   * previous status. Example: previous UNAPPROVED, current APPROVED_INSTALL sends UNAPPROVED.
   */
  private List<ApprovalStatusDto> buildRevertApprovalStatusListForWsusComputers(
      final RemediationPlan remediationPlan) throws PermissionException {
    return remediationService.getRemediationPlanUpdates(remediationPlan.getId()).stream()
        .filter(
            updateStatus ->
                updateStatus.getPreviousApprovalStatus() != null
                    && !updateStatus
                        .getPreviousApprovalStatus()
                        .equals(updateStatus.getApprovalStatus()))
        .filter(updateStatus -> isUpdateForWindows(updateStatus.getUpdatePatch()))
        .filter(updateStatus -> isUpdateOriginFromWsus(updateStatus.getUpdatePatch()))
        .map(
            updateStatus ->
                new ApprovalStatusDto()
                    .setUpdateUid(updateStatus.getUpdatePatch().getUpdateUid())
                    .setStatus(updateStatus.getPreviousApprovalStatus().name()))
        .collect(Collectors.toList());
  }

  /**
   * For each plan update, takes the first result with the same uid and a non-null status before,
   * and stores it as the previous approval status unless it maps to UNKNOWN. All plan updates are
   * then written back in one call. The revert sync reads these values.
   */
  private void updatePreviousStatuses(
      final RemediationPlan plan,
      final WsusSyncTaskResponse wsusSyncTaskResponse) throws PermissionException {
    final List<RemediationPlanUpdateStatus> remediationPlanUpdates =
        remediationService.getRemediationPlanUpdates(plan.getId());

    remediationPlanUpdates.forEach(
        update ->
            wsusSyncTaskResponse.getResults().stream()
                .filter(
                    item ->
                        Objects.equals(
                                item.getUpdateUid(), update.getUpdatePatch().getUpdateUid())
                            && item.getStatusBefore() != null)
                .findFirst()
                .ifPresent(
                    item -> {
                      final ApprovalStatus statusBefore =
                          ApprovalStatus.getFromScriptStatusBefore(item.getStatusBefore());
                      if (statusBefore != ApprovalStatus.UNKNOWN) {
                        update.setPreviousApprovalStatus(statusBefore);
                      }
                    }));

    remediationService.updatePlanUpdates(remediationPlanUpdates);
  }

  /**
   * True when any of the patch's operating systems is Windows.
   */
  private boolean isUpdateForWindows(final UpdatePatch updatePatch) {
    return updatePatch.getOsList().stream().anyMatch(PgOs::isWindowsOs);
  }

  /**
   * True when any origin of the patch is WSUS.
   */
  private boolean isUpdateOriginFromWsus(final UpdatePatch updatePatch) {
    return updatePatch.getOrigins().stream()
        .anyMatch(updateOrigin -> OriginType.WSUS == updateOrigin.getType());
  }

  /**
   * Ids of the endpoint servers of all WSUS endpoints; the sync task runs on each of them.
   */
  private List<Long> getWsusServerIds() {
    return wsusDiscoverySourceService.getAllWsusEndpoints().stream()
        .map(EndpointServer::getId)
        .collect(Collectors.toList());
  }

  /**
   * Reuses the task found by name and built-in script file. Otherwise it creates a PowerShell task
   * and script with the internal script category.
   */
  private AutomationTask getOrCreateWsusStatusSyncTask() {
    AutomationTask wsusSyncTask =
        taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(
            WSUS_SYNC_TASK_NAME, WSUS_SYNC_FILE_NAME);
    if (wsusSyncTask == null) {
      patchingLogger.info("Create script and task for approval status sync with WSUS");

      wsusSyncTask =
          taskHelper.createAutomationTaskOfPowershellType(
              WSUS_SYNC_SCRIPT_NAME,
              WSUS_SYNC_SCRIPT_DESCRIPTION,
              WSUS_SYNC_TASK_NAME,
              WSUS_SYNC_TASK_DESCRIPTION,
              WSUS_SYNC_FILE_NAME,
              null,
              true,
              AutomationScriptCategory.INTERNAL_SCRIPT.createConsumerToApplyCategory());
    }
    return wsusSyncTask;
  }

  /**
   * Result callback for the revert sync, run as the system user. The sync state is found by
   * activity and may be null, so each use is guarded; the plan status is never touched. Any
   * exception marks the agent task item SCRIPT_FAILURE and checks the output for a WSUS timeout.
   * The state, when found, is always saved.
   */
  private void wsusRevertStateSyncTaskResultConsumer(
      final Long agentTaskItemId, final String content) {
    loginTemplate.invokeSecured(
        () -> {
          WsusSyncState state = null;
          RemediationPlan plan = null;

          try {
            AutomationTaskActivity automationTaskActivity =
                automationTaskActivityService.getActivityByAgentTaskItemAndUpdateTransientData(
                    agentTaskItemId);
            AgentTask task = automationTaskActivity.getAgentTaskItem().getTask();
            AgentTaskStatus status = task.getStatus();
            Activity activity = task.getActivity();
            state = this.wsusSyncStateRepository.findByActivity(activity);
            plan = state == null ? null : state.getRemediationPlan();
            final Long planId = plan == null ? null : plan.getId();

            if (status.equals(AgentTaskStatus.COMPLETED)) {
              final boolean automationTaskSuccess =
                  AutomationActivityExitStatus.SUCCESS.equals(
                      automationTaskActivity.getExitStatus());
              // On success the output is parsed only so that malformed JSON reaches the catch
              // block; the parsed response is not used.
              if (automationTaskSuccess) {
                // Do NOT change RP status here for revert

                new ObjectMapper().readValue(content, WsusSyncTaskResponse.class);

                if (state != null) {
                  state.setResultStatus(ResultStatus.OK);
                }
                patchingLogger.info(
                    "WSUS Sync result: Remediation Plan {} Update statuses reverted",
                    planId);
              } else {
                // Do NOT change RP status here for revert

                if (state != null) {
                  state.setResultStatus(ResultStatus.FAILED);
                }
                patchingLogger.error(
                    "WSUS Sync result: Remediation Plan {} Update statuses reverting failed, task status = {}",
                    planId,
                    AgentTaskStatus.COMPLETED);
              }
            } else if (status.equals(AgentTaskStatus.FAILED)) {
              // Do NOT change RP status here for revert
              if (state != null) {
                state.setResultStatus(ResultStatus.FAILED);
              }
              patchingLogger.error(
                  "WSUS Sync result: Remediation Plan {} Update statuses reverting failed, task status = {}",
                  planId,
                  AgentTaskStatus.FAILED);
            }
          } catch (Exception e) {
            if (state != null && plan != null) {
              // Do NOT change RP status here for revert
              state.setResultStatus(ResultStatus.FAILED);
            }
            automationTaskActivityService.setActivityFailedByAgentTaskItemId(
                agentTaskItemId, BranoviaExitCode.SCRIPT_FAILURE.getValue());
            patchingLogger.error("WSUS Sync result: Failed to process output", e);
            wsusTimeoutHandler.checkAndLogWSUSTimeout(content, WSUS_SYNC_TASK_NAME);
          } finally {
            if (state != null) {
              wsusSyncStateRepository.save(state);
            }
          }
          return null;
        },
        userService.readSystemUser());
  }

  /**
   * Result callback for the forward sync, run as the system user. On success the plan goes to
   * WSUS_SYNC_SUCCEEDED, approvals are synced across plans, and the previous statuses from the
   * response are stored. A non-successful or failed task gives FAILED and WSUS_SYNC_FAILED.
   */
  private void wsusSyncTaskResultConsumer(final Long agentTaskItemId, final String content) {
    loginTemplate.invokeSecured(
        () -> {
          WsusSyncState state = null;
          RemediationPlan plan = null;
          try {
            AutomationTaskActivity automationTaskActivity =
                automationTaskActivityService.getActivityByAgentTaskItemAndUpdateTransientData(
                    agentTaskItemId);
            AgentTask task = automationTaskActivity.getAgentTaskItem().getTask();
            AgentTaskStatus status = task.getStatus();
            Activity activity = task.getActivity();
            state = this.wsusSyncStateRepository.findByActivity(activity);
            plan = state.getRemediationPlan();

            if (status.equals(AgentTaskStatus.COMPLETED)) {
              final boolean automationTaskSuccess =
                  AutomationActivityExitStatus.SUCCESS.equals(
                      automationTaskActivity.getExitStatus());
              if (automationTaskSuccess) {
                // The success status is set before the output is parsed. If parsing or storing
                // previous statuses throws, the catch changes the plan to WSUS_SYNC_FAILED.
                remediationService.updateRemediationPlanStatus(
                    plan.getId(), RemediationPlanStatus.WSUS_SYNC_SUCCEEDED);
                remediationService.syncUpdateApprovalStatusCrossRemediationPlans(plan);

                final WsusSyncTaskResponse wsusSyncTaskResponse =
                    new ObjectMapper().readValue(content, WsusSyncTaskResponse.class);

                updatePreviousStatuses(plan, wsusSyncTaskResponse);
                state.setResultStatus(ResultStatus.OK);
                patchingLogger.info(
                    "WSUS Sync result: Remediation Plan {} changed its status to {}",
                    plan.getId(),
                    RemediationPlanStatus.WSUS_SYNC_SUCCEEDED);
              } else {
                state.setResultStatus(ResultStatus.FAILED);
                remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
                patchingLogger.error(
                    "WSUS Sync result: Remediation Plan {} changed its status to {}, task status = {}",
                    plan.getId(),
                    RemediationPlanStatus.WSUS_SYNC_FAILED,
                    AgentTaskStatus.COMPLETED);
              }
            } else if (status.equals(AgentTaskStatus.FAILED)) {
              state.setResultStatus(ResultStatus.FAILED);
              remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
              patchingLogger.error(
                  "WSUS Sync result: Remediation Plan {} changed its status to {}, task status = {}",
                  plan.getId(),
                  RemediationPlanStatus.WSUS_SYNC_FAILED,
                  AgentTaskStatus.FAILED);
            }
          } catch (Exception e) {
            if (state != null && plan != null) {
              state.setResultStatus(ResultStatus.FAILED);
              remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
            }
            automationTaskActivityService.setActivityFailedByAgentTaskItemId(
                agentTaskItemId, BranoviaExitCode.SCRIPT_FAILURE.getValue());
            patchingLogger.error("WSUS Sync result: Failed to process output", e);
            wsusTimeoutHandler.checkAndLogWSUSTimeout(content, WSUS_SYNC_TASK_NAME);
          } finally {
            if (state != null) {
              wsusSyncStateRepository.save(state);
            }
          }
          return null;
        },
        userService.readSystemUser());
  }

  /**
   * Marks the sync state FAILED when one is linked to the activity. Only the forward sync passes
   * updateRpStatus true, which also moves the plan to WSUS_SYNC_FAILED.
   */
  private void wsusSyncTaskFailedConsumer(
      final Long agentTaskItemId, final String content, final boolean updateRpStatus) {
    loginTemplate.invokeSecured(
        () -> {
          AutomationTaskActivity automationTaskActivity =
              automationTaskActivityService.getActivityByAgentTaskItemAndUpdateTransientData(
                  agentTaskItemId);

          Activity activity = automationTaskActivity.getAgentTaskItem().getTask().getActivity();
          WsusSyncState state = this.wsusSyncStateRepository.findByActivity(activity);
          if (state != null) {
            state.setResultStatus(ResultStatus.FAILED);
            this.wsusSyncStateRepository.save(state);
          }
          if (updateRpStatus) {
            remediationService.updateRemediationPlanStatus(
                state.getRemediationPlan().getId(), RemediationPlanStatus.WSUS_SYNC_FAILED);
          }

          patchingLogger.warn(
              "WSUS sync failed for AgentTaskItem: {}, output: {}", agentTaskItemId, content);
          return null;
        },
        userService.readSystemUser());
  }

  /**
   * IN_PROGRESS plans get their open state, or a new one if it was closed. COMPLETED plans reopen
   * only when updates are still not applied. Plans just past a successful or skipped WSUS sync
   * start only when updates exist. Any other status returns null. Writes run in their own
   * transactions, since the caller has none.
   */
  private RemediationPlanExecutionState createExecutionStateIfNeeded(RemediationPlan plan) throws PermissionException {
    RemediationPlanStatus planStatus = plan.getStatus();
    if (planStatus.equals(RemediationPlanStatus.IN_PROGRESS)) {
      RemediationPlanExecutionState rpState =
          stateCache.getByRemediationPlanAndEndTimeIsNull(plan);
      if (rpState == null) {
        patchingLogger.warn(
            "Remediation execution state was unexpectedly closed, creating a new one for plan: {}",
            plan);
        return txExecutor.invoke(() -> createNewRemediationPlanExecutionState(plan));
      } else {
        return rpState;
      }
    }
    if (planStatus.equals(RemediationPlanStatus.COMPLETED)) {
      // ранее завершившийся план пытается стартовать повторно
      int notAppliedUpdates =
          complianceReportService.countNotAppliedUpdates(
              plan, true, plan.isEmergencyPlan(), true);
      if (notAppliedUpdates == 0) {
        return null;
      }
      // The status change and the new state commit together. The checked permission error is
      // rethrown unchecked because the lambda cannot throw it.
      return txExecutor.invoke(() -> {
        try {
          remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.IN_PROGRESS);
        } catch (PermissionException e) {
          throw new RuntimeException(e);
        }
        patchingLogger.info(
            "RP {} went from '{}' to 'In Progress', {} updates to apply",
            plan.getId(),
            planStatus,
            notAppliedUpdates);
        return createNewRemediationPlanExecutionState(plan);
      });
    }
    if (planStatus.equals(RemediationPlanStatus.WSUS_SYNC_SUCCEEDED)
        || planStatus.equals(RemediationPlanStatus.WSUS_SYNC_SKIPPED)) {
      // после успешного или пропущенного WSUS Sync
      int notAppliedUpdates = complianceReportService
              .countNotAppliedUpdates(plan, true, plan.isEmergencyPlan(),false);
      if (notAppliedUpdates == 0) {
        patchingLogger.warn("Plan {} has no patching actions", plan.getId());
        return null;
      } else {
        return txExecutor.invoke(() -> {
          try {
            remediationService.updateRemediationPlanStatus(plan.getId(), RemediationPlanStatus.IN_PROGRESS);
          } catch (PermissionException e) {
            throw new RuntimeException(e);
          }
          patchingLogger.info(
              "RP {} went from '{}' to 'In Progress', {} updates to apply",
              plan.getId(),
              planStatus,
              notAppliedUpdates);
          return createNewRemediationPlanExecutionState(plan);
        });
      }
    } else {
      return null;
    }
  }

  /**
   * Saves one execution context per agent task item, linking the item and its automation run to
   * the plan, task type, scheduler and groups. A null activity is ignored. An item whose endpoint
   * was deleted gets an error message on its run instead of a context.
   */
  @Override
  @PermitAll
  @Transactional
  public void createRemediationPlanExecutionContext(
      Activity activity,
      PgTaskType type,
      RemediationPlan plan,
      Set<ComputerGroup> groups,
      AutomationTaskScheduler taskScheduler) {
    if (activity == null) {
      return;
    }
    // The map exists only when no groups were given. It memoises each endpoint's groups, from the
    // first computer read for that endpoint, and stores null when none exists.
    final Map<EndpointServer, Set<ComputerGroup>> map = groups == null ? new HashMap<>() : null;
    List<AgentTask> tasks = activity.getTasks();

    tasks.forEach(
        task -> {
          task.getItems()
              .forEach(
                  agentTaskItem -> {
                    EndpointServer endpointServer = agentTaskItem.getEndpointServer();

                    if (endpointServer == null) {
                      // не сохраняем, если endpoint удалён
                      automationTaskActivityService.findByAgentTaskItemAndUpdate(
                          agentTaskItem, null, Messages.message("ep.null.error", new String[0]));
                      return;
                    }
                    Set<ComputerGroup> gr = null;
                    if (groups == null) {
                      if (map.containsKey(endpointServer)) {
                        gr = map.get(endpointServer);
                      } else {
                        final List<PgComputer> pgComputers =
                            computerService.readByEndpointServer(endpointServer);
                        if (!pgComputers.isEmpty()) {
                          gr = pgComputers.get(0).getGroups();
                        }
                        map.put(endpointServer, gr);
                      }
                    } else {
                      gr = groups;
                    }
                    final AutomationTaskActivity automationTaskActivity =
                        automationTaskActivityService.getActivityByAgentTaskItemAndUpdateTransientData(
                            agentTaskItem.getId());
                    executionContextService.save(
                        new RemediationPlanExecutionContext()
                            .setAgentTaskItem(agentTaskItem)
                            .setAutomationTaskActivity(automationTaskActivity)
                            .setRemediationPlan(plan)
                            .setTaskType(type)
                            .setTaskScheduler(taskScheduler)
                            .setComputerGroups(gr));
                  });
        });
  }

  /**
   * Cancels the plan as an ITSM cancel when its ticket is CANCELED, which also skips closing the
   * ticket. Returns false when there is no ticket or it has any other status.
   */
  @Override
  @Transactional
  @PermitAll
  public boolean processUnhandledPlanByITSMStatus(RemediationPlan plan)
      throws PermissionException {
    final PgExternalTicket itsmTicket = itsmService.findByRemediationPlan(plan);
    if (itsmTicket != null && itsmTicket.getStatus() == PgExternalTicketStatus.CANCELED) {
      cancelRemediationPlan(plan, true);
      return true;
    }
    return false;
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public boolean isITSMRemediationPlanEnabled() {
    // Reads the ticketing configuration on each call; nothing is cached here.
    return ticketingProvider.readConfigurations().isRemediationPlanEnabled();
  }

  /**
   * Deletes a plan's execution data in dependency order: execution contexts, then workflow states,
   * then execution states. It then clears stateCache and evicts each deleted id from the JPA
   * second-level cache. Each query row holds an execution state id and an optional sync state id.
   * Plans with no execution states stop after the contexts.
   */
  @PermitAll
  @Transactional
  public void onRemediationPlanDeletion(RemediationPlan plan, RemediationPlanSnapshot snapshot) {
    executionContextService.onRemediationPlanDeletion(plan, snapshot);
    final List<Object> ids = remediationPlanExecutionStateRepository.getIdsWithWsusIdsByRemediationPlan(plan);
    final List<Long> rpesIds = new ArrayList<>(ids.size());
    final List<Long> wsusesIds = new LinkedList<>();
    ids.forEach(
        o -> {
          final Object[] obj = (Object[]) o;
          rpesIds.add((Long) obj[0]);
          final Object wsusesId = obj[1];
          if (wsusesId != null) {
            wsusesIds.add((Long) wsusesId);
          }
        });
    if (rpesIds.isEmpty()) {
      return;
    }
    final List<Long> wfesIds = new LinkedList<>();
    maxDbQueryHandler.doWork(
        rpesIds,
        list ->
            wfesIds.addAll(workFlowExecutionStateRepository.getIdsByRemediationPlanExecutionStateIds(list)));
    if (!wfesIds.isEmpty()) {
      maxDbQueryHandler.doWork(wfesIds, list -> workFlowExecutionStateRepository.deleteByIds(list));
      wfesIds.forEach(
          o -> {
            stateCache.clearWfStatesCache(o);
            emf.getCache().evict(WorkFlowExecutionState.class, o);
          });
    }
    maxDbQueryHandler.doWork(rpesIds, list -> remediationPlanExecutionStateRepository.deleteByIds(list));
    rpesIds.forEach(
        o -> {
          stateCache.clearRpStatesCache(o);
          emf.getCache().evict(RemediationPlanExecutionState.class, o);
        });
    wsusesIds.forEach(o -> emf.getCache().evict(WsusSyncState.class, o));
  }

  @Override
  @Transactional
  @PermitAll
  public void retryClosingItsmTickets() {
    // Retrying is skipped entirely while ITSM is disabled.
    if (isITSMRemediationPlanEnabled()) {
      itsmService.retryClosingItsmTickets();
    }
  }
}
