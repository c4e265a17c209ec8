/*
 * Runs a scheduled job that moves remediation plans through their lifecycle on every tick, as the
 * system user. The first tick does one-time setup. For the "JetAgent" product type that setup is
 * the whole job, and later ticks return at once. Otherwise the job runs a fixed sequence of steps
 * after a trial-licence check. Most steps fetch plans by status and pass each one through
 * processHelper, which runs a per-plan consumer, times it, counts failures into exceptionsInCycle,
 * and logs a summary that a step-specific log consumer extends. doReset, exceptionsInCycle and
 * osNamesFilter are shared by all ticks.
 */
package com.branovia.patchgovernance.execution.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.licence.management.model.TrialRestrictionDto;
import com.branovia.licence.management.service.LicenceManagementService;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.services.ComplianceExecutor;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.ComputerComplianceReportDataService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.pg.patchlimit.services.PatchLimitationRulesService;
import com.branovia.pg.slareport.services.RemediationPlanSlaReportService;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * A Spring singleton, so its fields keep their values from one scheduled run to the next rather
 * than being rebuilt per run.
 */
@Component
public class RemediationPlanExecutionJob {
    /**
     * A named logger rather than a class logger, so every line of this job goes to the
     * "branovia-patch-logging" category.
     */
    private final Logger patchingLogger = LoggerFactory.getLogger("branovia-patch-logging");

    @Autowired
    private UserLoginTemplate loginTemplate;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private RemediationPlanExecutionService executionService;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private ComplianceExecutor computerComplianceService;

    @Autowired
    private ComplianceReportService complianceReportService;

    @Autowired
    private ComputerComplianceReportDataService computerComplianceReportDataService;

    /**
     * Optional bean: when none exists this stays null, and the SLA report step is skipped.
     */
    @Autowired(required = false)
    private RemediationPlanSlaReportService slaReportService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private PatchLimitationRulesService patchLimitationRulesService;

    @Autowired
    private LicenceManagementService licenceManagementService;

    @Autowired
    private ComponentInitialization componentInitialization;

    /**
     * True until the first tick finishes its initialization branch. If that branch throws, the
     * flag stays true and the setup is tried again on the next tick.
     */
    private boolean doReset = true;

    /**
     * Set to zero at the start of each processing cycle. Incremented once for each plan that fails
     * and once for each status query that fails. Reported in the "job done" log line.
     */
    private int exceptionsInCycle;

    /**
     * Filled once, on the first non-JetAgent tick, and only when WSUS sync group approval is
     * enabled. It is never cleared afterwards, and it is handed to every setUpdatesStatusForGroups
     * call.
     */
    private final List<OsName> osNamesFilter = new LinkedList<>();

