package com.branovia.patchgovernance;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A computer that a plan covers through its groups, with its endpoint server (null for none). */
@Data
@AllArgsConstructor
public class RemediationPlanComputerComplianceDataDto {

    private Long computerId;
    private Long endpointId;
}
