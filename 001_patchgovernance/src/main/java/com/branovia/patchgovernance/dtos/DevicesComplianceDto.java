package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Endpoint counts of a plan by compliance state, with the require-attention breakdown.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DevicesComplianceDto {
    private int totalQty;
    /** Integer: a report without figures sets null. */
    private Integer compliantQty = 0;
    private Integer nonCompliantQty = 0;
    /** Endpoints this plan is patching now. */
    private int activeQty;
    private int activeNonCompliantQty;
    /** Endpoints another plan is patching now. */
    private int busyQty;
    private int suspendedQty;
    private int pendingQty;
    private int requireAttentionQty;
    private RequireAttentionComplianceDto requireAttentionCompliance = new RequireAttentionComplianceDto();
}
