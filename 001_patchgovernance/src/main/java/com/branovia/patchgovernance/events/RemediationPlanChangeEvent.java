/*
 * Spring application event naming a remediation plan and, optionally, its changed update statuses.
 * The Lombok setters chain, and type starts at EventType.CHANGE, so a caller sets it only for
 * another kind of event.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.EventType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.context.ApplicationEvent;

/** A remediation plan changed (default) or was deleted, with the update statuses that changed, if any. */
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlanChangeEvent extends ApplicationEvent {

    private RemediationPlan remediationPlan;
    private List<RemediationPlanUpdateStatus> updateStatusList;
    private EventType type = EventType.CHANGE;

    public RemediationPlanChangeEvent(Object source) {
        super(source);
    }

    /**
     * Prints only the plan id and the status count, so logging the event does not walk the plan or
     * its statuses.
     */
    @Override
    public String toString() {
        return "RemediationPlanChangeEvent[plan=" + (remediationPlan == null ? null : remediationPlan.getId()) + ", type=" + type
                + ", updateStatuses=" + (updateStatusList == null ? 0 : updateStatusList.size()) + "]";
    }
}
