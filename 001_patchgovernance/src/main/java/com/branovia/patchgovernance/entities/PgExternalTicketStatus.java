package com.branovia.patchgovernance.entities;

/** State of the ITSM ticket opened for a remediation plan. */
public enum PgExternalTicketStatus {
    REQUESTED, APPROVED, REJECTED, CANCELED, CANCEL_FAILED, CLOSED, CLOSE_FAILED
}
