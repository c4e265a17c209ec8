/*
 * Lists the states a remediation plan can be in, each carrying a readable label that the
 * Lombok-generated constructor takes and getPrettyName() returns. Renaming a constant changes the
 * stored name, while editing a label only changes what is shown.
 */
package com.branovia.patchgovernance.entities;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Life-cycle status of a remediation plan (stored by name). */
@Getter
@RequiredArgsConstructor
public enum RemediationPlanStatus {
    NEW("New"),
    PENDING("Pending"),
    PENDING_MANUAL_APPROVAL("Pending Manual Approval"),
    PENDING_CONFIGURATION("Pending Configuration"),
    SENT_FOR_ITSM_APPROVAL("Sent for ITSM Approval"),
    ITSM_APPROVED("ITSM Approved"),
    REJECTED("Rejected"),
    WSUS_SYNC("WSUS Sync"),
    WSUS_SYNC_SUCCEEDED("WSUS Sync Succeeded"),
    WSUS_SYNC_SKIPPED("WSUS Sync Skipped"),
    WSUS_SYNC_FAILED("WSUS Sync Failed"),
    IN_PROGRESS("In Progress"),
    WAITING_FOR_EXECUTION("Waiting for Execution"),
    PENDING_CANCEL("Pending Cancel"),
    PENDING_CANCEL_ARCHIVE("Pending Cancel and Archive"),
    COMPLETED("Completed"),
    CANCELLED("Cancelled"),
    AUTO_CANCELLED("Auto Cancelled");

    private final String prettyName;
}
