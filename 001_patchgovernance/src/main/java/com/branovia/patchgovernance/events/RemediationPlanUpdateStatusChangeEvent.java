package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.context.ApplicationEvent;

/**
 * Plan update statuses to re-evaluate: all of one plan, the given ones, and/or those of the plans
 * whose groups hold the given computers for the given patches.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlanUpdateStatusChangeEvent extends ApplicationEvent {

    private RemediationPlan remediationPlan;
    private Collection<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses;
    private Map<UpdatePatch, Set<PgComputer>> patchToCompMap;

    public RemediationPlanUpdateStatusChangeEvent(Object source) {
        super(source);
    }
}
