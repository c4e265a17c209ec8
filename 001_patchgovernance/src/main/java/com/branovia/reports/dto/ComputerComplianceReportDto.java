/*
 * Carries one endpoint row of the compliance report, which ReportUtil reads through its getters,
 * one field per column. The vulnerabilityScans map is spread into two columns per scan name.
 */
package com.branovia.reports.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One endpoint row of the general compliance report. */
@Data
public class ComputerComplianceReportDto {

    /**
     * Total and needed counts of one scan; a null count gives an empty cell.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VulnerabilityScanReportDto {
        private Integer total;
        private Integer needed;
    }

    private String name;
    private String ip;
    private String hostname;
    private String fullDomainName;
    private String computerOs;
    private Long remediationPlan;
    private String group;
    /**
     * Primitive counts cannot be null, so these cells always show a number, zero when unset.
     */
    private int patchingStatusInstalled;
    private int patchingStatusMissing;
    private int patchingStatusFailed;
    /** Fraction of installed patches, null when nothing is installed. */
    private Float epCompliance;
    /** Machine start time, epoch milliseconds. */
    private Long lastRebootTime;
    private Integer nexposeCritical;
    private Integer nexposeExploits;
    private Integer nexposeMalwareKits;
    private Integer nexposeSevere;
    private Integer nexposeTotal;
    private Long nexposeRiskScore;
    /**
     * Keys become column names; a row lacking a scan that another row has gets blank cells for it.
     */
    private Map<String, VulnerabilityScanReportDto> vulnerabilityScans;
    private Integer numPendingTasks;
    private Integer numRunningTasks;
    private Integer numCompletedTasks;
    private List<String> exemptions;
}
