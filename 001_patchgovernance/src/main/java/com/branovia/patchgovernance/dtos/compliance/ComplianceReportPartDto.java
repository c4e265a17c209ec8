/*
 * One side of a plan's compliance report: the completion share plus device-compliance and
 * patching-status breakdowns, used as allData or userData.
 */
package com.branovia.patchgovernance.dtos.compliance;

import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComplianceReportPartDto {
    private Float completedPercents;
    private DevicesComplianceDto devicesCompliance;
    private PatchingStatusDto patchingStatus;
}
