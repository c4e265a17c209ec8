/*
 * Compliance summary across servers: per-OS server counts, remediation plan counts by state, and
 * the report date.
 */
package com.branovia.patchgovernance.dtos.compliance;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComplianceSummaryDto {
    private List<ServerOsComplianceSummaryDto> serversCompliance;
    private RemediationPlansStateCountDto remediationPlans;
    /** Epoch ms of the summary's report date. */
    private Long lastSyncTime;
}
