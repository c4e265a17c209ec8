/*
 * Flattens compliance data into report row DTOs. convertToGeneralComplianceReport merges a
 * PgComputer with an already built ComputerComplianceDto into one general report row.
 * convertToMissingUpdatesReportDto lists a computer's missing updates, optionally only those in
 * security categories. convertToRpReportDtos makes one action-matrix row per update status for a
 * given remediation plan. UpdatesConverter is setter-injected and must be set before the
 * missing-updates conversion, the only method that uses it.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.model.ComputerGroup;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.VulnerabilityScanDto;
import com.branovia.patchgovernance.dtos.compliance.ComputerComplianceDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.reports.dto.ComputerComplianceReportDto;
import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;
import com.branovia.reports.dto.RPActionMatrixReportDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComputerComplianceReportConverter {

    private UpdatesConverter updatesConverter;

    /**
     * Setter injection; returns this so calls can be chained.
     */
    @Autowired
    public ComputerComplianceReportConverter setUpdatesConverter(UpdatesConverter updatesConverter) {
        this.updatesConverter = updatesConverter;
        return this;
    }

    /**
     * Takes most values from the compliance DTO, but IP, full domain name and hostname come from
     * the computer itself. Hostname is set only when an endpoint server exists.
     */
    protected ComputerComplianceReportDto convertToGeneralComplianceReport(PgComputer computer, ComputerComplianceDto compl) {
        ComputerComplianceReportDto dto = new ComputerComplianceReportDto();
        dto.setName(compl.getName());
        dto.setIp(computer.getIpAddress());
        if (computer.getEndpointServer() != null) {
            dto.setHostname(computer.getEndpointServer().getHostName());
        }
        dto.setFullDomainName(computer.getFullDomainName());
        dto.setComputerOs(compl.getComputerOs());
        dto.setRemediationPlan(compl.getRemediationPlanId());
        // Group names are joined with commas; the patch counts below are copied only when
        // non-null, so otherwise the report DTO keeps its own defaults.
        dto.setGroup(StringUtils.join(compl.getComputerGroups(), ","));
        if (compl.getInstalledCount() != null) {
            dto.setPatchingStatusInstalled(compl.getInstalledCount());
        }
        if (compl.getNotInstalledCount() != null) {
            dto.setPatchingStatusMissing(compl.getNotInstalledCount());
        }

        if (compl.getFailedCount() != null) {
            dto.setPatchingStatusFailed(compl.getFailedCount());
        }
        // Endpoint compliance is set only when at least one patch is installed, so zero installed
        // leaves it unset rather than 0 and avoids a zero divisor. Example: 3 installed, 1
        // missing, 0 failed gives 0.75.
        if (dto.getPatchingStatusInstalled() > 0) {
            dto.setEpCompliance( (float) dto.getPatchingStatusInstalled() /
                    (dto.getPatchingStatusInstalled() + dto.getPatchingStatusMissing() + dto.getPatchingStatusFailed()));
        }
        dto.setLastRebootTime(compl.getMachineStartTime());

        NexposeComputerCompliance nexposeCompliance = compl.getNexposeCompliance();
        if (nexposeCompliance != null) {
            dto.setNexposeCritical(nexposeCompliance.getNexposeCritical());
            dto.setNexposeExploits(nexposeCompliance.getNexposeExploits());
            dto.setNexposeMalwareKits(nexposeCompliance.getNexposeMalwareKits());
            dto.setNexposeSevere(nexposeCompliance.getNexposeSevere());
            dto.setNexposeTotal(nexposeCompliance.getNexposeTotal());
            dto.setNexposeRiskScore(nexposeCompliance.getNexposeRiskScore());
        }

        VulnerabilityScanDto[] vulnerabilityScan = compl.getVulnerabilityScan();
        // Scans are keyed by name; if two share a name the later one wins.
        if (vulnerabilityScan != null && vulnerabilityScan.length > 0) {
            Map<String, ComputerComplianceReportDto.VulnerabilityScanReportDto> vs = new HashMap<>();
            for (VulnerabilityScanDto s : vulnerabilityScan) {
                vs.put(s.getName(), new ComputerComplianceReportDto.VulnerabilityScanReportDto(s.getTotal(), s.getNeeded()));
            }
            dto.setVulnerabilityScans(vs);
        }
        dto.setNumPendingTasks(compl.getNumPendingTasks());
        dto.setNumRunningTasks(compl.getNumRunningTasks());
        dto.setNumCompletedTasks(compl.getNumCompletedTasks());
        RequireAttentionComplianceDto ras = compl.getRequireAttentionCompliance();
        if (ras != null) {
            // Exemptions are the pretty names of the attention items the DTO reports.
            List<RequireAttention> requireAttentionList = ras.toRequireAttentionList(true);
            dto.setExemptions(requireAttentionList.stream()
                    .map(RequireAttention::getPrettyName)
                    .collect(Collectors.toList()));
        }
        return dto;
    }

    /**
     * Returns null when the computer has no update statuses or none survive the filters, so
     * callers get null rather than an empty report row. A status counts when its update is set and
     * it is MISSING, or IGNORED_MISSING as well under overallCompliance.
     */
    protected ComputerMissingUpdatesReportDto convertToMissingUpdatesReportDto(ComputerCompliance cc,
                                                                               final boolean forMissingSecurityPatches,
                                                                               boolean overallCompliance) {
        List<ComputerUpdateStatus> updateStatuses = cc.getUpdateStatuses();
        if (updateStatuses == null || updateStatuses.isEmpty()) return null;
        Stream<ComputerUpdateStatus> computerUpdateStatusStream = updateStatuses.stream()
                .filter(s -> s.getUpdate() != null &&
                        (s.getStatus() == EndpointUpdateStatus.MISSING ||
                                (overallCompliance && s.getStatus() == EndpointUpdateStatus.IGNORED_MISSING)
                        ));
        if (forMissingSecurityPatches) {
            // Security filtering is an exact, case-sensitive match against four category strings;
            // any other category, including null, is dropped.
            computerUpdateStatusStream = computerUpdateStatusStream.filter(s -> {
                String category = s.getUpdate().getCategory();
                return "security".equals(category) || "Security Updates".equals(category) ||
                        "SRU".equals(category) || "CPU".equals(category);
            });
        }
        List<ComputerUpdateStatus> missingStatuses = computerUpdateStatusStream.collect(Collectors.toList());

        if (missingStatuses.isEmpty()) return null;

        ComputerMissingUpdatesReportDto dtos = new ComputerMissingUpdatesReportDto();
        PgComputer computer = cc.getComputer();

        dtos.setEpName(computer.getEndpointName());
        dtos.setIps(computer.getIpAddress());
        dtos.setFullDomainName(computer.getFullDomainName());
        // Uses the groups' own names joined by commas, with no scope filtering.
        dtos.setGroupName(computer.getGroups() == null ? null :
                computer.getGroups().stream().map(ComputerGroup::getName).collect(Collectors.joining(",")));

        List<ComputerMissingUpdatesReportDto.MissingUpdateReportDto> updates = new ArrayList<>(missingStatuses.size());
        for (ComputerUpdateStatus status : missingStatuses) {
            ComputerMissingUpdatesReportDto.MissingUpdateReportDto mu = new ComputerMissingUpdatesReportDto.MissingUpdateReportDto();
            updates.add(mu);
            UpdatePatch update = status.getUpdate();
            mu.setCategory(update.getCategory());
            mu.setSeverity(update.getSeverity() == null ? null : update.getSeverity().toString());
            mu.setCreationTime(update.getCreationTime());
            mu.setTitle(update.getTitle());
            mu.setUpdateUid(update.getUpdateUid());
            // The OS list comes from updatesConverter, so it must already be set.
            mu.setOs(updatesConverter.getOsListForReport(update));
        }
        dtos.setUpdates(updates);
        return dtos;
    }

    /**
     * Produces one row per update status whatever its state. remediationPlanId must be non-null
     * and every status must have an update, since both are dereferenced. Returns null when there
     * are no statuses.
     */
    protected List<RPActionMatrixReportDto> convertToRpReportDtos(ComputerCompliance cc,
                                                                  Long remediationPlanId) {
        List<ComputerUpdateStatus> updateStatuses = cc.getUpdateStatuses();
        if (updateStatuses == null || updateStatuses.isEmpty()) return null;
        PgComputer computer = cc.getComputer();
        // Stays null when the OS is unknown, so the Windows column is left empty rather than
        // false.
        Boolean isWindows = null;
        if (computer.getOsName() != null) {
            isWindows = computer.getOsName().isOfOsType(OsName.ALL_WINDOWS);
        }
        List<RPActionMatrixReportDto> dtos = new ArrayList<>(updateStatuses.size());
        for (ComputerUpdateStatus computerUpdateStatus : updateStatuses) {
            RPActionMatrixReportDto dto = new RPActionMatrixReportDto();
            dtos.add(dto);
            dto.setEpName(computer.getEndpointName());
            dto.setWindows(isWindows);
            UpdatePatch update = computerUpdateStatus.getUpdate();
            dto.setUid(update.getUpdateUid());
            dto.setPatchTitle(update.getTitle());
            List<RemediationPlanUpdateStatus> remediationPlanStatuses = update.getRemediationPlanStatuses();
            if (remediationPlanStatuses != null) {
                // Picks the first plan status for this plan id; if none matches, action and status
                // stay unset.
                RemediationPlanUpdateStatus rpus = remediationPlanStatuses.stream()
                        .filter(s -> remediationPlanId.equals(s.getRemediationPlan().getId()))
                        .findFirst().orElse(null);
                if (rpus != null) {
                    ApprovalStatus approvalStatus = rpus.getApprovalStatus();
                    dto.setPatchAction(approvalStatus == null ? null : approvalStatus.getPrettyName());
                    // For install approvals, a failure reason always wins as Failed. Otherwise
                    // INSTALLED means Completed, and MISSING means Pending, or "Did not execute"
                    // if the plan was cancelled. Any other state leaves the status unset.
                    if (approvalStatus == ApprovalStatus.APPROVED_INSTALL) {
                        if (computerUpdateStatus.getFailureReason() != null) {
                            dto.setStatus("Failed");
                            dto.setFailureDate(computerUpdateStatus.getLastTimeFailureChanged());
                        } else {
                            EndpointUpdateStatus endpointUpdateStatus = computerUpdateStatus.getStatus();
                            if (endpointUpdateStatus == EndpointUpdateStatus.INSTALLED) {
                                dto.setStatus("Completed");
                                dto.setInstallDate(computerUpdateStatus.getLastTimeChanged());
                            } else if (endpointUpdateStatus == EndpointUpdateStatus.MISSING) {
                                dto.setStatus(rpus.getRemediationPlan().getStatus() == RemediationPlanStatus.CANCELLED ?
                                        "Did not execute" : "Pending");
                            }
                        }
                    } else if (approvalStatus == ApprovalStatus.APPROVED_REMOVE) {
                        // For removal the meaning is reversed: a still INSTALLED update is Pending
                        // or "Did not execute", and MISSING means the removal Completed, recorded
                        // in the install-date field.
                        if (computerUpdateStatus.getFailureReason() != null) {
                            dto.setStatus("Failed");
                            dto.setFailureDate(computerUpdateStatus.getLastTimeFailureChanged());
                        } else {
                            EndpointUpdateStatus endpointUpdateStatus = computerUpdateStatus.getStatus();
                            if (endpointUpdateStatus == EndpointUpdateStatus.INSTALLED) {
                                dto.setStatus(rpus.getRemediationPlan().getStatus() == RemediationPlanStatus.CANCELLED ?
                                        "Did not execute" : "Pending");
                            } else if (endpointUpdateStatus == EndpointUpdateStatus.MISSING) {
                                dto.setStatus("Completed");
                                dto.setInstallDate(computerUpdateStatus.getLastTimeChanged());
                            }
                        }
                    }
                }
            }
        }
        return dtos;
    }
}
