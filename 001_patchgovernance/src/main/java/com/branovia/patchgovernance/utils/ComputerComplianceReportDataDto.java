/*
 * Holds one computer's compliance report counts, with fluent setters that return this so that
 * calls can be chained.
 */
package com.branovia.patchgovernance.utils;

public class ComputerComplianceReportDataDto {

    private Long computerId;

    /**
     * Counts start at 0, so a count that is never set reads as zero.
     */
    private Long suspended = 0L;

    /**
     * inProgress starts as null rather than 0, so readers must tell an unset value apart from
     * zero.
     */
    private Long inProgress = null;

    private Long compliant = 0L;

    private Long pending = 0L;

    public Long getComputerId() {
        return computerId;
    }

    public ComputerComplianceReportDataDto setComputerId(Long computerId) {
        this.computerId = computerId;
        return this;
    }

    public Long getSuspended() {
        return suspended;
    }

    public ComputerComplianceReportDataDto setSuspended(Long suspended) {
        this.suspended = suspended;
        return this;
    }

    public Long getInProgress() {
        return inProgress;
    }

    public ComputerComplianceReportDataDto setInProgress(Long inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public Long getCompliant() {
        return compliant;
    }

    public ComputerComplianceReportDataDto setCompliant(Long compliant) {
        this.compliant = compliant;
        return this;
    }

    public Long getPending() {
        return pending;
    }

    public ComputerComplianceReportDataDto setPending(Long pending) {
        this.pending = pending;
        return this;
    }
}
