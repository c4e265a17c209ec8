/*
 * Converts remediation plans between their stored entities and the DTOs used by the board view and
 * by reports, pulling extra figures from compliance, remediation and ticketing services.
 * convertToDto reloads a plan by id and derives a simplified board (kanban) status from the stored
 * status. It may show a completed plan as waiting for execution, and fills compliance and
 * applicable-work counts only for the statuses that need them. toRemediationPlanEntity builds a
 * new entity with notifications and a cycle in which each saved filter is expanded into one step
 * per computer group, and toRemediationCycleDto folds those steps back into one per saved filter
 * and workflow. convertToReportDto builds a flat report row with endpoint name lists, status text
 * and a board column, and no state is kept between calls.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.dtos.CycleStepDto;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.RemediationCycleDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanNotification;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.repositories.RemediationPlanUpdateStatusRepository;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.ComputerComplianceReportDataService;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.utils.EmailUtil;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.dto.RemediationPlanReportDto;
import com.branovia.reports.dto.RemediationPlanReportDto.RequireAttentionRPReportDto;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RemediationPlanConverter {

    /**
     * Set through setComputerGroupService rather than by field injection; used only when client
     * cycle steps are turned back into entities, to expand a saved filter into its computer
     * groups.
     */
    private ComputerGroupsService computerGroupService;

    @Lazy
    @Autowired
    private ComplianceReportService complianceReportService;

    @Autowired
    private WorkFlowService workFlowService;

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Lazy
    @Autowired
    private ComputerComplianceReportDataService complianceReportDataService;

    @Lazy
    @Autowired
    private RemediationService remediationService;

    @Autowired
    private RemediationPlanUpdateStatusRepository remediationPlanUpdateStatusRepository;

    @Autowired
    private ComputerComplianceService complianceService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    /**
     * Selected by bean name; translates ITSM template system ids to display names for the DTO and
     * back again for the entity.
     */
    @Qualifier("CompositeTicketingProvider")
    @Autowired
    private TicketingProvider ticketingProvider;

    private static final Logger logger = LoggerFactory.getLogger(RemediationPlanConverter.class);

    @Autowired
    public void setComputerGroupService(final ComputerGroupsService computerGroupService)
    {
        this.computerGroupService = computerGroupService;
    }

    /**
     * Convenience overload: converts by the plan's id with no sparse hiding and no approval
     * checks. A null canManage is treated as DO_NOT_CARE, which makes the DTO's canManage flag
     * false.
     */
    @Transactional(readOnly = true)
    public RemediationPlanDto convertToDto(RemediationPlan remediationPlan, CanManageEntity canManage) throws PermissionException {
        return this.convertToDto(remediationPlan.getId(), false, false, canManage == null ? CanManageEntity.DO_NOT_CARE : canManage);
    }

    /**
     * Builds the board DTO for one plan, read fresh through remediationService. sparseHidden lets
     * archived plans that are not in progress come back with only header fields and the
     * sparseHidden flag. checkHasUnapprovedPatches adds two extra service lookups per plan.
     */
    @Transactional(readOnly = true)
    public RemediationPlanDto convertToDto(final Long remediationPlanId, final boolean sparseHidden, final boolean checkHasUnapprovedPatches, final CanManageEntity canManage) throws PermissionException {
        RemediationPlan remediationPlan = remediationService.read(remediationPlanId);
        // canManage is true only for MANAGE, and it is set before the try block, so it is present
        // even if the conversion below fails.
        RemediationPlanDto remediationPlanDto = new RemediationPlanDto().setCanManage(canManage == CanManageEntity.MANAGE);

        // Any exception in this block is logged and swallowed, and the partly filled DTO is still
        // returned: fields set before the failing step keep their values, later ones are left
        // unset.
        try {
            remediationPlanDto.setId(remediationPlan.getId());
            remediationPlanDto.setName(remediationPlan.getName());
            remediationPlanDto.setCreatedBy(remediationPlan.getCreatedBy().getFullName());
            remediationPlanDto.setCreatedTime(remediationPlan.getCreationTime().getTime());
            if (remediationPlan.getAutoRPRule() != null) {
                remediationPlanDto.setAutoRPRuleName(remediationPlan.getAutoRPRule().getName());
            }
            // Notification settings are copied only when the plan has a notification record;
            // otherwise all those DTO fields are left unset.
            if (remediationPlan.getNotification() != null) {
                RemediationPlanNotification notification = remediationPlan.getNotification();
                remediationPlanDto.setSendNotifications(notification.getSendCompletionNotification());
                remediationPlanDto.setAdditionalNotifications(notification.getCompletionNotificationEmails());
                remediationPlanDto.setCompletionNotificationsFromSetup(notification.getCompletionNotificationFromSetup());
                remediationPlanDto.setSendActivationNotifications(notification.getSendActivationNotification());
                remediationPlanDto.setActivationNotificationsRecipients(notification.getActivationNotificationEmails());
                remediationPlanDto.setActivationNotificationFromSetup(notification.getActivationNotificationFromSetup());
                remediationPlanDto.setCancellationNotificationEmails(notification.getCancellationNotificationEmails());
                remediationPlanDto.setCancellationNotificationFromSetup(notification.getCancellationNotificationFromSetup());
                remediationPlanDto.setSendCancellationNotification(notification.getSendCancellationNotification());
            }
            remediationPlanDto.setArchived(remediationPlan.isArchived());

            // kanbanStatus is the simplified status the board shows (see
            // convertToRemediationPlanClientStatus), while rpStatus keeps the stored value; both
            // may be overridden below.
            RemediationPlanStatus rpStatus = remediationPlan.getStatus();
            RemediationPlanStatus kanbanStatus = convertToRemediationPlanClientStatus(rpStatus);
            // Both locals stay null unless the plan is COMPLETED. They are filled in that branch
            // and reused by the applicable-counts block further down, so the holders are not
            // loaded twice.
            List<RemediationPlanComputerComplianceDataDto> remediationPlanComputerComplianceDataDtos = null;
            Integer[] notUpdated = null;
            // A completed plan that still has work to run is reported as WAITING_FOR_EXECUTION and
            // placed in the PENDING column. It is also un-archived in the DTO so it stays visible,
            // while the stored entity is left unchanged.
            if (rpStatus == RemediationPlanStatus.COMPLETED) {
                remediationPlanComputerComplianceDataDtos = remediationService.getRemediationPlanComputerComplianceDataHolders(remediationPlan);
                notUpdated = remediationService.isWaitingForExecutionHelper(remediationPlan, remediationPlanComputerComplianceDataDtos);
                if (remediationService.isWaitingForExecution(remediationPlan, remediationPlanComputerComplianceDataDtos)) {
                    rpStatus = RemediationPlanStatus.WAITING_FOR_EXECUTION;
                    kanbanStatus = RemediationPlanStatus.PENDING;
                    remediationPlanDto.setArchived(false);
                }
            }
            remediationPlanDto.setKanbanStatus(kanbanStatus);
            remediationPlanDto.setRpStatus(rpStatus);

            // Early exit for the sparse view: an archived plan whose board and stored statuses are
            // both not IN_PROGRESS gets only the fields set so far. A completed plan promoted
            // above is no longer archived, so it never takes this path.
            if (sparseHidden && remediationPlanDto.isArchived() &&
                    remediationPlanDto.getKanbanStatus() != RemediationPlanStatus.IN_PROGRESS &&
                    remediationPlanDto.getRpStatus() != RemediationPlanStatus.IN_PROGRESS)
                return remediationPlanDto.setSparseHidden(true);

            // The fields from here on are filled only for plans that were not sparse-hidden.
            remediationPlanDto.setDescription(remediationPlan.getDescription());
            remediationPlanDto.setEmergencyPlan(remediationPlan.isEmergencyPlan());
            remediationPlanDto.setActivationTime(remediationPlan.getActivationTime());
            if (remediationPlan.getSlaStartDate() != null)
                remediationPlanDto.setSlaStartDate(remediationPlan.getSlaStartDate().getTime());
            if (remediationPlan.getSlaEndDate() != null)
                remediationPlanDto.setSlaEndDate(remediationPlan.getSlaEndDate().getTime());
            remediationPlanDto.setCreationType(remediationPlan.getCreationType());
            // Asks the repository whether any update in this plan is critical; the report row uses
            // the same check.
            remediationPlanDto.setCriticalPlan(remediationPlanUpdateStatusRepository.hasCriticalUpdateForPlan(remediationPlan));
            // Null when the plan has no cycle; otherwise entity steps are folded to one DTO step
            // per saved filter and workflow.
            remediationPlanDto.setRemediationCycle(toRemediationCycleDto(remediationPlan.getRemediationCycle()));
            remediationPlanDto.setModifiedBy(remediationPlan.getModifiedBy().getFullName());
            remediationPlanDto.setModifiedTime(remediationPlan.getModificationTime().getTime());
            remediationPlanDto.setErrMsg(remediationPlan.getErrMsg());
            remediationPlanDto.setCancelledBy(remediationPlan.getCancelledBy());
            // The entity stores a template system id; the client gets the display name, the
            // reverse of what toRemediationPlanEntity does.
            remediationPlanDto.setItsmTemplate(ticketingProvider.convertTemplateSysIdToName(remediationPlan.getItsmTemplateSysId()));
            // Sequence fields are filled only for plans in a sequence; the order is passed through
            // as stored, unlike the report's bracketed text, which adds one.
            if (remediationPlan.getSequenceRemediationPlan() != null) {
                SequencePlan sequencePlan = remediationPlan.getSequenceRemediationPlan().getSequencePlan();
                remediationPlanDto.setSequenceId(sequencePlan.getId());
                remediationPlanDto.setSequenceOrder(remediationPlan.getSequenceRemediationPlan().getOrder());
                remediationPlanDto.setSequenceSize(sequencePlan.getSequenceRemediationPlans().size());
                remediationPlanDto.setSequenceName(sequencePlan.getName());
                remediationPlanDto.setSequenceStatus(sequencePlan.getStatus().name());
            }

            // Compliance figures are read only for the statuses rpHasComplianceNumbers accepts.
            // Device status counts come from the lightweight query, but the compliant and
            // non-compliant totals are then replaced by the compliance report's own figures.
            if (rpHasComplianceNumbers(kanbanStatus)) {
                ComplianceReport complianceReport = complianceReportService.getComplianceReport(remediationPlan.getId(), false);
                DevicesComplianceDto devicesComplianceDto = complianceReportDataService.getLightweightComputerStatusQty(remediationPlan);
                devicesComplianceDto.setCompliantQty(complianceReport.getCompliantQty());
                devicesComplianceDto.setNonCompliantQty(complianceReport.getNonCompliantQty());
                remediationPlanDto.setDevicesCompliance(devicesComplianceDto);
                PatchingStatusDto patchingStatusDto = complianceReportService.createPatchingStatusDto(complianceReport);
                remediationPlanDto.setPatchingStatus(patchingStatusDto);
                remediationPlanDto.setCompletedPercent(complianceReport.getCompletedPercents());
            }

            // New, pending (including plans promoted to waiting for execution) and rejected plans
            // show how much work is still applicable: updates not yet applied and devices still
            // needing them.
            if (kanbanStatus == RemediationPlanStatus.NEW
                    || kanbanStatus == RemediationPlanStatus.PENDING
                    || kanbanStatus == RemediationPlanStatus.REJECTED) {
                // Reuse the holders loaded in the COMPLETED branch when present; otherwise load
                // them now.
                if (remediationPlanComputerComplianceDataDtos == null) {
                    remediationPlanComputerComplianceDataDtos = remediationService.getRemediationPlanComputerComplianceDataHolders(remediationPlan);
                }
                List<Long> compIds = null;
                // When set, notUpdated holds the updates count at index 0 and the devices count at
                // index 1, and each null index falls back to a fresh count over the plan's
                // computer ids. Example: notUpdated = {5, null} sets 5 updates directly and counts
                // devices through the service.
                if (notUpdated == null || notUpdated[0] == null)
                {
                    compIds = remediationPlanComputerComplianceDataDtos.stream()
                            .map(RemediationPlanComputerComplianceDataDto::getComputerId)
                            .collect(Collectors.toList());
                    remediationPlanDto.setApplicableUpdatesCnt(countNotAppliedUpdates(remediationPlan, compIds));
                } else {
                    remediationPlanDto.setApplicableUpdatesCnt(notUpdated[0]);
                }

                if (notUpdated == null || notUpdated[1] == null)
                {
                    // compIds is built at most once; it already exists when index 0 also needed a
                    // recount.
                    if(compIds == null) {
                        compIds = remediationPlanComputerComplianceDataDtos.stream()
                                .map(RemediationPlanComputerComplianceDataDto::getComputerId)
                                .collect(Collectors.toList());
                    }
                    remediationPlanDto.setApplicableComputersCnt(countNotUpdatedDevices(remediationPlan, compIds));
                } else {
                    remediationPlanDto.setApplicableComputersCnt(notUpdated[1]);
                }
            }

            // Optional because each flag costs a separate service query for the plan.
            if(checkHasUnapprovedPatches)
            {
                remediationPlanDto.setHasUnapprovedPatches(remediationService.checkRPHasUnapprovedPatches(remediationPlan.getId()));
                remediationPlanDto.setHasApprovedPatches(remediationService.checkRPHasApprovedPatches(remediationPlan.getId()));
            }
        } catch (Exception e)
        {
            logger.error("Cannot convert RP with ID=" + remediationPlan.getId(), e);
        }
        return remediationPlanDto;
    }

    /**
     * Counts devices still lacking updates for the plan, limited to compIds, with both boolean
     * flags passed as true.
     */
    private int countNotUpdatedDevices(RemediationPlan remediationPlan, List<Long> compIds) {
        return complianceReportService.countNotUpdatedDevices(remediationPlan, true, true, compIds);
    }

    /**
     * Counts updates not yet applied for the plan, limited to compIds, with the flag values passed
     * to the service as given.
     */
    private int countNotAppliedUpdates(RemediationPlan remediationPlan, List<Long> compIds) {
        return complianceReportService.countNotAppliedUpdates(remediationPlan, true, true, compIds, true, false);
    }

    /**
     * Maps stored workflow statuses to the smaller set the board shows: SENT_FOR_ITSM_APPROVAL
     * becomes PENDING, the WSUS sync statuses and ITSM_APPROVED become IN_PROGRESS, and anything
     * else is returned unchanged. Example: WSUS_SYNC_FAILED gives IN_PROGRESS, CANCELLED stays
     * CANCELLED. A null status throws NullPointerException at the first equals call.
     */
    private RemediationPlanStatus convertToRemediationPlanClientStatus(final RemediationPlanStatus status)
    {
        if(status.equals(RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL))
            return RemediationPlanStatus.PENDING;
        else if(status.equals(RemediationPlanStatus.WSUS_SYNC) ||
                status.equals(RemediationPlanStatus.WSUS_SYNC_SUCCEEDED) ||
                status.equals(RemediationPlanStatus.WSUS_SYNC_SKIPPED) ||
                status.equals(RemediationPlanStatus.ITSM_APPROVED) ||
                status.equals(RemediationPlanStatus.WSUS_SYNC_FAILED))
            return RemediationPlanStatus.IN_PROGRESS;

        return status;
    }

    /**
     * Builds a new entity from client input; id, creator and timestamps are not set here. The
     * stored status is taken from the DTO's kanbanStatus, not its rpStatus.
     */
    RemediationPlan toRemediationPlanEntity(RemediationPlanDto rpDto) {
        RemediationPlan remediationPlan = new RemediationPlan();
        remediationPlan.setStatus(rpDto.getKanbanStatus());
        remediationPlan.setCreationType(rpDto.getCreationType());
        remediationPlan.setName(rpDto.getName());
        remediationPlan.setDescription(rpDto.getDescription());
        remediationPlan.setEmergencyPlan(rpDto.isEmergencyPlan());
        remediationPlan.setArchived(rpDto.isArchived());

        RemediationPlanNotification notification = new RemediationPlanNotification();
        notification.setSendCompletionNotification(rpDto.isSendNotifications());
        // Each recipient list passes through EmailUtil.validateEmails before it is stored on the
        // notification.
        notification.setCompletionNotificationEmails(EmailUtil.validateEmails(rpDto.getAdditionalNotifications()));
        notification.setCompletionNotificationFromSetup(rpDto.isCompletionNotificationsFromSetup());
        notification.setSendActivationNotification(rpDto.isSendActivationNotifications());
        notification.setActivationNotificationEmails(EmailUtil.validateEmails(rpDto.getActivationNotificationsRecipients()));
        notification.setActivationNotificationFromSetup(rpDto.isActivationNotificationFromSetup());
        notification.setSendCancellationNotification(rpDto.isSendCancellationNotification());
        notification.setCancellationNotificationEmails(EmailUtil.validateEmails(rpDto.getCancellationNotificationEmails()));
        notification.setCancellationNotificationFromSetup(rpDto.isCancellationNotificationFromSetup());
        remediationPlan.setNotification(notification);
        // SLA dates travel as epoch milliseconds in the DTO (convertToDto sends getTime()) and
        // become Date objects here; a null leaves the entity's date unset.
        if (rpDto.getSlaStartDate() != null)
            remediationPlan.setSlaStartDate(new Date(rpDto.getSlaStartDate()));
        if (rpDto.getSlaEndDate() != null)
            remediationPlan.setSlaEndDate(new Date(rpDto.getSlaEndDate()));

        RemediationCycleDto rcDto = rpDto.getRemediationCycle();
        RemediationCycle rc = null;
        // A missing cycle DTO leaves the plan with a null cycle.
        if (rcDto != null) {
            rc = toRemediationCycleEntity(rcDto);
        }
        remediationPlan.setRemediationCycle(rc);
        // The template display name from the client is turned back into the system id the entity
        // stores.
        remediationPlan.setItsmTemplateSysId(ticketingProvider.convertTemplateNameToSysId(rpDto.getItsmTemplate()));
        return remediationPlan;
    }

    /**
     * Turns the entity cycle into its client form. Entity steps exist one per computer group, so
     * steps from one saved filter collapse into one DTO step per (saved filter id, workflow id)
     * pair, and the first step seen supplies order and maintenance window. Steps whose group has
     * no saved filter are skipped.
     */
    private RemediationCycleDto toRemediationCycleDto(RemediationCycle remediationCycle) {
        if (remediationCycle == null) {
            return null;
        }
        // Records pairs already emitted; Pair compares by value, so repeated id pairs are
        // detected.
        Set<Pair<Long, Long>> smartGroupIds = new HashSet<>();
        RemediationCycleDto remediationCycleDto = new RemediationCycleDto();

        // Steps keep the entity's list order.
        List<CycleStepDto> steps = new LinkedList<>();
        List<CycleStep> cycleSteps = remediationCycle.getSteps();
        if (cycleSteps != null) {
            for (CycleStep cycleStep : cycleSteps) {
                SavedFilter savedFilter = cycleStep.getGroup().getSavedFilter();
                if (savedFilter == null) {
                    continue;
                }
                Long smartGroupId = savedFilter.getId();
                Long workflowId = cycleStep.getWorkFlow().getId();

                // Set.add returns false for a pair already present. Example: groups A and B from
                // saved filter 7 with workflow 3 yield one step; filter 7 with workflow 4 yields a
                // second.
                if (!smartGroupIds.add(Pair.of(smartGroupId, workflowId))) {
                    continue;
                }

                CycleStepDto cycleStepDto = new CycleStepDto();
                cycleStepDto.setComputerGroupId(savedFilter.getId());
                cycleStepDto.setWorkflowId(workflowId);
                cycleStepDto.setOrder(cycleStep.getOrderNumber());
                MaintenanceWindow cycleMaintenanceWindow = cycleStep.getMaintenanceWindow();
                // A step without a maintenance window sends a null id to the client.
                Long maintenanceWindowId = cycleMaintenanceWindow != null ? cycleMaintenanceWindow.getId() : null;
                cycleStepDto.setMaintenanceWindowId(maintenanceWindowId);

                steps.add(cycleStepDto);
            }
        }

        remediationCycleDto.setCycleSteps(steps);
        return remediationCycleDto;
    }

    /**
     * Rebuilds entity steps from client steps: each DTO step's saved filter is read and expanded
     * into one CycleStep per computer group, all sharing that step's workflow, order and
     * maintenance window. A null group or a workflow id that reads as null is logged and that
     * group is skipped instead of failing the whole conversion.
     */
    private RemediationCycle toRemediationCycleEntity(RemediationCycleDto cycleDto) {
        RemediationCycle remediationCycle = new RemediationCycle();
        List<CycleStepDto> stepDtos = cycleDto.getCycleSteps();
        List<CycleStep> cycleSteps = new LinkedList<>();
        if (stepDtos != null) {
            for (CycleStepDto stepDto : stepDtos) {
                // The saved filter's computer groups drive the inner loop, so a filter with three
                // groups produces three entity steps.
                for (ComputerGroup computerGroup : computerGroupService.readSavedFilter(stepDto.getComputerGroupId(), true).getComputerGroups()) {
                    CycleStep step = new CycleStep();
                    if (computerGroup == null) {
                        logger.error("Wrong value in computer group id argument: {}", stepDto.getComputerGroupId());
                        continue;
                    }
                    // The workflow is read once per computer group, inside the inner loop.
                    WorkFlow workFlow = workFlowService.read(stepDto.getWorkflowId());
                    if (workFlow == null) {
                        logger.error("Wrong value in workflow id argument: {}", stepDto.getWorkflowId());
                        continue;
                    }
                    // A null maintenance window id means no window; otherwise the window is looked
                    // up by id.
                    MaintenanceWindow maintenanceWindow = stepDto.getMaintenanceWindowId() != null ? maintenanceWindowService.getMaintenanceWindow(stepDto.getMaintenanceWindowId()) : null;
                    step.setGroup(computerGroup);
                    step.setWorkFlow(workFlow);
                    step.setOrderNumber(stepDto.getOrder());
                    step.setMaintenanceWindow(maintenanceWindow);
                    cycleSteps.add(step);
                }
            }
        }

        remediationCycle.setSteps(cycleSteps);
        return remediationCycle;
    }

    /**
     * True for the statuses whose plans have compliance figures: IN_PROGRESS, COMPLETED, PENDING,
     * CANCELLED, AUTO_CANCELLED and the two pending-cancel statuses. NEW and REJECTED, among
     * others, return false.
     */
    private boolean rpHasComplianceNumbers(RemediationPlanStatus kanbanStatus) {
        return (kanbanStatus == RemediationPlanStatus.IN_PROGRESS) ||
                (kanbanStatus == RemediationPlanStatus.COMPLETED) ||
                (kanbanStatus == RemediationPlanStatus.PENDING) ||
                (kanbanStatus == RemediationPlanStatus.PENDING_CANCEL) ||
                (kanbanStatus == RemediationPlanStatus.PENDING_CANCEL_ARCHIVE) ||
                (kanbanStatus == RemediationPlanStatus.CANCELLED) ||
                (kanbanStatus == RemediationPlanStatus.AUTO_CANCELLED);
    }

    /**
     * Builds one report row from the entity passed in, without reloading it.
     * requireAttentionIndexMap maps a require-attention pretty name to an index that keys the
     * exemptions map; a name missing from it gets a null key.
     */
    public RemediationPlanReportDto convertToReportDto(final RemediationPlan remediationPlan, Map<String, Integer> requireAttentionIndexMap) throws PermissionException {
        RemediationPlanReportDto reportDto = new RemediationPlanReportDto();
        reportDto.setId(remediationPlan.getId());
        reportDto.setName(remediationPlan.getName());
        reportDto.setDescription(remediationPlan.getDescription());
        reportDto.setArchived(remediationPlan.isArchived());
        if (remediationPlan.getAutoRPRule() != null) {
            reportDto.setAutoRPRuleName(remediationPlan.getAutoRPRule().getName());
        }
        RemediationPlanType creationType = remediationPlan.getCreationType();
        if (creationType == RemediationPlanType.AUTOMATIC) {
            reportDto.setAutoGenerated(true);
        }
         reportDto.setCritical(remediationPlanUpdateStatusRepository.hasCriticalUpdateForPlan(remediationPlan));
        reportDto.setEmergency(remediationPlan.isEmergencyPlan());
        // Collects the distinct maintenance window names across all steps, sorted by the TreeSet.
        // Steps without a window are ignored, and the field is set only when the cycle has at
        // least one step.
        RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
        if (remediationCycle != null) {
            List<CycleStep> steps = remediationCycle.getSteps();
            if (steps != null && !steps.isEmpty()) {
            	Set<String> mws = new TreeSet<>();
            	steps.forEach(s -> {
                if (s.getMaintenanceWindow() != null)
            		mws.add(s.getMaintenanceWindow().getName());
            	});
                reportDto.setEmergencyMW(mws);
            }
        }

        reportDto.setCreatedBy(remediationPlan.getCreatedBy().getFullName());
        reportDto.setCreationTime(remediationPlan.getCreationTime());
        reportDto.setActivationTime(remediationPlan.getActivationTime());
        reportDto.setSlaStartDate(remediationPlan.getSlaStartDate());
        reportDto.setSlaEndDate(remediationPlan.getSlaEndDate());
        // inSequence is the only sequence field set for every plan; the other two are set only
        // when it is true.
        reportDto.setInSequence(remediationPlan.getSequenceRemediationPlan() != null);

        if (remediationPlan.getSequenceRemediationPlan() != null) {
            SequencePlan sequencePlan = remediationPlan.getSequenceRemediationPlan().getSequencePlan();
            // Shows order + 1 over the sequence size: a stored order of 0 in a sequence of three
            // plans prints as [1/3].
            reportDto.setSequenceOrder(String.format("[%s/%s]",
                    remediationPlan.getSequenceRemediationPlan().getOrder() + 1,
                    sequencePlan.getSequenceRemediationPlans().size()));
            reportDto.setSequenceName(sequencePlan.getName());
        }

        RemediationPlanStatus rpStatus = remediationPlan.getStatus();
        RemediationPlanStatus kanbanStatus = convertToRemediationPlanClientStatus(rpStatus);
        DevicesComplianceDto devicesComplianceDto = null;
        // Every plan whose board status is neither NEW nor REJECTED gets action counts and the
        // installed percentage from its compliance report.
        if (kanbanStatus != RemediationPlanStatus.NEW && kanbanStatus != RemediationPlanStatus.REJECTED) {
            ComplianceReport complianceReport = complianceReportService.getComplianceReport(remediationPlan.getId(), false);
            reportDto.setActionsSucceeded(complianceReport.getAppliedActions());
            reportDto.setActionsNeeded(complianceReport.getNotAppliedActions());
            reportDto.setActionsFailed(complianceReport.getFailedActions());
            reportDto.setPlanInstalled(complianceReport.getCompletedPercents());

            // The query selects this plan's per-computer compliance rows with at least one
            // installed, not-installed or failed count above zero; the -1 size is handed to the
            // converter as the page size.
            PageRequestDto pageRequest = new PageRequestDto().setSize(-1);
            String query = "{\"$and\":[{\"remediationPlanId\":{\"$eq\":" + remediationPlan.getId() + "}}," +
                    "{\"$or\":[{\"installedCount\":{\"$gt\":0}},{\"notInstalledCount\":{\"$gt\":0}},{\"failedCount\":{\"$gt\":0}}]}]}";
            JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query, new String[0]);
            // Rows include unmanaged computers. A row is kept only when its computer's deleted
            // flag equals Boolean.FALSE, so a null flag drops the row just like true does.
            SearchResult<ComputerCompliance> computerComplianceSearchResult = complianceService.searchInclUnmanaged(jsonQuery, null);
            List<ComputerCompliance> relevantCompliances = computerComplianceSearchResult.getResults()
                    .stream().filter(c->Boolean.FALSE.equals(c.getComputer().getDeleted())).collect(Collectors.toList());
            List<PgComputer> relevantComputers = relevantCompliances.stream()
                    .map(ComputerCompliance::getComputer)
                    .collect(Collectors.toList());
            // Starts empty and is read back after getComputerStatusQty as the computers still in
            // progress; those computers are left out of both the compliant and non-compliant
            // lists.
            List<PgComputer> inProgressComputers = new LinkedList<>();
            devicesComplianceDto = this.complianceReportDataService.getComputerStatusQty(remediationPlan, relevantComputers, inProgressComputers);
            List<String> compliant = new LinkedList<>();
            List<String> nonCompliant = new LinkedList<>();
            relevantCompliances.forEach(c -> {
                if (!inProgressComputers.contains(c.getComputer())) {
                    // Compliant means nothing left to install and no failures; any positive count
                    // makes the computer non-compliant. Example: not-installed 0 and failed 1
                    // lands in the non-compliant list.
                    if (c.getNotInstalledCount() <= 0 && c.getFailedCount() <= 0) {
                        compliant.add(c.getComputer().getEndpointName());
                    } else {
                        nonCompliant.add(c.getComputer().getEndpointName());
                    }
                }
            });
            // sort(null) orders the names by natural String order.
            compliant.sort(null);
            nonCompliant.sort(null);
            reportDto.setCompliantEPs(compliant);
            reportDto.setNonCompliantEPs(nonCompliant);
            // In-progress names are sorted the same way, through a stream.
            reportDto.setInProgressEPs(inProgressComputers.stream().map(PgComputer::getEndpointName).sorted().collect(Collectors.toList()));
            // Exemptions are filled only when some device needs attention, with one entry per
            // category that has a positive count, keyed by its index from
            // requireAttentionIndexMap. Collectors.toMap throws IllegalStateException if two
            // category names map to the same index.
            if (devicesComplianceDto.getRequireAttentionQty() > 0) {
                List<RequireAttentionRPReportDto> requireAttentionReportDtos = getRequireAttentionReportDtos(devicesComplianceDto.getRequireAttentionCompliance());
                Map<Integer, RequireAttentionRPReportDto> map = requireAttentionReportDtos.stream()
                        .collect(Collectors.toMap(d -> requireAttentionIndexMap.get(d.getName()), Function.identity()));
                reportDto.setExemptions(map);
            }
        }

        // As in convertToDto, a COMPLETED plan can be shown as waiting for execution, but here the
        // test is that both the not-applied update count and the not-updated device count are
        // above zero. The device count is queried only when updates remain.
        if (rpStatus == RemediationPlanStatus.COMPLETED) {
            boolean hasUpdates = complianceReportService.countNotAppliedUpdates(remediationPlan, true, true,false) > 0;
            if (hasUpdates) {
                boolean hasDevices = complianceReportService.countNotUpdatedDevices(remediationPlan, true, true) > 0;
                if (hasDevices) {
                    rpStatus = RemediationPlanStatus.WAITING_FOR_EXECUTION;
                }
            }
        }

        // Status text: cancelled plans name who cancelled them, and a paused IN_PROGRESS plan
        // reads "Execution paused". Every other case, including plans without compliance figures,
        // uses the status's pretty name.
        if (rpStatus != RemediationPlanStatus.COMPLETED && rpHasComplianceNumbers(kanbanStatus)) {
            if (rpStatus == RemediationPlanStatus.CANCELLED || rpStatus == RemediationPlanStatus.AUTO_CANCELLED) {
                reportDto.setStatus("Cancelled by " + remediationPlan.getCancelledBy());
            } else {
                // Paused means no active devices and every non-compliant device not pending,
                // suspended or needing attention is busy. Example: active 0, busy 3, non-compliant
                // 10, pending 4, suspended 2, attention 1 gives 10 - 4 - 2 - 1 = 3, equal to busy.
                // devicesComplianceDto is null when the report block was skipped.
                if (rpStatus == RemediationPlanStatus.IN_PROGRESS &&
                        devicesComplianceDto != null &&
                        devicesComplianceDto.getActiveQty() == 0 &&
                        devicesComplianceDto.getBusyQty() > 0 &&
                        devicesComplianceDto.getBusyQty() == (devicesComplianceDto.getNonCompliantQty() - devicesComplianceDto.getPendingQty() - devicesComplianceDto.getSuspendedQty() - devicesComplianceDto.getRequireAttentionQty())) {
                    reportDto.setStatus("Execution paused");
                } else {
                    reportDto.setStatus(rpStatus.getPrettyName());
                }
            }
        } else {
            reportDto.setStatus(rpStatus.getPrettyName());
        }

        // A plan waiting for execution moves to the PENDING column and is not reported as
        // archived, matching convertToDto.
        if (rpStatus == RemediationPlanStatus.WAITING_FOR_EXECUTION) {
            kanbanStatus = RemediationPlanStatus.PENDING;
            reportDto.setArchived(false);
        }
        // The column uses the possibly overridden statuses and the possibly cleared archived flag.
        reportDto.setColumn(getPlanColumn(kanbanStatus, rpStatus, reportDto.isArchived()));

        return reportDto;
    }

    /**
     * Picks the board column label, checking in this order: New (NEW board status or REJECTED),
     * Pending, In Progress (including pending cancels), Completed (completed or cancelled, and not
     * archived), then Archived (archived and not IN_PROGRESS). Example: an archived CANCELLED plan
     * fails the Completed check and lands in Archived.
     */
    private String getPlanColumn(RemediationPlanStatus kanbanStatus, RemediationPlanStatus rpStatus, boolean isArchived) {
        if (kanbanStatus == RemediationPlanStatus.NEW || rpStatus == RemediationPlanStatus.REJECTED) {
            return "New";
        } else if (kanbanStatus == RemediationPlanStatus.PENDING) {
            return "Pending";
        } else if (kanbanStatus == RemediationPlanStatus.IN_PROGRESS ||
                rpStatus == RemediationPlanStatus.PENDING_CANCEL ||
                rpStatus == RemediationPlanStatus.PENDING_CANCEL_ARCHIVE) {
            return "In Progress";
        } else if (!isArchived && (kanbanStatus == RemediationPlanStatus.COMPLETED || rpStatus == RemediationPlanStatus.CANCELLED)) {
            return "Completed";
        } else if (rpStatus != RemediationPlanStatus.IN_PROGRESS && isArchived) {
            return "Archived";
        } else {
            return null; // Should not happen theoretically
        }
    }

    /**
     * Builds one report entry per require-attention category with a positive count, in this fixed
     * order, named by the category's pretty name. Zero or negative counts add nothing, so the
     * result can be empty.
     */
    private List<RequireAttentionRPReportDto> getRequireAttentionReportDtos(RequireAttentionComplianceDto ras) {
        List<RequireAttentionRPReportDto> requireAttentionList = new ArrayList<>();
        if(ras.getPoweredOff() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.POWER_OFF.getPrettyName(), ras.getPoweredOff()));
        }
        if(ras.getPowerSuspended() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.POWER_SUSPENDED.getPrettyName(), ras.getPowerSuspended()));
        }
        if(ras.getPowerUnknown() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.POWER_UNKNOWN.getPrettyName(), ras.getPowerUnknown()));
        }
        if(ras.getDisconnected() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.DISCONNECTED.getPrettyName(), ras.getDisconnected()));
        }
        if(ras.getConnectorNotInstalled() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.CONNECTOR_NOT_INSTALLED.getPrettyName(), ras.getConnectorNotInstalled()));
        }
        if(ras.getConnectorDown() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.CONNECTOR_DOWN.getPrettyName(), ras.getConnectorDown()));
        }
        if(ras.getInvalidCredentials() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.INVALID_CREDENTIALS.getPrettyName(), ras.getInvalidCredentials()));
        }
        if(ras.getNotReachable() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.NOT_REACHABLE.getPrettyName(), ras.getNotReachable()));
        }
        if(ras.getUntestedEndpoint() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.UNTESTED_ENDPOINT.getPrettyName(), ras.getUntestedEndpoint()));
        }
        if(ras.getFailed() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.FAILED.getPrettyName(), ras.getFailed()));
        }
        if(ras.getSuspendedByUser() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.SUSPENDED_BY_USER.getPrettyName(), ras.getSuspendedByUser()));
        }
        if(ras.getPendingRebootSuspension() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.SUSPENDED_PENDING_REBOOT.getPrettyName(), ras.getPendingRebootSuspension()));
        }
        if(ras.getMaintenanceWindowRequired() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.MAINTENANCE_WINDOW_REQUIRED.getPrettyName(), ras.getMaintenanceWindowRequired()));
        }
        if(ras.getMaintenanceWindowExpired() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.MAINTENANCE_WINDOW_EXPIRED.getPrettyName(), ras.getMaintenanceWindowExpired()));
        }
        if(ras.getNoMaintenanceEntry() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.NO_MAINTENANCE_ENTRY.getPrettyName(), ras.getNoMaintenanceEntry()));
        }
        if(ras.getMaintenanceWindowTimeout() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.MAINTENANCE_WINDOW_TIMEOUT.getPrettyName(), ras.getMaintenanceWindowTimeout()));
        }
        if(ras.getAwaitingMaintenanceWindow() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.AWAITING_MAINTENANCE_WINDOW.getPrettyName(), ras.getAwaitingMaintenanceWindow()));
        }
        if(ras.getPendingUserAction() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.PENDING_USER_ACTION.getPrettyName(), ras.getPendingUserAction()));
        }
        if(ras.getLowDiskSpace() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.LOW_DISK_SPACE.getPrettyName(), ras.getLowDiskSpace()));
        }
        if(ras.getUnknownEndpoint() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.UNKNOWN_ENDPOINT.getPrettyName(), ras.getUnknownEndpoint()));
        }
        if(ras.getPatchingInapplicable() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.PATCHING_INAPPLICABLE.getPrettyName(), ras.getPatchingInapplicable()));
        }
        if(ras.getAdvisoriesNotExist() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.ADVISORIES_NOT_EXIST.getPrettyName(), ras.getAdvisoriesNotExist()));
        }
        if(ras.getPackagesNotExist() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.PACKAGES_NOT_EXIST.getPrettyName(), ras.getPackagesNotExist()));
        }
        if(ras.getWrongRepositoriesConfiguration() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.WRONG_REPOSITORIES_CONFIGURATION.getPrettyName(), ras.getWrongRepositoriesConfiguration()));
        }
        if(ras.getSubscriptionMissing() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.SUBSCRIPTION_MISSING.getPrettyName(), ras.getSubscriptionMissing()));
        }
        if(ras.getPowershellPolicyIsNotCompatible() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.POWERSHELL_POLICY_IS_NOT_COMPATIBLE.getPrettyName(), ras.getPowershellPolicyIsNotCompatible()));
        }
        if(ras.getWuaCommunicationProblem() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.WSUS_COMMUNICATION_PROBLEMS.getPrettyName(), ras.getWuaCommunicationProblem()));
        }
        if(ras.getAutomaticUpdatePolicyProblem() > 0) {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.WSUS_AUTOMATIC_UPDATE_PROBLEMS.getPrettyName(), ras.getAutomaticUpdatePolicyProblem()));
        }
        if (ras.getUpdatingEndpointGroup() > 0)
        {
            requireAttentionList.add(new RequireAttentionRPReportDto(RequireAttention.UPDATING_ENDPOINT_GROUP.getPrettyName(), ras.getUpdatingEndpointGroup()));
        }

        return requireAttentionList;
    }
}
