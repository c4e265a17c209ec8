/*
 * Declares management of sequence plans by id: create, update, read, delete, activate, cancel and
 * approve, plus two hooks driven by remediation plans.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent;
import java.util.List;

public interface SequencePlanService {

    SequencePlan createSequencePlan(SequencePlan sequencePlan);
    void updateSequencePlan(Long id, SequencePlan plan);
    SequencePlan getById(Long id);
    List<SequencePlan> getAll();
    void deleteSequence(Long id);
    void activateSequence(Long id);
    void cancelSequence(Long id, boolean onCompletion);
    void approveCurrent(Long id);
    void checkAndActivateNextPlanIfNeeded(RemediationPlan plan);
    /**
     * Takes a RemediationPlanStatusChangedByUserEvent as its only argument.
     */
    void onRpChangeStatusEvent(RemediationPlanStatusChangedByUserEvent event);
}
