package com.branovia.management.externaltickets.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;
import java.util.Map;

/**
 * A ticketing (ITSM) system in which change requests are opened for remediation plans. A ticket is
 * found by its ticket id or, when that is null, by the correlation id given at creation.
 */
public interface TicketingProvider {

    TicketingProviderConfigurations readConfigurations();

    /** The ticket's state; NOT_FOUND when no ticket has the ids. */
    ExternalTicketStatus readStatus(String correlationId, String ticketId) throws IOException, BranoviaException;

    /** Opens a ticket and returns its id. {@code templateSysId} (may be null) names a ticket template. */
    String createTicket(String correlationId, String description, String shortDescription, Map<String, Object> properties,
                        boolean changeRequest, String templateSysId)
            throws IOException, BranoviaException, TicketImportStateError;

    /** Opens a closed or rejected ticket again with new content; returns its id. */
    String reopenTicket(String correlationId, String description, String shortDescription, Map<String, Object> properties,
                        boolean changeRequest, String ticketId)
            throws IOException, BranoviaException, TicketImportStateError;

    /** Replaces the ticket's content; with {@code keepState} false the ticket goes back to requested. */
    void updateTicket(String correlationId, String description, String shortDescription, Map<String, Object> properties,
                      boolean changeRequest, boolean keepState, String ticketId)
            throws IOException, BranoviaException, TicketImportStateError;

    /** Moves a newly created ticket on to the state in which it awaits approval. */
    void updateState(String ticketId) throws IOException, BranoviaException, TicketImportStateError;

    /** Attaches configuration items (comma-separated sys ids) to the ticket. */
    void addCiListToTicket(String ticketId, String ciSysIds) throws IOException;

    /** Closes the ticket with the given closing fields; false when that failed. */
    boolean closeTicket(String correlationId, String ticketId, Map<String, Object> params);

    /** Cancels the ticket with the given fields; false when that failed. */
    boolean cancelTicket(String correlationId, String ticketId, Map<String, Object> params);

    /** Null when no ticket template has the name (or the name is null). */
    String convertTemplateNameToSysId(String templateName);

    /** Null when no ticket template has the sys id (or the sys id is null). */
    String convertTemplateSysIdToName(String templateSysId);

    /** Null when the provider cannot map endpoints to configuration items. */
    ItsmCiMapper getItsmCiMapper();
}
