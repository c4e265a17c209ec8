/*
 * Serves a single GET endpoint that returns the compliance report of one remediation plan. The
 * optional compliance parameter is first resolved through the settings helper. The result is
 * reduced to a flag that is true only for "overall", and that flag selects the mode of the
 * partitioned report from ComplianceReportService. ComplianceReportConverter then turns the
 * partitioned result into the response body.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.management.settings.services.CommonSettingsUtil;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.compliance.ComplianceReportDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.services.ComplianceReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A controller for generating of the compliance statuses for Devices and Patches
 * of a Remediation Plan
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public final class ComplianceReportController {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Collaborators are field-injected by Spring.
     */
    @Autowired
    private ComplianceReportService complianceReportService;
    @Autowired private ComplianceReportConverter complianceReportConverter;
    @Autowired private CommonSettingsUtil settingsUtil;

    private static final String COMPLIANCE_REPORT = "compliance-report";
    
    // region Compliance Report generation
    @RequestMapping(value = COMPLIANCE_REPORT, method = RequestMethod.GET,
                    produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ComplianceReportDto> readComplianceReport(
            @RequestParam Long remediationPlanId,
            @RequestParam(required = false) String compliance) throws PermissionException {
        // When the parameter is omitted, the settings helper decides the value. The comparison
        // with "overall" is exact and case-sensitive, so any other string selects false.
        compliance = settingsUtil.getPreferredComplianceType(compliance);
        RPComplianceReportPartitionedDto partDto = complianceReportService.getComplianceReportPartitioned(
                remediationPlanId, "overall".equals(compliance));
        ComplianceReportDto complianceReportDto = complianceReportConverter.toDto(partDto);
        // Logged only after the report has been built and converted.
        logger.info("The compliance report of the remediation plan {} is responded", remediationPlanId);
        return new ResponseEntity<>(complianceReportDto, HttpStatus.OK);
    }
    // endregion
}
