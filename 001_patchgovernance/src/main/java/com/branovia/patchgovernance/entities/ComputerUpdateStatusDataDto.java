package com.branovia.patchgovernance.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;

// One row of an update's status on a computer in a group, read for the group counters.
@Getter
@AllArgsConstructor
public class ComputerUpdateStatusDataDto {

    private Long computerId;

    private Long updateId;

    private Long groupId;

    private EndpointUpdateStatus status;

    private EndpointUpdateFailureReason failureReason;

    public boolean hasFailure() {
        return failureReason != null;
    }
}
