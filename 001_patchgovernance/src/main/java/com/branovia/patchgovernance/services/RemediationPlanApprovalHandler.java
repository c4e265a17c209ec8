/*
 * Handles an external ticket approval callback by upper-casing the status text to a
 * PgExternalTicketStatus value and passing it, with the ids and reason, to the ticket service.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.externaltickets.entities.TicketApprovalHandler;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemediationPlanApprovalHandler implements TicketApprovalHandler {

    @Autowired
    private PgExternalTicketService ticketService;

    public boolean apply(String ticketId, String correlationId, String status, String reason) {
        // An unknown status name makes valueOf throw IllegalArgumentException; a null status
        // throws NullPointerException.
        PgExternalTicketStatus statusEnum = PgExternalTicketStatus.valueOf(status.toUpperCase());
        return ticketService.applyStatusByIds(ticketId, correlationId, statusEnum, reason);
    }


}
