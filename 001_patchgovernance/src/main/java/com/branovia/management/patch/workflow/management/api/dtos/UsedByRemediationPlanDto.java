package com.branovia.management.patch.workflow.management.api.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A remediation plan that uses a workflow. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsedByRemediationPlanDto {
    private Long id;
    private String name;
}
