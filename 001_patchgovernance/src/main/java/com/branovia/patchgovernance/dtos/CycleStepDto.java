package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// One step of a plan's cycle: a smart group (saved filter) with its workflow and maintenance window.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CycleStepDto {
    /** Saved filter id. */
    private Long computerGroupId;
    private Long workflowId;
    private Long maintenanceWindowId;
    private Integer order;
}
