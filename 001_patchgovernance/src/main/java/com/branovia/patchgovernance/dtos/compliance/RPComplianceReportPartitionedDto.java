package com.branovia.patchgovernance.dtos.compliance;

import com.branovia.patchgovernance.entities.ComplianceReport;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A plan's compliance report over all its endpoints and over the user's endpoint scope. A null
 * scope means the user sees none of them, an empty one all of them.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RPComplianceReportPartitionedDto {
    private ComplianceReport allData;
    private ComplianceReport userData;
    private Set<Long> epScope;
    /** The plan has no report data yet. */
    private boolean emptyReport;
}
