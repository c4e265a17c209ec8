package com.branovia.patchgovernance.entities.compliance;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Compliance per OS and plan counts by state, for the dashboard. */
@Getter
@Setter
public class ComplianceSummary {

    private List<ServerOsComplianceSummary> serversCompliance;

    private RemediationPlansStateCount remediationPlansStateCount;

    private Date reportDate;
}
