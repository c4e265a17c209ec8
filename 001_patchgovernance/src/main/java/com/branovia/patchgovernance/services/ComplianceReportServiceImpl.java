/*
 * Computes and stores compliance reports for remediation plans: counts of applied, not applied,
 * in-progress and failed actions, compliant and non-compliant device counts and a completion
 * fraction, built from repository counts over the plan's computers and updates.
 * calculateComplianceReport does all the arithmetic. getComplianceReportWrapper returns the stored
 * report or computes and saves it on first request, while overall-compliance reports are
 * recomputed on every call and never saved. calculateRemediationPlanCompliance recomputes a plan
 * and copies the new values onto the stored row. The partitioned variant pairs whole-plan figures
 * with figures limited to the caller's endpoint scope, and the remaining methods pass device and
 * update counts to the repository, switching to separate queries when a NEW plan has no
 * remediation cycle with steps.
 */
package com.branovia.patchgovernance.services;

import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.IGNORED_MISSING;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.IN_PROGRESS;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.NEW;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.REJECTED;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.RemediationPlanComplianceRepository;
import com.branovia.patchgovernance.repositories.RemediationPlanUpdateStatusRepository;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComplianceReportServiceImpl implements ComplianceReportService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ComputerUpdateStatusRepository computerUpdateStatusRepository;
    @Autowired
    private RemediationPlanUpdateStatusRepository remediationPlanUpdateStatusRepository;
    /**
     * Injected lazily, so Spring hands in a proxy and the real service bean is resolved on the
     * first call rather than when this bean is built.
     */
    @Autowired
    @Lazy
    private RemediationService remediationService;
    @Autowired
    private TimeService timeService;
    @Autowired
    private RemediationPlanComplianceRepository remediationPlanComplianceRepository;

    private ScopeByServersUtil scopeByServersUtil;

    /**
     * Setter injection; returning this lets the call be chained.
     */
    @Autowired
    public ComplianceReportServiceImpl setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
        return this;
    }

    /**
     * Pairs a report with a flag meaning nothing could be counted, either because no plan computer
     * was in scope or because no update qualified. The fields are mutable because
     * getComplianceReportWrapper swaps in a re-read report after a duplicate-key save.
     */
    private static class ComplianceReportWrapper {
        private ComplianceReport complianceReport;
        private boolean emptyReport;

        private ComplianceReportWrapper(ComplianceReport complianceReport, boolean emptyReport) {
            this.complianceReport = complianceReport;
            this.emptyReport = emptyReport;
        }
    }

    /**
     * Method calculates compliance report for the given scope
     *
     * @param plan                  remediation plan
     * @param overallCompliance     overall compliance
     * @param scope                 scope
     * @return the calculated report, flagged as empty when there is nothing to report
     */
    private ComplianceReportServiceImpl.ComplianceReportWrapper calculateComplianceReport(RemediationPlan plan,
                                                                                          boolean overallCompliance,
                                                                                          Collection<Long> scope) {
        Long remediationPlanId = plan.getId();
        // Only the plan id and sync time are set here, so a report returned early as empty carries
        // no counts.
        ComplianceReport complianceReport = new ComplianceReport()
                .setRemediationPlanId(remediationPlanId)
                .setLastSyncTime(timeService.readCurrentDate());

        // Holds computer ids, while the scope is matched against endpoint ids, so callers pass
        // endpoint ids as the scope and a null scope keeps every plan computer.
        List<Long> planComputers = new LinkedList<>();
        // Only take computers within scope
        List<RemediationPlanComputerComplianceDataDto> dataHolders = remediationService.getRemediationPlanComputerComplianceDataHolders(plan);
        dataHolders.forEach(h -> {
            if (scope == null || scope.contains(h.getEndpointId())) {
                planComputers.add(h.getComputerId());
            }
        });

        // Flagged empty so callers such as getComplianceReportPartitioned can skip user-scoped
        // figures.
        if (planComputers.isEmpty()) { // The scope has no computers from the plan's scope
            return new ComplianceReportWrapper(complianceReport, true);
        }

        List<RemediationPlanUpdateComplianceDataDto> planUpdateStatuses = this.remediationPlanUpdateStatusRepository.getRemediationPlanUpdates(remediationPlanId);

        // NEW and REJECTED plans keep every update row; any other status keeps only rows that have
        // an approval status.
        boolean planWOApprovalStatuses = plan.getStatus().equals(REJECTED) || plan.getStatus().equals(NEW);
        if (!planWOApprovalStatuses) {
            planUpdateStatuses = planUpdateStatuses.stream().filter(planUpdate -> planUpdate.getApprovalStatus() != null).collect(Collectors.toList());
        }

        if (planUpdateStatuses.isEmpty()) { // nothing to do
            return new ComplianceReportWrapper(complianceReport, true);
        }

        // All kept update ids feed the total and in-progress counts, whatever their approval
        // status.
        List<Long> planUpdates = planUpdateStatuses.stream().map(RemediationPlanUpdateComplianceDataDto::getUpdateId).collect(Collectors.toList());
        List<Long> requiredForInstallPlanUpdates = new LinkedList<>(), requiredForRemovePlanUpdates = new LinkedList<>();

        // For NEW or REJECTED plans every update counts as one to install. Otherwise updates are
        // split by approval status, and an update with any other status appears only in the total,
        // never in the applied or not-applied counts.
        if (planWOApprovalStatuses) {
            requiredForInstallPlanUpdates = planUpdates;
        } else {
            for (RemediationPlanUpdateComplianceDataDto planUpdate : planUpdateStatuses) {
                String approvalStatus = planUpdate.getApprovalStatus();
                if (ApprovalStatus.APPROVED_INSTALL.name().equals(approvalStatus)) {
                    requiredForInstallPlanUpdates.add(planUpdate.getUpdateId());
                } else if (ApprovalStatus.APPROVED_REMOVE.name().equals(approvalStatus)) {
                    requiredForRemovePlanUpdates.add(planUpdate.getUpdateId());
                }
            }
        }

        List<Object> objects;
        int installedUpdatesCount, notInstalledCount;
        EndpointUpdateStatus[] endpointUpdateStatuses;
        // Overall compliance also counts IGNORED_MISSING rows, both in the total below and as not
        // applied among install targets.
        if (overallCompliance) {
            endpointUpdateStatuses = new EndpointUpdateStatus[]{INSTALLED, MISSING, IGNORED_MISSING};
        } else {
            endpointUpdateStatuses = new EndpointUpdateStatus[]{INSTALLED, MISSING};
        }
        // Each returned row is an Object array whose element 0 is a count; element 1, read further
        // down, is the status name.
        objects = computerUpdateStatusRepository.countByComputersAndUpdatesAndNotFailedAndStatuses(
                remediationPlanId,
                planComputers,
                planUpdates,
                false,
                endpointUpdateStatuses);

        int allUpdatesNumber = 0;
        // Sums every status row into the denominator, e.g. rows of 7 INSTALLED and 13 MISSING give
        // allUpdatesNumber 20.
        for (Object obj : objects) {
            Object[] arr = (Object[]) obj;
            allUpdatesNumber += JpaUtil.castToInteger(arr[0]);
        }

        installedUpdatesCount = notInstalledCount = 0;
        // Skipped when there are no install targets, leaving both install counts at zero.
        if (!requiredForInstallPlanUpdates.isEmpty()) {
            objects = computerUpdateStatusRepository.countByComputersAndUpdatesAndNotFailedAndStatuses(
                    remediationPlanId,
                    planComputers,
                    requiredForInstallPlanUpdates,
                    true,
                    endpointUpdateStatuses);
            // With rows of 7 INSTALLED and 3 MISSING this gives installedUpdatesCount 7 and
            // notInstalledCount 3; under overall compliance an IGNORED_MISSING row is added to
            // notInstalledCount as well.
            for (Object obj : objects) {
                Object[] arr = (Object[]) obj;
                int value = JpaUtil.castToInteger(arr[0]);
                // For updates to install, INSTALLED rows are applied and the remaining status rows
                // are summed as not applied.
                if (EndpointUpdateStatus.INSTALLED.name().equals(arr[1])) {
                    installedUpdatesCount = value;
                } else {
                    notInstalledCount += value;
                }
            }
        }

        int removedUpdatesCount = 0, notRemovedCount = 0;
        if (!requiredForRemovePlanUpdates.isEmpty()) {
            // For removal targets the statuses are fixed to INSTALLED and MISSING whatever the
            // overallCompliance flag is, and their meaning flips: an update still INSTALLED is not
            // yet removed, and a MISSING one has been removed.
            objects = computerUpdateStatusRepository.countByComputersAndUpdatesAndNotFailedAndStatuses(
                    remediationPlanId,
                    planComputers,
                    requiredForRemovePlanUpdates,
                    true,
                    INSTALLED,
                    MISSING);
            for (Object obj : objects) {
                Object[] arr = (Object[]) obj;
                int value = JpaUtil.castToInteger(arr[0]);
                if (EndpointUpdateStatus.INSTALLED.name().equals(arr[1])) {
                    notRemovedCount = value;
                } else {
                    removedUpdatesCount = value;
                }
            }
        }

        // Only installs count toward completion; removals do not enter the numerator. Seven
        // installed out of 20 gives 0.35, and with no rows the value stays 0 instead of dividing
        // by zero.
        float completedUpdates = 0;
        if (allUpdatesNumber != 0) {
            completedUpdates = (float) installedUpdatesCount / allUpdatesNumber;
        }
        complianceReport.setCompletedPercents(completedUpdates);

        // Failures are counted per plan and computer, not limited to the kept update ids.
        int failedUpdatesCount = computerUpdateStatusRepository.countByRpAndComputerInAndFailureReasonNotNull(
                plan.getId(),
                planComputers);

        int inProgressUpdatesCount = 0;
        // Only the first returned row is read for the in-progress count; with no rows the count
        // stays 0.
        objects = computerUpdateStatusRepository.countByComputersAndUpdatesAndNotFailedAndStatuses(
                remediationPlanId,
                planComputers,
                planUpdates,
                true,
                IN_PROGRESS);
        if (!objects.isEmpty()) {
            Object[] arr = (Object[]) objects.get(0);
            inProgressUpdatesCount = JpaUtil.castToInteger(arr[0]);
        }

        // Compliant devices are derived as applicable minus non-compliant, e.g. 50 applicable and
        // 12 non-compliant give a compliant quantity of 38.
        int nonCompliantDevices = remediationPlanUpdateStatusRepository.countNotUpdatedDevices(
                plan, true, true, planComputers, overallCompliance).intValue();
        complianceReport.setNonCompliantQty(nonCompliantDevices);
        int applicableDevices = remediationPlanUpdateStatusRepository.countApplicableComputers(plan, planComputers, overallCompliance).intValue();
        complianceReport.setCompliantQty(applicableDevices - nonCompliantDevices);

        // Install and removal sides are merged, e.g. 7 installed plus 2 removed give 9 applied
        // actions, and 3 missing installs plus 1 update still present give 4 not applied.
        complianceReport.setNotAppliedActions(notInstalledCount + notRemovedCount)
                .setInProgressActions(inProgressUpdatesCount)
                .setAppliedActions(installedUpdatesCount + removedUpdatesCount)
                .setFailedActions(failedUpdatesCount);
        return new ComplianceReportWrapper(complianceReport, false);
    }

    /**
     * Method returns compliance report for the given remediation plan. Compliance report is stored in remediation plan
     * compliance table and created on-the-fly if not exists.
     *
     * @param overallCompliance     overall compliance
     * @return compliance report
     */
    private ComplianceReportServiceImpl.ComplianceReportWrapper getComplianceReportWrapper(Long remediationPlanId, boolean overallCompliance) throws PermissionException {
        // A null id fails here with an exception before any repository is touched.
        Validate.notNull(remediationPlanId, "Remediation plan id cannot be NULL");
        // Overall-compliance reports are computed fresh on every call and never written to the
        // compliance table.
        if (overallCompliance) {
            return calculateComplianceReport(remediationService.read(remediationPlanId), true, null);
        }
        // A stored report is returned as non-empty even if it was saved from an empty calculation.
        ComplianceReport complianceReport = remediationPlanComplianceRepository.findByRemediationPlanId(remediationPlanId);
        if (complianceReport != null) { // it's there if exists
            return new ComplianceReportWrapper(complianceReport, false);
        }
        // Reached only when no row exists yet; the result is saved even when the calculation came
        // back empty.
        ComplianceReportWrapper wrapper = calculateComplianceReport(remediationService.read(remediationPlanId), false, null);
        try {
            // A concurrent request for the same plan may insert the row first; that case is
            // handled below by re-reading the stored row.
            wrapper.complianceReport = remediationPlanComplianceRepository.save(wrapper.complianceReport); // We might get DB "duplicate key" error here if we have LOTs of concurrency on this code
        } catch (Exception e) {
            // Duplicate keys are detected only through the exception message text; any other
            // failure is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains("duplicate key")) {
                this.logger.warn("Compliance report for remediation plan {} already exists", remediationPlanId);
                wrapper.complianceReport = remediationPlanComplianceRepository.findByRemediationPlanId(remediationPlanId);
                // The re-read row replaces the computed one, so it is reported as non-empty like
                // any stored report.
                wrapper.emptyReport = false;
            } else {
                throw e;
            }
        }
        return wrapper;
    }

    @Override
    @PermitAll
    @Transactional
    public ComplianceReport getComplianceReport(Long remediationPlanId, boolean overallCompliance) throws PermissionException {
        return getComplianceReportWrapper(remediationPlanId, overallCompliance).complianceReport;
    }

    @Override
    @PermitAll
    @Transactional
    public RPComplianceReportPartitionedDto getComplianceReportPartitioned(Long remediationPlanId, boolean overallCompliance) throws PermissionException {
        // Whole-plan figures come first and are cached unless overall compliance is requested.
        ComplianceReportWrapper allCrw = getComplianceReportWrapper(remediationPlanId, overallCompliance);
        // An empty whole-plan report returns without looking up the user's scope or adding user
        // data.
        if (allCrw.emptyReport) {
            return new RPComplianceReportPartitionedDto().setEmptyReport(true).setAllData(allCrw.complianceReport);
        }
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
        // When the user's scope is forbidden or covers smart groups, only the whole-plan data is
        // returned, together with the scope's endpoint ids.
        if (allUserEndpointsScope.isForbidden() || allUserEndpointsScope.managesSmartGroups()) {
            return new RPComplianceReportPartitionedDto().setEpScope(allUserEndpointsScope.getEpIds()).setAllData(allCrw.complianceReport);
        }
        // Otherwise the figures are recomputed for the user's endpoint ids; this per-user report
        // is returned but never saved.
        ComplianceReportWrapper userWrapper = calculateComplianceReport(remediationService.read(remediationPlanId), overallCompliance, allUserEndpointsScope.getEpIds());
        return new RPComplianceReportPartitionedDto()
                .setEpScope(allUserEndpointsScope.getEpIds())
                .setAllData(allCrw.complianceReport)
                .setUserData(userWrapper.complianceReport);
    }

    @Override
    @PermitAll
    @Transactional
    public void calculateRemediationPlanCompliance(RemediationPlan rp) {
        // Always recomputes the non-overall report over the full plan scope, then inserts or
        // refreshes the stored row.
        updateComplianceReport(calculateComplianceReport(rp, false, null).complianceReport);
    }

    /**
     * Inserts the computed report when no row exists, but only if the plan still exists; otherwise
     * it copies each changed count onto the loaded row. No save is called in the update branch, so
     * the new values reach the database only through the loaded entity within the caller's
     * transaction.
     */
    private void updateComplianceReport(final ComplianceReport notPersistedReport) {
        final Long remediationPlanId = notPersistedReport.getRemediationPlanId();
        ComplianceReport complianceReport = remediationPlanComplianceRepository.findByRemediationPlanId(remediationPlanId);

        if (complianceReport == null) {
            // validateIdsExist returning an empty list is taken to mean the plan was deleted, and
            // then nothing is written.
            if (!this.remediationService.validateIdsExist(Collections.singletonList(remediationPlanId)).isEmpty()) {
                remediationPlanComplianceRepository.save(notPersistedReport); // we save it as calculated
            } else {
                this.logger.warn("Cannot save remediation plan compliance report, RP {} was deleted", remediationPlanId);
            }
        } else { // update fields
            // Each field is set only when its value differs, so unchanged counts leave the entity
            // untouched.
            if (!Objects.equals(complianceReport.getCompletedPercents(), notPersistedReport.getCompletedPercents())) {
                complianceReport.setCompletedPercents(notPersistedReport.getCompletedPercents());
            }
            if (!Objects.equals(complianceReport.getCompliantQty(), notPersistedReport.getCompliantQty())) {
                complianceReport.setCompliantQty(notPersistedReport.getCompliantQty());
            }
            if (!Objects.equals(complianceReport.getNonCompliantQty(), notPersistedReport.getNonCompliantQty())) {
                complianceReport.setNonCompliantQty(notPersistedReport.getNonCompliantQty());
            }
            if (!Objects.equals(complianceReport.getInProgressActions(), notPersistedReport.getInProgressActions())) {
                complianceReport.setInProgressActions(notPersistedReport.getInProgressActions());
            }
            if (!Objects.equals(complianceReport.getAppliedActions(), notPersistedReport.getAppliedActions())) {
                complianceReport.setAppliedActions(notPersistedReport.getAppliedActions());
            }
            if (!Objects.equals(complianceReport.getFailedActions(), notPersistedReport.getFailedActions())) {
                complianceReport.setFailedActions(notPersistedReport.getFailedActions());
            }
            if (!Objects.equals(complianceReport.getNotAppliedActions(), notPersistedReport.getNotAppliedActions())) {
                complianceReport.setNotAppliedActions(notPersistedReport.getNotAppliedActions());
            }
            // The sync time is refreshed on every update, even when no count changed.
            complianceReport.setLastSyncTime(notPersistedReport.getLastSyncTime());
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(RemediationPlan plan, PgComputer computer, boolean skipMwCheck) {
        // Single-computer form; failures are included, and the last two flags passed to the
        // repository are false.
        return this.remediationPlanUpdateStatusRepository.getCountRequiredActionsAndAffectedComputers(plan.getId(), true, Collections.singletonList(computer.getId()), skipMwCheck, false, false);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long planId, List<Long> computers, boolean skipMwCheck) {
        return this.remediationPlanUpdateStatusRepository.getCountRequiredActionsAndAffectedComputers(planId, true, computers, skipMwCheck, false, false);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public int countNotAppliedUpdates(RemediationPlan plan, boolean includeFailed, boolean skipMwCheck, boolean toLog) {
        // A null plan counts as zero not-applied updates.
        if (plan == null) {
            return 0;
        }

        List<RemediationPlanComputerComplianceDataDto> computers = this.remediationService.getRemediationPlanComputerComplianceDataHolders(plan);
        List<Long> compIds = computers.stream().map(RemediationPlanComputerComplianceDataDto::getComputerId).collect(Collectors.toList());

        // Counts across every plan computer, with the UI flag false.
        return this.countNotAppliedUpdates(plan, includeFailed, skipMwCheck, compIds, false, toLog);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public int countNotAppliedUpdates(RemediationPlan plan, boolean includeFailed, boolean skipMwCheck, List<Long> compIds, boolean forUI, boolean toLog) {
        // An empty computer list returns 0 without querying the repository.
        if (compIds.isEmpty()) {
            return 0;
        }
        int requiredUpdatesCount;
        // A NEW plan without a remediation cycle that has steps uses a separate count query; every
        // other plan uses the first value of the required-actions pair.
        if (plan.getStatus().equals(NEW) && !this.isRemediationCycleIsSet(plan)) {
            requiredUpdatesCount = this.remediationPlanUpdateStatusRepository.countRequiredUpdatesForComputersByNewPlan(plan, compIds).intValue();
        } else {
            requiredUpdatesCount = this.remediationPlanUpdateStatusRepository.getCountRequiredActionsAndAffectedComputers(plan.getId(), includeFailed, compIds, skipMwCheck, forUI, toLog).getFirst();
        }

        return requiredUpdatesCount;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public int countNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected) {
        // A null plan counts as zero devices.
        if (plan == null) {
            return 0;
        }

        List<RemediationPlanComputerComplianceDataDto> remediationPlanComputerComplianceDataDtos = remediationService.getRemediationPlanComputerComplianceDataHolders(plan);
        List<Long> compIds = remediationPlanComputerComplianceDataDtos.stream().map(RemediationPlanComputerComplianceDataDto::getComputerId).collect(Collectors.toList());

        return countNotUpdatedDevices(plan, includeFailed, includeNotConnected, compIds);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public int countNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected, List<Long> compIds) {
        // The last argument to the repository is false here, whereas calculateComplianceReport
        // passes its overallCompliance flag in that position.
        return this.remediationPlanUpdateStatusRepository.countNotUpdatedDevices(plan, includeFailed, includeNotConnected, compIds, false).intValue();
    }

    /**
     * Not part of the interface overrides; with a null plan an empty list is returned.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected) {
        if (plan == null) {
            return Collections.emptyList();
        }

        List<PgComputer> computers = this.remediationService.getRemediationPlanComputers(plan);
        return this.readNotUpdatedDevices(plan, includeFailed, includeNotConnected, computers);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected, List<PgComputer> computers) {
        // A null plan or a null or empty computer list returns an immutable empty list.
        if (plan == null || computers == null || computers.isEmpty()) {
            return Collections.emptyList();
        }

        List<PgComputer> notUpdatedComputers;
        // Query choice order: NEW plans without cycle steps first, then the query that includes
        // failures, then the plain query.
        if (plan.getStatus().equals(NEW) && !this.isRemediationCycleIsSet(plan)) {
            notUpdatedComputers = this.remediationPlanUpdateStatusRepository.findNotUpdatedComputersByNewPlan(plan, computers);
        } else if (includeFailed) {
            notUpdatedComputers = this.remediationPlanUpdateStatusRepository.findNotUpdatedComputersInclFailed(plan, computers);
        } else {
            notUpdatedComputers = this.remediationPlanUpdateStatusRepository.findNotUpdatedComputers(plan, computers);
        }

        if (!includeNotConnected) {
            // Removes computers with no endpoint server or a link state other than CONNECTED,
            // which modifies the list returned by the repository in place.
            notUpdatedComputers.removeIf(pgComputer -> pgComputer.getEndpointServer() == null || !VLinkState.CONNECTED.equals(pgComputer.getEndpointServer().getVlinkState()));
        }

        return notUpdatedComputers;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readNotUpdatedDevicesIds(RemediationPlan plan) {
        if (plan == null) {
            return Collections.emptyList();
        }
        // Outside the NEW-without-cycle case this always uses the query that includes failed
        // updates.
        if (plan.getStatus().equals(NEW) && !this.isRemediationCycleIsSet(plan)) {
            return this.remediationPlanUpdateStatusRepository.findNotUpdatedComputersIdsByNewPlan(plan.getId());
        } else {
            return this.remediationPlanUpdateStatusRepository.findNotUpdatedComputersIdsInclFailed(plan.getId());
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatus> readRequiredUpdateStatusesForComputers(RemediationPlan plan, boolean includeFailed, List<PgComputer> computers) {
        // No null checks are made here, unlike the other read methods.
        if (includeFailed) {
            return this.remediationPlanUpdateStatusRepository.findRequiredUpdatesForComputersInclFailed(plan, computers);
        } else {
            return this.remediationPlanUpdateStatusRepository.findRequiredUpdatesForComputers(plan, computers);
        }
    }

    /**
     * True only when the plan has a remediation cycle and the service reports that this cycle has
     * steps.
     */
    private boolean isRemediationCycleIsSet(RemediationPlan remediationPlan) {
        final RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
        return remediationCycle != null && this.remediationService.hasRemediationCycleSteps(remediationCycle.getId());
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public PatchingStatusDto createPatchingStatusDto(ComplianceReport complianceReport) {
        // Copies only the four action counts; the completion fraction and device counts are not
        // carried over.
        PatchingStatusDto patchingStatusDto = new PatchingStatusDto();
        patchingStatusDto.setNotAppliedActions(complianceReport.getNotAppliedActions());
        patchingStatusDto.setInProgressActions(complianceReport.getInProgressActions());
        patchingStatusDto.setFailedActions(complianceReport.getFailedActions());
        patchingStatusDto.setAppliedActions(complianceReport.getAppliedActions());
        return patchingStatusDto;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public RemediationPlanStatus resolveStatus(RemediationPlan remediationPlan) {
        RemediationPlanStatus status = remediationPlan.getStatus();
        // A COMPLETED plan is shown as WAITING_FOR_EXECUTION when it still has not-applied updates
        // and not-updated devices, failures and unconnected devices included. The device count
        // runs only if the update count is above zero.
        if (RemediationPlanStatus.COMPLETED == status && countNotAppliedUpdates(remediationPlan, true, true, false) > 0 && countNotUpdatedDevices(remediationPlan, true, true) > 0) {
            return RemediationPlanStatus.WAITING_FOR_EXECUTION;
        } else {
            return status;
        }

    }

    @Override
    @PermitAll
    @Transactional
    public void deleteByRemediationPlan(RemediationPlan plan) {
        // Removes the stored report, so the next non-overall request computes and saves a new one.
        this.remediationPlanComplianceRepository.deleteByRemediationPlanId(plan.getId());
    }

}
