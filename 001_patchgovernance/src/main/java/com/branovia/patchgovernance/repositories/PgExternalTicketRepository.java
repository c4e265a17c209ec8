/*
 * Spring Data derived queries on external tickets by plan, plan id, ticket id or status. The
 * single-result finders return null when nothing matches.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PgExternalTicketRepository extends JpaRepository<PgExternalTicket, Long> {

    PgExternalTicket findByRemediationPlan(RemediationPlan remediationPlan);

    PgExternalTicket findByRemediationPlanId(Long remediationPlanId);

    PgExternalTicket findByTicketId(String ticketId);

    List<PgExternalTicket> findByStatus(PgExternalTicketStatus status);

    /**
     * A derived delete loads the matching tickets and removes them, so it must run inside a
     * transaction.
     */
    void deleteByRemediationPlan(RemediationPlan remediationPlan);
}
