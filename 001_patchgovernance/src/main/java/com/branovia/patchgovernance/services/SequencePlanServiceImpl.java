/*
 * Manages sequence plans, which are ordered chains of remediation plans that run one after
 * another. Create, edit, delete, activate, cancel and approve requests load the plan through the
 * repository, change its status or current step, save it and write an audit log entry. Activation
 * and approval push the current step's remediation plan to PENDING through the remediation
 * service. The event listener reacts to user-driven status changes of member plans, while
 * checkAndActivateNextPlanIfNeeded moves the chain forward once the current plan stops waiting,
 * after checking the next step's success criteria. The current step pointer is the shared state
 * that all of these read and move.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.entities.SequencePlanApprovalMethod;
import com.branovia.patchgovernance.entities.SequencePlanCriteriaType;
import com.branovia.patchgovernance.entities.SequencePlanStatus;
import com.branovia.patchgovernance.entities.SequenceRemediationPlan;
import com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent;
import com.branovia.patchgovernance.repositories.SequencePlanRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequencePlanServiceImpl implements SequencePlanService {
    private static final Logger log = LoggerFactory.getLogger(SequencePlanServiceImpl.class);

    @Autowired
    SequencePlanRepository repository;
    @Autowired
    AuthorizationService authorizationService;
    @Autowired
    TimeService timeService;
    @Autowired
    RemediationService remediationService;
    @Autowired
    ComplianceReportService complianceReportService;
    @Autowired
    ComputerComplianceReaderService computerComplianceService;
    @Autowired
    LogService logService;

    /**
     * The steps are linked back to their parent before saving so the saved steps carry the
     * sequence reference. The plan starts in NEW, and its current step is the one with the lowest
     * order. An empty step list leaves the current step null.
     */
    @Override
    @Transactional
    public SequencePlan createSequencePlan(SequencePlan sequencePlan) {
        sequencePlan.setCreatedBy(authorizationService.readLoggedInUser());
        sequencePlan.setCreatedAt(timeService.readCurrentDate());
        sequencePlan.getSequenceRemediationPlans().forEach(plan -> plan.setSequencePlan(sequencePlan));
        sequencePlan.setStatus(SequencePlanStatus.NEW);
        sequencePlan.setCurrentSequencePlan(getFirstToExecute(sequencePlan.getSequenceRemediationPlans()));
        SequencePlan saved = repository.save(sequencePlan);
        logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been created", sequencePlan.getName()),
                getSequenceDetailForLog(sequencePlan));
        return saved;
    }

    /**
     * An unknown id does nothing and raises no error. The step list is cleared and refilled in
     * place rather than replaced, so the entity keeps its own collection instance. A null incoming
     * list leaves the plan with no steps and a null current step. The status is not touched, and
     * the current step is reset to the lowest order whatever the plan's state.
     */
    @Override
    @Transactional
    public void updateSequencePlan(Long id, SequencePlan plan) {
            repository.findById(id).ifPresent(existed -> {
                existed.setName(plan.getName());
                existed.setDescription(plan.getDescription());
                existed.getSequenceRemediationPlans().clear();
                if (plan.getSequenceRemediationPlans() != null) {
                    existed.getSequenceRemediationPlans().addAll(plan.getSequenceRemediationPlans());
                }
                existed.getSequenceRemediationPlans().forEach(rp -> rp.setSequencePlan(existed));
                existed.setCurrentSequencePlan(getFirstToExecute(existed.getSequenceRemediationPlans()));
                repository.save(existed);
                logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been edited", existed.getName()),
                        getSequenceDetailForLog(existed));
            });
    }


    /**
     * Picks the step with the smallest order value; orders 2, 0, 1 give the step with order 0, and
     * an empty list gives null.
     */
    private SequenceRemediationPlan getFirstToExecute(List<SequenceRemediationPlan> plans) {
        return plans.stream().min(Comparator.comparingInt(SequenceRemediationPlan::getOrder)).orElse(null);
    }

    @Override
    public SequencePlan getById(Long id) {
        return getOne(id);
    }

    @Override
    public List<SequencePlan> getAll() {
        return repository.findAll();
    }

    /**
     * An unknown id raises IllegalArgumentException through getOne before anything is changed, and
     * only a plan in a status other than ACTIVE can be removed.
     */
    @Override
    @Transactional
    public void deleteSequence(Long id) {
        SequencePlan sequence = getOne(id);
        if (SequencePlanStatus.ACTIVE.equals(sequence.getStatus())) {
            throw new IllegalArgumentException("Active Sequence could not be deleted");
        }
        repository.delete(sequence);
        logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been deleted", sequence.getName()),
                getSequenceDetailForLog(sequence));
    }

    /**
     * The status is saved before the current step's remediation plan is moved to PENDING, so the
     * current step must already be set. A PermissionException is rethrown unchecked, which marks
     * the Spring transaction for rollback by default.
     */
    @Override
    @Transactional
    public void activateSequence(Long id) {
        SequencePlan sequence = getOne(id);
        sequence.setStatus(SequencePlanStatus.ACTIVE);
        repository.save(sequence);
        logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been activated", sequence.getName()),
                getSequenceDetailForLog(sequence));
        try {
            RemediationPlan remediationPlan = sequence.getCurrentSequencePlan().getRemediationPlan();
            remediationService.changePlanStatusExternally(remediationPlan.getId(), RemediationPlanStatus.PENDING);
        } catch (PermissionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Plans that belong to no sequence are ignored.
     */
    @EventListener
    @Transactional
    public void onRpChangeStatusEvent(RemediationPlanStatusChangedByUserEvent event) {
        RemediationPlan remediationPlan = event.getPlan();
        if (remediationPlan.getSequenceRemediationPlan() == null) {
            return;
        }
        SequencePlan sequencePlan = remediationPlan.getSequenceRemediationPlan().getSequencePlan();
        // A step moving to PENDING either starts the sequence, when it has order 0 and the
        // sequence is still NEW, or moves the current pointer to it, when the sequence is active
        // and the step comes directly after a completed current step.
        if (remediationPlan.getStatus().equals(RemediationPlanStatus.PENDING)) {
            if (remediationPlan.getSequenceRemediationPlan().getOrder() == 0 && sequencePlan.getStatus().equals(SequencePlanStatus.NEW)) {
                sequencePlan.setStatus(SequencePlanStatus.ACTIVE);
                repository.save(sequencePlan);
                logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been activated", sequencePlan.getName()),
                        getSequenceDetailForLog(sequencePlan));
            } else if (sequencePlan.getStatus().equals(SequencePlanStatus.ACTIVE) && isNextForExecution(remediationPlan, sequencePlan)) {
                sequencePlan.setCurrentSequencePlan(remediationPlan.getSequenceRemediationPlan());
                repository.save(sequencePlan);
            }
        }

        // Cancelling or rejecting a step at or after the current one cancels an active sequence.
        // With current order 2, a rejected step of order 1 leaves it active, while order 2 or 3
        // cancels it. A missing current step gives -1, so any step qualifies.
        if (List.of(RemediationPlanStatus.CANCELLED, RemediationPlanStatus.PENDING_CANCEL,
                RemediationPlanStatus.PENDING_CANCEL_ARCHIVE, RemediationPlanStatus.REJECTED).contains(remediationPlan.getStatus())) {
            var sequenceRpOrder = Optional.ofNullable(remediationPlan.getSequenceRemediationPlan())
                    .map(SequenceRemediationPlan::getOrder)
                    .orElse(-1);
            var currentSequencePlanOrder = Optional.ofNullable(sequencePlan.getCurrentSequencePlan())
                    .map(SequenceRemediationPlan::getOrder)
                    .orElse(-1);
            if (sequenceRpOrder >= currentSequencePlanOrder
                    && SequencePlanStatus.ACTIVE.equals(sequencePlan.getStatus())) {
                sequencePlan.setStatus(SequencePlanStatus.CANCELLED);
                repository.save(sequencePlan);
                logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been canceled", sequencePlan.getName()),
                        getSequenceDetailForLog(sequencePlan));
            }
        }
    }

    /**
     * Returns true only when the current step's plan is COMPLETED and the candidate's order is
     * exactly one higher. Current 1 with candidate 2 passes, while current 1 with candidate 3
     * fails.
     */
    private boolean isNextForExecution(RemediationPlan remediationPlan, SequencePlan sequencePlan) {
        if (!sequencePlan.getCurrentSequencePlan().getRemediationPlan().getStatus().equals(RemediationPlanStatus.COMPLETED)) {
            return false;
        }
        Integer orderOfActivated = remediationPlan.getSequenceRemediationPlan().getOrder();
        Integer orderOfCurrent = sequencePlan.getCurrentSequencePlan().getOrder();
        // orderOfCurrent + 1 is an int, so this compares numeric values rather than Integer
        // identity.
        return orderOfCurrent + 1 == orderOfActivated;
    }

    /**
     * Only an ACTIVE sequence is cancelled, and any other status is left unchanged with no error.
     * After the save, the current step's plan goes to cancelRpIfNeeded, where onCompletion chooses
     * a deferred or an immediate cancel.
     */
    @Override
    @Transactional
    public void cancelSequence(Long id, boolean onCompletion) {
        SequencePlan sequence = getOne(id);
        if (sequence.getStatus() == SequencePlanStatus.ACTIVE) {
            sequence.setStatus(SequencePlanStatus.CANCELLED);
            repository.save(sequence);
            logService.logByCurrentUser(LogLevel.INFO, String.format("Sequence Patching Plan %s has been canceled", sequence.getName()),
                    getSequenceDetailForLog(sequence));
            RemediationPlan remediationPlan = sequence.getCurrentSequencePlan().getRemediationPlan();
            cancelRpIfNeeded(remediationPlan, onCompletion);
        }
    }

    /**
     * A completed plan is left alone unless the remediation service still reports it waiting for
     * execution. A plan held for manual approval goes back to NEW instead of being cancelled. Any
     * other plan goes to PENDING_CANCEL when onCompletion is set, and to CANCELLED otherwise.
     */
    private void cancelRpIfNeeded(RemediationPlan remediationPlan, boolean onCompletion) {
        try {
            if (remediationPlan.getStatus() == RemediationPlanStatus.COMPLETED && !remediationService.isWaitingForExecution(remediationPlan)) {
                return;
            }
            if (remediationPlan.getStatus() == RemediationPlanStatus.PENDING_MANUAL_APPROVAL) {
                remediationService.changePlanStatusExternally(remediationPlan.getId(), RemediationPlanStatus.NEW);
            } else {
                RemediationPlanStatus status = onCompletion ? RemediationPlanStatus.PENDING_CANCEL : RemediationPlanStatus.CANCELLED;
                remediationService.changePlanStatusExternally(remediationPlan.getId(), status);
            }
        } catch (PermissionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the remediation plan that just finished work and moves its sequence forward by at most
     * one step. Every exception, including criteria and permission failures, is logged and not
     * rethrown, so the caller gets no exception and the sequence stays on its current step.
     */
    @Transactional
    public void checkAndActivateNextPlanIfNeeded(RemediationPlan plan) {
        try {
            if (remediationService.isWaitingForExecution(plan)) {
                return; // it is still running
            }

            SequenceRemediationPlan currentPlan = plan.getSequenceRemediationPlan();
            if (currentPlan == null) {
                return; // it is single remediation plan
            }
            if (!Objects.equals(currentPlan.getId(), currentPlan.getSequencePlan().getCurrentSequencePlan().getId())) {
                return; // current is outdated: it could be if current plan completed with cancel and we have already pushed it to cancel
            }

            // The next step is the lowest-order step after the current one whose plan is still
            // NEW. With steps 0 (current), 1 cancelled and 2 new, step 2 is chosen.
            SequenceRemediationPlan nextPlan = currentPlan.getSequencePlan().getSequenceRemediationPlans().stream()
                    .filter(p -> RemediationPlanStatus.NEW.equals(p.getRemediationPlan().getStatus()))
                    .filter(srp -> srp.getOrder() > currentPlan.getOrder())
                    .min(Comparator.comparingInt(SequenceRemediationPlan::getOrder)).orElse(null);
            // When no NEW step remains, the sequence is marked COMPLETED unless it already is.
            if (nextPlan == null) {
                if (!SequencePlanStatus.COMPLETED.equals(currentPlan.getSequencePlan().getStatus())) {
                    currentPlan.getSequencePlan().setStatus(SequencePlanStatus.COMPLETED);
                    repository.save(currentPlan.getSequencePlan());
                }
                return;
            }

            if (!nextPlan.getRemediationPlan().getStatus().equals(RemediationPlanStatus.NEW)) {
                return; // already activated
            }
            // If the finished plan's results miss the next step's criteria, nothing changes and
            // the next check tries again.
            if (!isConditionsMet(plan, nextPlan)) {
                return;
            }
            // AUTOMATIC approval starts the next plan at once; any other method parks it until
            // approveCurrent is called.
            RemediationPlanStatus status = nextPlan.getApprovalMethod().equals(SequencePlanApprovalMethod.AUTOMATIC) ?
                    RemediationPlanStatus.PENDING : RemediationPlanStatus.PENDING_MANUAL_APPROVAL;
            // The pointer moves before any status change, so approveCurrent finds the parked step.
            // It also moves when an expired SLA then stops the start.
            currentPlan.getSequencePlan().setCurrentSequencePlan(nextPlan);
            repository.save(currentPlan.getSequencePlan());
            // Only an automatic start is skipped when the SLA end has passed; a plan awaiting
            // manual approval is parked whatever its SLA.
            if (RemediationPlanStatus.PENDING.equals(status) && isSlaExpired(nextPlan.getRemediationPlan())) {
                return;
            }
            remediationService.changePlanStatusExternally(nextPlan.getRemediationPlan().getId(), status);
        } catch (Exception ex) {
            log.error("Check next and activate remediation plan in sequence failed", ex);
        }
    }

    @Override
    public void approveCurrent(Long id) {
        SequencePlan sequence = getOne(id);
        SequenceRemediationPlan nextToActivate = sequence.getCurrentSequencePlan();
        if (nextToActivate.getRemediationPlan().getStatus() != RemediationPlanStatus.PENDING_MANUAL_APPROVAL) {
            throw new IllegalArgumentException("Only sequence with current remediation plan in status Pending Manual Approval can be Manual Approved");
        }
        try {
            RemediationPlan remediationPlan = nextToActivate.getRemediationPlan();
            remediationService.changePlanStatusExternally(remediationPlan.getId(), RemediationPlanStatus.PENDING);
        } catch (PermissionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For ACTIONS, a report with no actions passes. Otherwise the completed value is multiplied by
     * 100 and must reach the threshold, so 0.85 gives 85 and meets 80. For COMPLIANCE, each
     * device's completed-or-not-applicable value times 100 is compared with the success compliance
     * threshold. The share of passing devices must then reach the success-devices threshold, so 3
     * of 4 devices gives 75. No compliance records means it passes. Any other criteria type
     * throws, and the caller logs the error.
     */
    private boolean isConditionsMet(RemediationPlan plan, SequenceRemediationPlan nextPlan) throws PermissionException {
        if (nextPlan.getCriteriaType().equals(SequencePlanCriteriaType.ACTIONS)) { 
            ComplianceReport complianceReport = complianceReportService.getComplianceReport(plan.getId(), false);
            if (complianceReport.noActions()) {
                return true;
            }
            return nextPlan.getSuccessActionsDevices() <= (complianceReport.getCompletedPercents() * 100.0F);
        } else if (nextPlan.getCriteriaType().equals(SequencePlanCriteriaType.COMPLIANCE)) { // compliance check
            List<ComputerCompliance> computerCompliances = computerComplianceService.readByRemediationPlan(plan);
            if (computerCompliances.isEmpty()) {
                return true;
            }
            long successDevices = computerCompliances.stream()
                    .mapToDouble(compliance -> 100.0F * compliance.getCompletedOrNotApplicable())
                    .filter(percent -> percent >= nextPlan.getSuccessCompliance())
                    .count();
            // The float cast comes before the division, so 3 of 4 gives 0.75 rather than the
            // integer result 0.
            return ((float) successDevices / computerCompliances.size() * 100) >= nextPlan.getSuccessActionsDevices();
        } else {
            throw new RuntimeException(String.format("Criteria type %s is not valid", nextPlan.getCriteriaType()));
        }
    }

    /**
     * An SLA counts as expired when its end time is at or before now; a plan with no SLA end never
     * expires.
     */
    private boolean isSlaExpired(RemediationPlan remediationPlan) {
        var now = timeService.readCurrentTimeMs();
        return remediationPlan.getSlaEndDate() != null && remediationPlan.getSlaEndDate().getTime() <= now;
    }

    private SequencePlan getOne(Long id) {
        return repository.findById(id).orElseThrow(
                () -> new IllegalArgumentException(String.format("Sequence plan with id %d doesn't exists", id))
        );
    }

    /**
     * Joins the member remediation plan ids with commas, so ids 5 and 7 give "5, 7". Every step
     * needs a remediation plan for this to work.
     */
    private String getSequenceDetailForLog(SequencePlan sequencePlan) {
        final String rpIds = sequencePlan.getSequenceRemediationPlans().stream().
                map(SequenceRemediationPlan::getRemediationPlan).map(RemediationPlan::getId)
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        return String.format("Sequence Patching Plan = %s associated with Remediation Plans = %s",
                sequencePlan.getName(), rpIds);
    }
}
