package com.branovia.management.externaltickets.entities;

/**
 * How remediation plan tickets get approved: AUTO approves them at once, MANUAL has the ticket
 * monitor poll the ticketing system for the ticket's state, EXTERNAL waits for the ticketing
 * system to call back (TicketApprovalHandler).
 */
public enum ApprovalMode {
    AUTO, MANUAL, EXTERNAL
}
