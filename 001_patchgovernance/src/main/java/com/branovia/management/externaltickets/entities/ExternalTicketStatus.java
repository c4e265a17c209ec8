package com.branovia.management.externaltickets.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** The state of a ticket as the ticketing system reports it. */
@Getter
@AllArgsConstructor
@ToString
public class ExternalTicketStatus {

    public enum Status {
        PENDING, APPROVED, REJECTED, CANCELLED, FAILED, DONE, UNKNOWN, NOT_FOUND
    }

    private final String ticketId;
    private final Status status;
}
