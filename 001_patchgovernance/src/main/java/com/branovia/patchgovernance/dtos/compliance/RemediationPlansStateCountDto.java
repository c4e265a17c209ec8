/*
 * Counts remediation plans in the new, pending, in-progress and completed states, as primitive
 * longs that default to 0.
 */
package com.branovia.patchgovernance.dtos.compliance;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemediationPlansStateCountDto {
    private long newRp;
    private long pendingRp;
    private long inProgressRp;
    private long completedRp;
}
