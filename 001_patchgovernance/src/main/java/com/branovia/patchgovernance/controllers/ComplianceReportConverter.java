/*
 * Builds the compliance report DTO from a partitioned report: allData covers the whole plan, and
 * userData covers the caller's endpoint scope. Each part takes its completion percentage and
 * patching status from ComplianceReportService. Its device figures come from
 * ComputerComplianceReportDataService, with the compliant and non-compliant counts replaced by
 * those in the report. The value of epScope decides how userData is filled.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.compliance.ComplianceReportDto;
import com.branovia.patchgovernance.dtos.compliance.ComplianceReportPartDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.ComputerComplianceReportDataService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceReportConverter    {

    //region Fields
    @Autowired private ComputerComplianceReportDataService computerComplianceReportDataService;
    @Autowired private ComplianceReportService complianceReportService;
    // endregion
	
    //region Converters
    public ComplianceReportDto toDto(RPComplianceReportPartitionedDto partitionedDto)
            throws PermissionException {
        ComplianceReportDto complianceReportDto = new ComplianceReportDto();

        ComplianceReport allData = partitionedDto.getAllData();
        Long remediationPlanId = allData.getRemediationPlanId();
        complianceReportDto.setRemediationPlanId(remediationPlanId);
        ComplianceReportPartDto allDataDto = convert(allData);
        // The plan-wide part asks for device statuses without scope.
        allDataDto.setDevicesCompliance(buildDevicesComplianceDto(allData, remediationPlanId, false));
        complianceReportDto.setAllData(allDataDto);
        Collection<Long> epScope = partitionedDto.getEpScope();
        // With no scope, userData gets empty placeholder parts with no figures.
        if (epScope == null) {
            complianceReportDto.setUserData(new ComplianceReportPartDto()
                    .setDevicesCompliance(new DevicesComplianceDto())
                    .setPatchingStatus(new PatchingStatusDto()));
        } else if (epScope.isEmpty()) {
            // An empty scope reuses the allData part itself, so both fields point to the same
            // object.
            complianceReportDto.setUserData(complianceReportDto.getAllData());
        } else if (partitionedDto.isEmptyReport()) {
            // userData is a separate part built from allData here, so the scoped devicesCompliance
            // set below does not replace the one under allData.
            complianceReportDto.setUserData(convert(allData));
            // For an empty scoped report, the percentage and patching status come from allData.
            // The compliant and non-compliant counts come from a new, empty ComplianceReport, and
            // the device status totals are scoped.
            DevicesComplianceDto devicesCompliance = buildDevicesComplianceDto(
                    new ComplianceReport(), remediationPlanId, true);
            complianceReportDto.getUserData().setDevicesCompliance(devicesCompliance);
        } else {
            // Otherwise the user part is built from the scoped report, with scope applied to
            // device statuses.
            ComplianceReport userData = partitionedDto.getUserData();
            ComplianceReportPartDto userDataDto = convert(userData);
            userDataDto.setDevicesCompliance(buildDevicesComplianceDto(userData, remediationPlanId, true));
            complianceReportDto.setUserData(userDataDto);
        }

        return complianceReportDto;
    }

    private ComplianceReportPartDto convert(ComplianceReport complianceReport) {
        ComplianceReportPartDto complianceReportDto = new ComplianceReportPartDto();

        complianceReportDto.setCompletedPercents(complianceReport.getCompletedPercents());
        PatchingStatusDto patchingStatusDto = complianceReportService.createPatchingStatusDto(complianceReport);
        complianceReportDto.setPatchingStatus(patchingStatusDto);

        return complianceReportDto;
    }

    /**
     * The data service supplies the status quantities. The compliant and non-compliant counts are
     * then overwritten from the report, so those two always follow the report passed in.
     */
    private DevicesComplianceDto buildDevicesComplianceDto(ComplianceReport complianceReport, Long rpId, boolean applyScope) throws PermissionException {
        DevicesComplianceDto devicesComplianceDto = computerComplianceReportDataService.getComputerStatusQty(rpId, applyScope);
        devicesComplianceDto.setCompliantQty(complianceReport.getCompliantQty());
        devicesComplianceDto.setNonCompliantQty(complianceReport.getNonCompliantQty());
        return devicesComplianceDto;
    }
    // endregion
}
