package com.branovia.management.externaltickets.entities;

/**
 * Receives an approval decision the ticketing system sends back for a ticket (by ticket id or,
 * when that is null, by correlation id); true when a ticket was found and updated.
 */
public interface TicketApprovalHandler {

    boolean apply(String ticketId, String correlationId, String status, String reason);
}
