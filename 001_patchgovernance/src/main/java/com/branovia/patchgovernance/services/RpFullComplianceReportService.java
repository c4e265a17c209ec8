/*
 * Declares the operations that produce a remediation plan's compliance report data and its HTML
 * summary email body. There are two ways to build the report: from a plan id, or from a plan
 * entity already in hand. Failures reading data surface as IOException or PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface RpFullComplianceReportService {

    Collection<RpComplianceBeanCollectionDs.RpCompliance> populateComplianceReport(Long id, Map<String, Object> parameters, boolean isOverall)
        throws IOException, PermissionException;

    Collection<RpComplianceBeanCollectionDs.RpCompliance> populateComplianceReport(RemediationPlan remediationPlan, Map<String, Object> parameters)
        throws IOException, PermissionException;

    String getRpInfoEmailBody(RemediationPlan remediationPlan) throws PermissionException;
}
