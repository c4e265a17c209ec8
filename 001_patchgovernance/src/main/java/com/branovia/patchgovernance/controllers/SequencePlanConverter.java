/*
 * Converts between sequence plans and their DTOs. toEntity resolves each step's remediation plan
 * through RemediationService. toDtoList and the single-entity toDto ask
 * RemediationService.checkCanViewOrManageRps which plans the logged-in user may view or manage.
 * The two-argument toDto uses that manage list to set canManage and reads the TimeService clock to
 * report the current plan's status.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.SequencePlanDto;
import com.branovia.patchgovernance.dtos.SequenceRemediationPlanDto;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.entities.SequenceRemediationPlan;
import com.branovia.patchgovernance.services.RemediationService;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SequencePlanConverter {

    @Autowired
    RemediationService remediationService;

    @Autowired
    AuthorizationService authorizationService;

    @Autowired
    TimeService timeService;

    /**
     * Reported in place of the current plan's own status once its SLA end has passed.
     */
    private static final String SLA_EXPIRED_STATUS = "SLA_EXPIRED";


    /**
     * Only name, description and steps are copied; the steps keep the list order of the DTO, each
     * with its own order value.
     */
    public SequencePlan toEntity(SequencePlanDto dto) {
        List<SequenceRemediationPlan> sequence = dto.getSequence().stream().map(this::toRpEntity).collect(Collectors.toList());
        return SequencePlan.builder()
                .name(dto.getName())
                .description(dto.getDescription())
                .sequenceRemediationPlans(sequence)
                .build();
    }

    public SequenceRemediationPlan toRpEntity(SequenceRemediationPlanDto dto) {
        RemediationPlan rp;
        // The checked PermissionException is rethrown unchecked, so a failed lookup aborts the
        // whole conversion.
        try {
            rp = remediationService.getRemediationPlanById(dto.getRpId());
        } catch (PermissionException e) {
            throw new RuntimeException(e);
        }
        return SequenceRemediationPlan.builder()
                .approvalMethod(dto.getApproval())
                .criteriaType(dto.getCriteriaType())
                .remediationPlan(rp)
                .order(dto.getOrder())
                .successActionsDevices(dto.getActionsOrDevices())
                .successCompliance(dto.getCompliance())
                .build();
    }

    /**
     * Gathers the plans of all sequences so a single permission check covers the whole list; the
     * callback sorts each plan into the view or manage list.
     */
    public List<SequencePlanDto> toDtoList(List<SequencePlan> plans) {
        List<RemediationPlan> remediationPlans = plans.stream()
                .flatMap(plan -> plan.getSequenceRemediationPlans().stream())
                .map(SequenceRemediationPlan::getRemediationPlan)
                .collect(Collectors.toList());

        List<RemediationPlan> canManage = new LinkedList<>();
        List<RemediationPlan> canView = new LinkedList<>();
        remediationService.checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case VIEW:
                    canView.add(p);
                    break;
                case MANAGE:
                    canManage.add(p);
                    break;
            }
        },  () -> remediationPlans, false, authorizationService::readLoggedInUser, false, false);
        // Manageable plans also count as viewable, so a sequence whose plans are all manageable is
        // still listed.
        canView.addAll(canManage);

        // A sequence is kept if at least one of its plans is viewable; plans A and B with only B
        // viewable still appear.
        return plans.stream()
                .filter(plan -> CollectionUtils.containsAny(canView, plan.getSequenceRemediationPlans().stream().map(SequenceRemediationPlan::getRemediationPlan).collect(Collectors.toList())))
                .map(plan -> toDto(plan, canManage))
                .collect(Collectors.toList());
    }


    /**
     * Records only MANAGE results and applies no view filter, so the sequence is returned whatever
     * the user's view rights.
     */
    public SequencePlanDto toDto(SequencePlan entity) {
        List<RemediationPlan> remediationPlans = entity.getSequenceRemediationPlans().stream()
                .map(SequenceRemediationPlan::getRemediationPlan)
                .collect(Collectors.toList());
        List<RemediationPlan> canManage = new LinkedList<>();
        remediationService.checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case MANAGE:
                    canManage.add(p);
                    break;
            }
        },   () -> remediationPlans, false, authorizationService::readLoggedInUser, false, false);
        return toDto(entity, canManage);
    }

    /**
     * Steps are output sorted by ascending order. The next plan is the step whose order is the
     * current one plus 1, so current order 2 finds order 3; it is null with no current step or
     * when the current step is last.
     */
    public SequencePlanDto toDto(SequencePlan entity, List<RemediationPlan> canManage) {
        List<SequenceRemediationPlan> sequenceRemediationPlans = entity.getSequenceRemediationPlans().stream()
                .sorted(Comparator.comparingInt(SequenceRemediationPlan::getOrder))
                .collect(Collectors.toList());
        List<SequenceRemediationPlanDto> sequence = sequenceRemediationPlans.stream()
                .map(this::toRpDto)
                .collect(Collectors.toList());
        SequenceRemediationPlan nextInOrder = entity.getCurrentSequencePlan() == null ? null :
                entity.getSequenceRemediationPlans().stream()
                .filter(p -> p.getOrder().equals(entity.getCurrentSequencePlan().getOrder() + 1))
                .findFirst()
                .orElse(null);

        // True only when every step's plan is manageable; a sequence with no steps gives true,
        // since containsAll of an empty list succeeds.
        boolean canManageSq = canManage.containsAll(entity.getSequenceRemediationPlans()
                .stream().map(SequenceRemediationPlan::getRemediationPlan)
                .collect(Collectors.toList()));
        // The current plan fields stay null while the sequence has no current step.
        return new SequencePlanDto()
                .setId(entity.getId())
                .setSequence(sequence)
                .setName(entity.getName())
                .setDescription(entity.getDescription())
                .setCanManage(canManageSq)
                .setSequenceStatus(entity.getStatus().name())
                .setCurrentRpId(entity.getCurrentSequencePlan() == null ? null : entity.getCurrentSequencePlan().getRemediationPlan().getId())
                .setCurrentRpStatus(entity.getCurrentSequencePlan() == null ? null : getRpStatus(entity.getCurrentSequencePlan().getRemediationPlan()))
                .setCurrentRpCancelledBy(entity.getCurrentSequencePlan() == null ? null : getRpCancelledBy(entity.getCurrentSequencePlan().getRemediationPlan()))
                .setNextRpId(nextInOrder == null ? null : nextInOrder.getRemediationPlan().getId())
                .setCreatedBy(entity.getCreatedBy().getFullName());
    }

    /**
     * Gives the enum name of who cancelled the plan, or null.
     */
    private  String getRpCancelledBy(RemediationPlan remediationPlan) {
        return remediationPlan.getCancelledBy() == null ? null : remediationPlan.getCancelledBy().name();
    }


    /**
     * The SLA check comes first, so an SLA end at or before now reports SLA_EXPIRED whatever the
     * status, even a COMPLETED plan. A completed plan still waiting for execution reports
     * WAITING_FOR_EXECUTION.
     */
    private String getRpStatus(RemediationPlan plan) {
        if(plan == null)
            return null;
        long now = timeService.readCurrentTimeMs();
        if (plan.getSlaEndDate() != null && plan.getSlaEndDate().getTime() <= now)
            return SLA_EXPIRED_STATUS;
        if(plan.getStatus() == RemediationPlanStatus.COMPLETED && remediationService.isWaitingForExecution(plan))
            return RemediationPlanStatus.WAITING_FOR_EXECUTION.name();
        return plan.getStatus().name();
    }

    /**
     * The DTO refers to the step's remediation plan only by id, which toRpEntity later resolves
     * again.
     */
    public SequenceRemediationPlanDto toRpDto(SequenceRemediationPlan entity) {
        return new SequenceRemediationPlanDto()
                .setApproval(entity.getApprovalMethod())
                .setRpId(entity.getRemediationPlan().getId())
                .setCriteriaType(entity.getCriteriaType())
                .setOrder(entity.getOrder())
                .setActionsOrDevices(entity.getSuccessActionsDevices())
                .setCompliance(entity.getSuccessCompliance());
    }
}
