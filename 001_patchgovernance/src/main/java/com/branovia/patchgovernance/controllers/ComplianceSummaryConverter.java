/*
 * Maps a ComplianceSummary entity to the ComplianceSummaryDto returned by the JSON endpoint,
 * copying each per-OS server summary, the remediation plan state counts and the report date.
 * Missing parts are replaced by empty values, so the DTO never carries a null server list or a
 * null counts object.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.patchgovernance.dtos.compliance.ComplianceSummaryDto;
import com.branovia.patchgovernance.dtos.compliance.RemediationPlansStateCountDto;
import com.branovia.patchgovernance.dtos.compliance.ServerOsComplianceSummaryDto;
import com.branovia.patchgovernance.entities.compliance.ComplianceSummary;
import com.branovia.patchgovernance.entities.compliance.RemediationPlansStateCount;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ComplianceSummaryConverter {

    /**
     * The summary itself must not be null, because its getters are called unconditionally; a null
     * server list yields an empty DTO list.
     */
    public ComplianceSummaryDto convertToDto (final ComplianceSummary complianceSummary) {
        ComplianceSummaryDto complianceSummaryDto = new ComplianceSummaryDto();
        List<ServerOsComplianceSummary> serverOsComplianceSummaries = complianceSummary.getServersCompliance();
        RemediationPlansStateCount stateCount = complianceSummary.getRemediationPlansStateCount();

        List<ServerOsComplianceSummaryDto> serverOsComplianceSummaryDtos = new ArrayList<>();
        if (serverOsComplianceSummaries != null) {
            serverOsComplianceSummaries.forEach(os -> {
                // Entity and DTO names differ in one place: getInProgress feeds
                // setInProgressServers, while every other field goes to the setter of the same
                // name.
                serverOsComplianceSummaryDtos.add(new ServerOsComplianceSummaryDto()
                        .setOs(os.getOs())
                        .setOsFamily(os.getOsFamily())
                        .setFailedServers(os.getFailedServers())
                        .setInProgressServers(os.getInProgress())
                        .setTotalServers(os.getTotalServers())
                        .setExemptedServers(os.getExemptedServers())
                        .setPendingServers(os.getPendingServers())
                        .setCompliantServers(os.getCompliantServers()));
            });
        }

        // Created even when stateCount is null, so callers always see a counts object, whose
        // fields keep their defaults in that case.
        RemediationPlansStateCountDto remediationPlansStateCountDto = new RemediationPlansStateCountDto();
        if (stateCount != null) {
            remediationPlansStateCountDto.setCompletedRp(stateCount.getCompletedRp())
                    .setInProgressRp(stateCount.getInProgressRp())
                    .setNewRp(stateCount.getNewRp())
                    .setPendingRp(stateCount.getPendingRp());
        }

        complianceSummaryDto.setServersCompliance(serverOsComplianceSummaryDtos);
        complianceSummaryDto.setRemediationPlans(remediationPlansStateCountDto);

        complianceSummaryDto.setLastSyncTime(resolveLastSyncDate(complianceSummary.getReportDate()));
        return complianceSummaryDto;
    }

    /**
     * Converts the report date to epoch milliseconds for lastSyncTime and keeps null when no date
     * is set; for example, a Date one second after the epoch becomes 1000L.
     */
    private Long resolveLastSyncDate (final Date date) {
        return date != null ? date.getTime() : null;
    }

}
