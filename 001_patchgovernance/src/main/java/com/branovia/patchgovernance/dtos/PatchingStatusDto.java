package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Patching action counts of a plan's compliance report.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PatchingStatusDto {
    private Integer appliedActions;
    private Integer notAppliedActions;
    private Integer failedActions;
    private Integer inProgressActions;
}