    /**
     * The properties are given in seconds, and the appended "000" turns them into milliseconds.
     * With the defaults this is "15000", a 15 s first delay, and "120000", 120 s from the end of
     * one run to the start of the next.
     */
    @Scheduled(initialDelayString = "${pg.rp.execution.initial.delay.sec:15}000", fixedDelayString = "${pg.rp.execution.delay.sec:120}000")
    public void executeRemediationPlans() {
        try {
            // The JetAgent product only gets compliance repair and initialization once, and never
            // runs plan processing.
            if (branoviaProperties.getProductType().equals("JetAgent")) {
                if (doReset) {
                    computerComplianceService.fixNonExistingCompliance();
                    componentInitialization.run(true);
                    doReset = false;
                }
                return;
            }

            // On the first tick, initialization replaces the compliance repair. Every later tick
            // repairs non-existing compliance instead.
            if (doReset) {
                if (Boolean.TRUE.equals(branoviaProperties.getWsusSyncGroupApprovalEnabled())) {
                    // Collects every OS name that is not of the Windows type, so the group-status
                    // step is told which systems to leave out of the WSUS-group handling.
                    for (OsName name : OsName.values()) {
                        if (!name.isOfOsType(OsName.ALL_WINDOWS)) {
                            osNamesFilter.add(name);
                        }
                    }
                }
                componentInitialization.run(false);
                doReset = false;
            } else {
                computerComplianceService.fixNonExistingCompliance();
            }

            // Checked on every tick after initialization. When trial restrictions apply, the tick
            // ends before the start log, so no plan is touched.
            TrialRestrictionDto licenceRestriction = licenceManagementService.checkIfActionsRestrictedWithTrial();
            if (licenceRestriction.isRestricted()) {
                return;
            }

            exceptionsInCycle = 0;
            long start = System.currentTimeMillis();
            patchingLogger.info("RP execution: job started");

            // All steps run inside one secured invocation as the system user. The lambda returns
            // null only because invokeSecured expects a value. A PermissionException thrown out of
            // a step ends the lambda, and the steps after it don't run this tick.
            loginTemplate.invokeSecured(() -> {
                // Each step queries its own plans when it starts, so status changes made by an
                // earlier step in the list are visible to the steps after it in the same tick.
                // Changing the order changes which plans each step sees.
                deleteOldCancelledPlans();
                validatePatchLimitationFilters();
                closeFinishedActivities();
                processActivitiesOfCancelledPlans();
                processPendingCancel();
                cancelArchived();
                processUnhandledPlansByITSMStatus();
                sendForITSMApproval();
                checkForITSMApproval();
                checkForFailedWsusSyncTasks();
                syncWsusByApprovedRemediationPlanChanges();
                setUpdatesStatusForGroups();
                createPrePatchingWorkflowExecutionActivities();
                createPatchingWorkflowExecutionActivities();
                createPostPatchingWorkflowExecutionActivities();
                moveInProgressPlansToCompleted();
                // Retrying ITSM ticket closure only happens when the property enables it.
                if (branoviaProperties.getItsmTicketPgCloseRetry()) {
                    executionService.retryClosingItsmTickets();
                }
                // Compliance is calculated after all status changes of this tick, so it reflects
                // the latest plan states.
                calculateRemediationPlanCompliance();
                computerComplianceReportDataService.evaluateComputerComplianceReportData();

                // Guards against the optional SLA service being absent.
                if (slaReportService != null) {
                    createSlaReport();
                }

                return null;
            }, systemUserService.readSystemUser());

            patchingLogger.info("RP execution: job done, took={}, exceptions in cycle={}", System.currentTimeMillis() - start, exceptionsInCycle);
        } catch (Exception ex) {
            patchingLogger.error("RP execution: job failed", ex);
        }
    }

    /**
     * Deletes cancelled plans whose cancellation time is older than the configured retention. Each
     * deleted ID is collected for the summary log.
     */
    private void deleteOldCancelledPlans() throws PermissionException {
        List<Long> deleted = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            // A PermissionException here is recorded for that plan only, and the loop goes on to
            // the next plan.
            try {
                remediationService.deleteRemediationPlan(plan.getId(), false);
                deleted.add(plan.getId());
            } catch (PermissionException e) {
                processException("deletion of old cancelled plans", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!deleted.isEmpty()) {
                bld.append("\nDeleted plans: ").append(StringUtils.join(deleted, ','));
            }
        };

        // The cutoff is now minus the retention in days. With a setting of 30 it is now −
        // 2,592,000,000 ms, and only plans cancelled before that instant are fetched.
        Date old = new Date(timeService.readCurrentTimeMs() -
                TimeUnit.DAYS.toMillis(branoviaProperties.getRemediationPlanDeleteCancelledAfterDays()));

        // Calls processHelper directly, so this step writes no "start" line, only the summary.
        processHelper("deletion of old cancelled plans", planConsumer, logConsumer, null,
                remediationService.findAllByCancellationTimeBefore(old));
    }

    /**
     * Any exception from rule validation propagates and stops the remaining steps of the cycle.
     */
    private void validatePatchLimitationFilters() throws PermissionException {
        patchLimitationRulesService.validateRules();
    }

