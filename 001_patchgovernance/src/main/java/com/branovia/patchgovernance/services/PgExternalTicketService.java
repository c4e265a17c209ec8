/*
 * Declares handling of external tickets tied to remediation plans. This covers lookups by status
 * and by plan, processing under an ApprovalMode, applying a status by ticket and correlation ids,
 * opening, reopening and closing tickets, and retrying closes.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;
import java.util.List;

public interface PgExternalTicketService {

    List<PgExternalTicket> findByStatus(PgExternalTicketStatus status);
    void process(PgExternalTicket pgExternalTicket, ApprovalMode itsmApprovalMode);
    boolean applyStatusByIds(String ticketId, String correlationId, PgExternalTicketStatus statusEnum, String reason);
    void deleteByRemediationPlan(RemediationPlan plan);
    /**
     * This is the only method here that declares BranoviaException; it returns a String.
     */
    String createOrReopenTicketForRemediationPlan(RemediationPlan remediationPlan) throws BranoviaException;
    void closeTicket(RemediationPlan remediationPlan);
    /**
     * Returns a boolean, unlike closeTicket, which returns nothing.
     */
    boolean closeTicketOnCancel(RemediationPlan remediationPlan);
    PgExternalTicket findByRemediationPlan(RemediationPlan plan);
    void retryClosingItsmTickets();
}
