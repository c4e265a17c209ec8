package com.branovia.patchgovernance.dtos.compliance;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A plan's compliance report: over all its endpoints and over those in the user's scope.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComplianceReportDto {
    private Long remediationPlanId;
    private ComplianceReportPartDto allData;
    private ComplianceReportPartDto userData;
}
