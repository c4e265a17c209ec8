package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.RemediationPlan;

import org.springframework.context.ApplicationEvent;

/** The status of a remediation plan was changed by a user or by the execution job; the plan is the event source. */
public class RemediationPlanStatusChangedByUserEvent extends ApplicationEvent {

    public RemediationPlanStatusChangedByUserEvent(RemediationPlan plan) {
        super(plan);
    }

    public RemediationPlan getPlan() {
        return (RemediationPlan) getSource();
    }
}