    /**
     * Does nothing unless ITSM integration for remediation plans is enabled.
     */
    private void processUnhandledPlansByITSMStatus() {
        if (!executionService.isITSMRemediationPlanEnabled()) {
            return;
        }

        // Builds the status filter as every status except NEW, COMPLETED and CANCELLED. Any status
        // not named in the switch, including AUTO_CANCELLED, is therefore included.
        RemediationPlanStatus[] values = RemediationPlanStatus.values();
        List<RemediationPlanStatus> statuses = new ArrayList<>(values.length);
        for (RemediationPlanStatus rpStatus : values) {
            switch (rpStatus) {
                case NEW:
                case COMPLETED:
                case CANCELLED:
                    break;

                default:
                    statuses.add(rpStatus);
                    break;
            }
        }

        List<Long> cancelled = new LinkedList<>();
        List<Long> notCancelled = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                // A true result means the plan was cancelled based on its ITSM status, and false
                // means it was left as is.
                if (executionService.processUnhandledPlanByITSMStatus(plan)) {
                    cancelled.add(plan.getId());
                } else {
                    notCancelled.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("unhandled plans by ITSM status", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!cancelled.isEmpty()) {
                bld.append("\nCancelled plans: ").append(StringUtils.join(cancelled, ','));
            }
            if (!notCancelled.isEmpty()) {
                bld.append("\nNot cancelled plans: ").append(StringUtils.join(notCancelled, ','));
            }
        };

        // The collected statuses are turned into an array to feed the varargs query.
        process("unhandled plans by ITSM status", planConsumer, logConsumer, statuses.toArray(new RemediationPlanStatus[0]));
    }

    /**
     * Fetches the plans due for SLA reporting at the current service time. The SLA service is
     * called only when there is at least one plan.
     */
    private void createSlaReport() throws PermissionException {
        List<RemediationPlan> plans = remediationService.getRemediationPlansForSLAReports(timeService.readCurrentDate());
        if (!plans.isEmpty()) {
            slaReportService.checkAndSaveSlaState(plans);
        }
    }

    /**
     * Recalculates compliance for every plan in parallel. Errors in this step are logged but do
     * not add to exceptionsInCycle.
     */
    private void calculateRemediationPlanCompliance() {
        long start = System.currentTimeMillis();
        List<RemediationPlan> remediationPlans = remediationService.readAll();
        if (!remediationPlans.isEmpty()) {
            // A new pool with parallelism 5 is created on each run. Starting the parallel stream
            // from inside this pool makes its tasks run in this pool rather than the common pool,
            // which caps concurrency for this step.
            ForkJoinPool forkJoinPool = new ForkJoinPool(5);
            try {
                // get() blocks until every plan has been processed, so the computer compliance
                // evaluation that follows always sees finished plan results.
                forkJoinPool.submit(() -> {
                    // Each plan gets its own secured invocation as the system user, which reads
                    // the system user once per plan on whichever worker thread handles it.
                    remediationPlans.parallelStream().forEach(rp -> loginTemplate.invokeSecured(() -> {
                        // The per-plan catch keeps one failing plan from stopping the stream, so
                        // the other plans are still calculated.
                        try {
                            complianceReportService.calculateRemediationPlanCompliance(rp);
                        } catch (Exception e) {
                            patchingLogger.error("Cannot calculate remediation plan compliance for {}", rp, e);
                        }

                        return null;
                    }, systemUserService.readSystemUser()));

                }).get();
                patchingLogger.info("Calculate remediation plan compliance for {} plans, took={}", remediationPlans.size(),
                        System.currentTimeMillis() - start);
            } catch (Exception e) {
                patchingLogger.error("Cannot calculate remediation plan compliance", e);
            } finally {
                // Shuts down the pool built for this run so its threads end. This also runs when
                // the step failed.
                forkJoinPool.shutdown();
            }
        } else {
            patchingLogger.info("Calculate remediation plan compliance for 0 plans");
        }
    }

