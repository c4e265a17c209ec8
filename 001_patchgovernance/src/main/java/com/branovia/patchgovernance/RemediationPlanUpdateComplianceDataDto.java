package com.branovia.patchgovernance;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One update of a plan: its id, the plan's approval status for it and the update's own approval
 * status (both as enum names, may be null).
 */
@Data
@AllArgsConstructor
public class RemediationPlanUpdateComplianceDataDto {

    private Long updateId;
    private String approvalStatus;
    private String updateApprovalStatus;
}
