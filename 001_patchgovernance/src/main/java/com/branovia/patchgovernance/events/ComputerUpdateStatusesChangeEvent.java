package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;

import lombok.Getter;
import lombok.Setter;

/**
 * Computer update statuses added, changed or removed; removed ones trigger a compliance
 * recalculation only when asked.
 */
@Getter
@Setter
public class ComputerUpdateStatusesChangeEvent extends BatchChangeEvent<ComputerUpdateStatus, ComputerUpdateStatusesChangeEvent> {

    private boolean recalculateComplianceForRemoved;

    public ComputerUpdateStatusesChangeEvent(Object source) {
        super(source);
    }
}
