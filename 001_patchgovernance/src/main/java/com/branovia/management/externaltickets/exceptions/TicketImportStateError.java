package com.branovia.management.externaltickets.exceptions;

import lombok.Getter;

/** The ticketing system took a ticket in but put it into an error state (the ticket exists). */
@Getter
public class TicketImportStateError extends Exception {

    private final String ticketId;

    public TicketImportStateError(String ticketId, String message) {
        super(message);
        this.ticketId = ticketId;
    }
}