    /**
     * Runs on plans in WSUS_SYNC or WSUS_SYNC_SKIPPED. Each plan is passed together with the
     * non-Windows OS filter built on the first tick.
     */
    private void setUpdatesStatusForGroups() {
        List<Long> processed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                executionService.setUpdatesStatusForGroups(plan, osNamesFilter);
                processed.add(plan.getId());
            } catch (PermissionException e) {
                processException("set updates status for groups", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!processed.isEmpty()) {
                bld.append("\nProcessed plans: ").append(StringUtils.join(processed, ','));
            }
        };

        process("set updates status for groups", planConsumer, logConsumer,
                RemediationPlanStatus.WSUS_SYNC, RemediationPlanStatus.WSUS_SYNC_SKIPPED);
    }

    /**
     * Runs on ITSM_APPROVED and WSUS_SYNC_FAILED plans. A true result means the plan needs a WSUS
     * sync. A false result means only its status was updated.
     */
    private void syncWsusByApprovedRemediationPlanChanges() {
        List<Long> syncWsus = new LinkedList<>();
        List<Long> updateStatus = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.syncWsusByApprovedRemediationPlanChanges(plan)) {
                    syncWsus.add(plan.getId());
                } else {
                    updateStatus.add(plan.getId());
                }
            } catch (JsonProcessingException | PermissionException e) {
                processException("sync WSUS/update status by approved changes", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!syncWsus.isEmpty()) {
                bld.append("\nPlans needed to be synced with WSUS: ").append(StringUtils.join(syncWsus, ','));
            }
            if (!updateStatus.isEmpty()) {
                bld.append("\nPlans with updated status: ").append(StringUtils.join(updateStatus, ','));
            }
        };

        process("sync WSUS/update status by approved changes", planConsumer, logConsumer,
                RemediationPlanStatus.ITSM_APPROVED, RemediationPlanStatus.WSUS_SYNC_FAILED);
    }

    /**
     * The single place where per-plan failures are logged with the plan and counted for the cycle
     * summary.
     */
    private void processException(String logStr, RemediationPlan plan, Exception e) {
        patchingLogger.error("RP execution: {} - failure for plan {}", logStr, plan, e);
        exceptionsInCycle++;
    }

    /**
     * Runs two passes with the same result lists: first over WSUS_SYNC plans, then over COMPLETED
     * plans.
     */
    private void checkForFailedWsusSyncTasks() {
        List<Long> failed = new LinkedList<>();
        List<Long> notFailed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.checkForFailedWsusSyncTasksForSynced(plan)) {
                    failed.add(plan.getId());
                } else {
                    notFailed.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("check for Failed Wsus Sync tasks", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!failed.isEmpty()) {
                bld.append("\nPlans with failed sync: ").append(StringUtils.join(failed, ','));
            }
            if (!notFailed.isEmpty()) {
                bld.append("\nPlans with not failed sync: ").append(StringUtils.join(notFailed, ','));
            }
        };

        // The summary log is written inside this call, so the lists can be safely cleared right
        // after it.
        process("check plan for WSUS sync failure for synced", planConsumer, logConsumer, RemediationPlanStatus.WSUS_SYNC);

        // Clearing is required because the second pass's consumers append to the same lists.
        // Without it, IDs from the first pass would show up again in the second summary.
        failed.clear();
        notFailed.clear();

        // This consumer has no own catch. Any exception it throws is caught and counted by
        // processHelper under the second pass's log string.
        planConsumer = plan -> {
            if (executionService.checkForFailedWsusSyncTasksForCompleted(plan)) {
                failed.add(plan.getId());
            } else {
                notFailed.add(plan.getId());
            }
        };

        logConsumer = bld -> {
            if (!failed.isEmpty()) {
                bld.append("\nCompleted plans with failed sync: ").append(StringUtils.join(failed, ','));
            }
            if (!notFailed.isEmpty()) {
                bld.append("\nCompleted plans with not failed sync: ").append(StringUtils.join(notFailed, ','));
            }
        };

        process("check plan for WSUS sync failure for completed", planConsumer, logConsumer, RemediationPlanStatus.COMPLETED);
    }

    /**
     * Polls ITSM for plans in SENT_FOR_ITSM_APPROVAL. A true result is logged as approved or
     * rejected, and false as still waiting.
     */
    private void checkForITSMApproval() {
        List<Long> approved = new LinkedList<>();
        List<Long> notProcessed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.checkForITSMApproval(plan)) {
                    approved.add(plan.getId());
                } else {
                    notProcessed.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("check for ITSM approval", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!approved.isEmpty()) {
                bld.append("\nApproved or rejected plans: ").append(StringUtils.join(approved, ','));
            }
            if (!notProcessed.isEmpty()) {
                bld.append("\nNot processed plans: ").append(StringUtils.join(notProcessed, ','));
            }
        };

        process("check for ITSM approval", planConsumer, logConsumer, RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL);
    }

    /**
     * Handles PENDING plans. Every plan whose call does not throw counts as processed, whether
     * ITSM is enabled or not. The enabled flag is passed to the service and also written to the
     * summary log.
     */
    private void sendForITSMApproval() {
        List<Long> processed = new LinkedList<>();

        // Check here to avoid calling this method for every plan
        boolean remediationPlanEnabled = executionService.isITSMRemediationPlanEnabled();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                executionService.sendForITSMApproval(plan, remediationPlanEnabled);
                processed.add(plan.getId());
            } catch (PermissionException e) {
                processException("send for ITSM approval", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            bld.append("\nITSM integration for RP is ").append(remediationPlanEnabled ? "enabled" : "disabled");
            if (!processed.isEmpty()) {
                bld.append("\nProcessed plans: ").append(StringUtils.join(processed, ','));
            }
        };

        process("send for ITSM approval", planConsumer, logConsumer, RemediationPlanStatus.PENDING);
    }

    /**
     * Runs on IN_PROGRESS, WSUS_SYNC_SUCCEEDED, WSUS_SYNC_SKIPPED and COMPLETED plans. A true
     * result means pre-patching activities were created for the plan.
     */
    private void createPrePatchingWorkflowExecutionActivities() {
        List<Long> processed = new LinkedList<>();
        List<Long> notProcessed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.createPrePatchingWorkflowExecutionActivities(plan)) {
                    processed.add(plan.getId());
                } else {
                    notProcessed.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("pre-patching activities", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!processed.isEmpty()) {
                bld.append("\nCreated pre-patching activities for plans: ").append(StringUtils.join(processed, ','));
            }
            if (!notProcessed.isEmpty()) {
                bld.append("\nNot created pre-patching activities for plans: ").append(StringUtils.join(notProcessed, ','));
            }
        };

        // Sorts the plans in place, newest first, by approval time or by creation time when there
        // is no approval. For example, a plan approved at 10:00 comes after an unapproved plan
        // created at 11:00. Collections that are not lists are returned in their given order.
        Function<Collection<RemediationPlan>, Collection<RemediationPlan>> plansMutator = plans -> {
            if (plans instanceof List) {
                ((List<RemediationPlan>) plans).sort(Comparator
                        .comparing((RemediationPlan plan) -> plan.getApprovalTime() == null
                                        ? plan.getCreationTime() : plan.getApprovalTime()).reversed());
            }

            return plans;
        };

        process("pre-patching activities", planConsumer, logConsumer, plansMutator,
                RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.WSUS_SYNC_SUCCEEDED,
                RemediationPlanStatus.WSUS_SYNC_SKIPPED, RemediationPlanStatus.COMPLETED);
    }

    /**
     * Creates patching activities for IN_PROGRESS, PENDING_CANCEL and PENDING_CANCEL_ARCHIVE
     * plans, in the order the query returns them.
     */
    private void createPatchingWorkflowExecutionActivities() {
        List<Long> processed = new LinkedList<>();
        List<Long> notProcessed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.createPatchingWorkflowExecutionActivities(plan)) {
                    processed.add(plan.getId());
                } else {
                    notProcessed.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("patching activities", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!processed.isEmpty()) {
                bld.append("\nCreated patching activities for plans: ").append(StringUtils.join(processed, ','));
            }
            if (!notProcessed.isEmpty()) {
                bld.append("\nNot created patching activities for plans: ").append(StringUtils.join(notProcessed, ','));
            }
        };

        process("patching activities", planConsumer, logConsumer,
                RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);
    }

    /**
     * Uses the same statuses as the patching step. Its consumer has no own catch, so failures are
     * counted through processHelper.
     */
    private void createPostPatchingWorkflowExecutionActivities() {
        List<Long> processed = new LinkedList<>();
        List<Long> notProcessed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            if (executionService.createPostPatchingWorkflowExecutionActivities(plan)) {
                processed.add(plan.getId());
            } else {
                notProcessed.add(plan.getId());
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!processed.isEmpty()) {
                bld.append("\nCreated post-patching activities for plans: ").append(StringUtils.join(processed, ','));
            }
            if (!notProcessed.isEmpty()) {
                bld.append("\nNot created post-patching activities for plans: ").append(StringUtils.join(notProcessed, ','));
            }
        };

        process("post-patching activities", planConsumer, logConsumer,
                RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);
    }

    /**
     * Convenience overload for a status query with no reordering of the plans.
     */
    private void process(String logStr,
                         Consumer<RemediationPlan> planConsumer,
                         Consumer<StringBuilder> logConsumer,
                         RemediationPlanStatus... statuses) {
        process(logStr, planConsumer, logConsumer, null, statuses);
    }

    /**
     * The shared loop behind every plan step. It runs the consumer for each plan, keeps the
     * fastest and slowest successful plan with their IDs, and logs one summary line that the log
     * consumer extends.
     */
    private void processHelper(String logStr,
                         Consumer<RemediationPlan> planConsumer,
                         Consumer<StringBuilder> logConsumer,
                         Function<Collection<RemediationPlan>, Collection<RemediationPlan>> plansMutator,
                         Collection<RemediationPlan> plans) {
        // An empty input logs only a short "0 plans" line and never calls the log consumer.
        if (plans.isEmpty()) {
            patchingLogger.info("RP execution: {} - end. 0 plans", logStr);
            return;
        }

        // -1 marks that no plan has been timed yet. If every plan fails, the summary shows
        // minTime=-1 and both IDs as 0.
        long minTime = -1;
        long maxTime = 0;
        long minTimePlanId = 0;
        long maxTimePlanId = 0;
        long allStart = System.currentTimeMillis();

        // The mutator runs before the loop. Whatever it returns is what gets iterated and counted
        // in the summary.
        if (plansMutator != null) {
            plans = plansMutator.apply(plans);
        }

        for (RemediationPlan plan : plans) {
            // Only plans whose consumer returns normally update the min and max. A failed plan's
            // time is discarded.
            long time = System.currentTimeMillis();
            try {
                planConsumer.accept(plan);
                time = System.currentTimeMillis() - time;
                // The first success sets both extremes. After that a plan updates at most one of
                // them. For example, times of 5, 12 and 3 ms give max=12 after the second plan and
                // min=3 after the third.
                if (minTime == -1) {
                    maxTime = time;
                    minTime = time;
                    minTimePlanId = maxTimePlanId = plan.getId();
                } else if (time > maxTime) {
                    maxTime = time;
                    maxTimePlanId = plan.getId();
                } else if (time < minTime) {
                    minTime = time;
                    minTimePlanId = plan.getId();
                }
            } catch (Exception e) {
                processException(logStr, plan, e);
            }
        }

        // The total time covers the mutator and all plans, measured from before the sort.
        StringBuilder bld = new StringBuilder(1024);
        bld.append("RP execution: ").append(logStr).append(" - end. ")
                .append(plans.size()).append(" plans. Time=").append(System.currentTimeMillis() - allStart)
                .append(", minTime=").append(minTime)
                .append(" for ID=").append(minTimePlanId)
                .append(", maxTime=").append(maxTime)
                .append(" for ID=").append(maxTimePlanId);
        // Log consumers append their ID lists after the timing figures, each on a new line.
        if (logConsumer != null) {
            logConsumer.accept(bld);
        }
        patchingLogger.info(bld.toString());
    }

    /**
     * Overload for callers that already hold the plans: it logs the start and runs them
     * unmodified.
     */
    private void process(String logStr,
                         Consumer<RemediationPlan> planConsumer,
                         Consumer<StringBuilder> logConsumer,
                         Collection<RemediationPlan> plans) {
        patchingLogger.info("RP execution: {} - start", logStr);
        processHelper(logStr, planConsumer, logConsumer, null, plans);
    }

    /**
     * Logs the start, then queries by status. A failed query is logged once as a failure for all
     * plans and counted as one exception.
     */
    private void process(String logStr,
                         Consumer<RemediationPlan> planConsumer,
                         Consumer<StringBuilder> logConsumer,
                         Function<Collection<RemediationPlan>, Collection<RemediationPlan>> plansMutator,
                         RemediationPlanStatus... statuses) {
        patchingLogger.info("RP execution: {} - start", logStr);
        try {
            List<RemediationPlan> plans = remediationService.getRemediationPlansByStatus(statuses);
            processHelper(logStr, planConsumer, logConsumer, plansMutator, plans);
        } catch (PermissionException e) {
            patchingLogger.error("RP execution: {} - failure for all plans", logStr, e);
            exceptionsInCycle++;
        }
    }

    /**
     * Closes finished activities for IN_PROGRESS and pending-cancel plans, and splits the outcome
     * by the status each plan had when fetched.
     */
    private void closeFinishedActivities() {
        List<Long> inProgressClosed = new LinkedList<>();
        List<Long> inProgressNotClosed = new LinkedList<>();
        List<Long> pendingCancelClosed = new LinkedList<>();
        List<Long> pendingCancelNotClosed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            // The status is read before the service call so the grouping uses the fetched status,
            // even if the call changes it.
            RemediationPlanStatus oldStatus = plan.getStatus();
            try {
                boolean res = executionService.closeFinishedActivities(plan);
                if (res) {
                    // Any status other than IN_PROGRESS, meaning PENDING_CANCEL or
                    // PENDING_CANCEL_ARCHIVE here, is grouped as pending cancellation.
                    if (oldStatus == RemediationPlanStatus.IN_PROGRESS) {
                        inProgressClosed.add(plan.getId());
                    } else {
                        pendingCancelClosed.add(plan.getId());
                    }
                } else {
                    if (oldStatus == RemediationPlanStatus.IN_PROGRESS) {
                        inProgressNotClosed.add(plan.getId());
                    } else {
                        pendingCancelNotClosed.add(plan.getId());
                    }
                }
            } catch (PermissionException e) {
                processException("Close finished activities", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!inProgressClosed.isEmpty()) {
                bld.append("\nClosed for plans that were in progress: ").append(StringUtils.join(inProgressClosed, ','));
            }
            if (!pendingCancelClosed.isEmpty()) {
                bld.append("\nClosed for plans that were pending cancellation: ")
                        .append(StringUtils.join(pendingCancelClosed, ','));
            }
            if (!inProgressNotClosed.isEmpty()) {
                bld.append("\nNot closed for plans that were in progress: ")
                        .append(StringUtils.join(inProgressNotClosed, ','));
            }
            if (!pendingCancelNotClosed.isEmpty()) {
                bld.append("\nNot closed for plans that were pending cancellation: ")
                        .append(StringUtils.join(pendingCancelNotClosed, ','));
            }
        };

        process("Close finished activities", planConsumer, logConsumer,
                RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);
    }

    /**
     * The unprocessed activity data is fetched once as a map from plan to a collection of triples.
     * A PermissionException from that fetch propagates and stops the rest of the cycle.
     */
    private void processActivitiesOfCancelledPlans() throws PermissionException {
        Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> map =
                remediationService.getUnprocessedActivitiesDataOfCancelledPlans();

        // The plans come from this map's own key set, so each lookup finds its entry. The consumer
        // has no catch, so failures are counted by processHelper.
        Consumer<RemediationPlan> planConsumer = plan -> executionService.processActivitiesOfCancelledPlan(plan, map.get(plan));

        // The log lists every key in the map, including plans whose processing failed.
        Consumer<StringBuilder> logConsumer = bld -> bld.append("\nProcessed activities for cancelled plans: ")
                .append(map.keySet().stream().map(rp -> rp.getId().toString()).collect(Collectors.joining(",")));

        // An empty map logs "0 plans", and the log consumer is not called.
        process("Process activities of cancelled plans", planConsumer, logConsumer, map.keySet());
    }

    /**
     * Tries to complete plans that are IN_PROGRESS or in any WSUS sync end state (succeeded,
     * skipped or failed). A true result means the plan was moved to completed.
     */
    private void moveInProgressPlansToCompleted() {
        List<Long> processed = new LinkedList<>();
        List<Long> notProcessed = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.moveInProgressPlansToCompleted(plan)) {
                    processed.add(plan.getId());
                } else {
                    notProcessed.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("move to completed", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!processed.isEmpty()) {
                bld.append("\nPlans moved to completed: ").append(StringUtils.join(processed, ','));
            }
            if (!notProcessed.isEmpty()) {
                bld.append("\nPlans not moved to completed: ").append(StringUtils.join(notProcessed, ','));
            }
        };

        process("move to completed", planConsumer, logConsumer,
                RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.WSUS_SYNC_SUCCEEDED, RemediationPlanStatus.WSUS_SYNC_SKIPPED,
                RemediationPlanStatus.WSUS_SYNC_FAILED);
    }

    /**
     * Handles PENDING_CANCEL and PENDING_CANCEL_ARCHIVE plans. A true result means the
     * cancellation went through.
     */
    private void processPendingCancel() {
        List<Long> cancelled = new LinkedList<>();
        List<Long> notCancelled = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                if (executionService.processPendingCancel(plan)) {
                    cancelled.add(plan.getId());
                } else {
                    notCancelled.add(plan.getId());
                }
            } catch (PermissionException e) {
                processException("pending cancellation", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!cancelled.isEmpty()) {
                bld.append("\nCancelled plans: ").append(StringUtils.join(cancelled, ','));
            }
            if (!notCancelled.isEmpty()) {
                bld.append("\nNot cancelled plans: ").append(StringUtils.join(notCancelled, ','));
            }
        };

        process("pending cancellation", planConsumer, logConsumer, RemediationPlanStatus.PENDING_CANCEL, RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);
    }

    /**
     * Auto-cancels archived plans that are not already cancelled or auto-cancelled.
     */
    private void cancelArchived() {
        List<Long> cancelled = new LinkedList<>();
        List<Long> notCancelled = new LinkedList<>();

        Consumer<RemediationPlan> planConsumer = plan -> {
            try {
                // The status is checked again per plan. Archived plans already cancelled or
                // auto-cancelled land in neither list, but they still count in the summary total.
                if (plan.isArchived() &&
                        plan.getStatus() != RemediationPlanStatus.CANCELLED &&
                        plan.getStatus() != RemediationPlanStatus.AUTO_CANCELLED) {
                    if (executionService.autoCancelRemediationPlan(plan, false)) {
                        cancelled.add(plan.getId());
                    } else {
                        notCancelled.add(plan.getId());
                    }
                }
            } catch (PermissionException e) {
                processException("canceling archived", plan, e);
            }
        };

        Consumer<StringBuilder> logConsumer = bld -> {
            if (!cancelled.isEmpty()) {
                bld.append("\nCancelled plans: ").append(StringUtils.join(cancelled, ','));
            }
            if (!notCancelled.isEmpty()) {
                bld.append("\nNot cancelled plans: ").append(StringUtils.join(notCancelled, ','));
            }
        };

        // The plans come from a dedicated archived-plan query rather than a status query, and
        // processHelper is called directly, so no "start" line is logged.
        List<RemediationPlan> plans = remediationService.findArchivedRemediationPlans();
        processHelper("canceling archived", planConsumer, logConsumer, null, plans);
    }
}
