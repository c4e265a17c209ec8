/*
 * JPA entity recording an ITSM ticket raised for a remediation plan: the ticket's id in the
 * external system, a correlation id, and a status stored by enum name. Several tickets can point
 * at the same plan through the many-to-one link.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The ITSM ticket opened for a plan's approval. */
@Entity
@Table(name = "pg_external_ticket")
@Getter
@Setter
@Accessors(chain = true)
public class PgExternalTicket extends BaseEntity {

    /**
     * Ids come from pg_external_ticket_seq one at a time, because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_external_ticket_seq")
    @SequenceGenerator(name = "pg_external_ticket_seq", sequenceName = "pg_external_ticket_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    private RemediationPlan remediationPlan;

    /** The ticket's id in the ticketing system. */
    private String ticketId;

    private String correlationId;

    /**
     * Stored as the constant's name, so existing rows survive reordering PgExternalTicketStatus
     * but not renaming a constant.
     */
    @Enumerated(EnumType.STRING)
    private PgExternalTicketStatus status;
}
