// Stand-in for the ITSM ticketing server(s) behind the "CompositeTicketingProvider" bean: keeps the
// change requests in memory and changes their state as the calls (and StandInTicketController) ask.
package com.branovia.stubs.itsm;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus.Status;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.management.externaltickets.services.ItsmCiMapper;
import com.branovia.management.externaltickets.services.NameIpSysId;
import com.branovia.management.externaltickets.services.TicketingProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("CompositeTicketingProvider")
public class StandInTicketingProvider implements TicketingProvider {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** One change request. */
    @Getter
    public static class Ticket {
        private final String ticketId;
        private final String correlationId;
        private final Date created = new Date();
        private String description;
        private String shortDescription;
        private String templateSysId;
        private Status status;
        private String ciSysIds;
        private String reason;
        private final Map<String, Object> properties = new TreeMap<>();
        private final Map<String, Object> closingFields = new TreeMap<>();

        Ticket(String ticketId, String correlationId) {
            this.ticketId = ticketId;
            this.correlationId = correlationId;
        }
    }

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /** Starts from the clock, so ticket ids stay unique across restarts, as the server keeps them. */
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    @Value("${stub.itsm.enabled:false}")
    private boolean enabled;

    @Value("${stub.itsm.remediation-plan-enabled:false}")
    private boolean remediationPlanEnabled;

    @Value("${stub.itsm.polling-interval-minutes:1}")
    private int pollingIntervalMinutes;

    /** Ticket templates as "name=sysId" pairs, comma-separated. */
    @Value("${stub.itsm.templates:}")
    private String templates;

    /** Configuration items as "name|ip;ip|sysId" entries, comma-separated. */
    @Value("${stub.itsm.configuration-items:}")
    private String configurationItems;

    @Override
    public TicketingProviderConfigurations readConfigurations() {
        return new TicketingProviderConfigurations()
                .setEnabled(enabled)
                .setRemediationPlanEnabled(remediationPlanEnabled)
                .setPollingIntervalMinutes(Math.max(1, pollingIntervalMinutes));
    }

    @Override
    public ExternalTicketStatus readStatus(String correlationId, String ticketId) {
        Ticket ticket = find(correlationId, ticketId);
        return ticket == null ? new ExternalTicketStatus(ticketId, Status.NOT_FOUND)
                : new ExternalTicketStatus(ticket.ticketId, ticket.status);
    }

    /** A ticket naming an unknown template is taken in but lands in FAILED. */
    @Override
    public String createTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> properties, boolean changeRequest, String templateSysId)
            throws TicketImportStateError {
        Ticket ticket = new Ticket("CHG" + String.format("%07d", counter.incrementAndGet()), correlationId);
        fill(ticket, description, shortDescription, properties);
        ticket.templateSysId = templateSysId;
        ticket.status = Status.UNKNOWN;
        tickets.put(ticket.ticketId, ticket);
        logger.info("ITSM stand-in: ticket {} created for {}", ticket.ticketId, correlationId);
        if (templateSysId != null && !templates().containsValue(templateSysId)) {
            ticket.status = Status.FAILED;
            throw new TicketImportStateError(ticket.ticketId, "Unknown ticket template " + templateSysId);
        }
        return ticket.ticketId;
    }

    @Override
    public String reopenTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> properties, boolean changeRequest, String ticketId) throws IOException {
        Ticket ticket = existing(correlationId, ticketId);
        fill(ticket, description, shortDescription, properties);
        ticket.status = Status.PENDING;
        ticket.reason = null;
        return ticket.ticketId;
    }

    @Override
    public void updateTicket(String correlationId, String description, String shortDescription,
                             Map<String, Object> properties, boolean changeRequest, boolean keepState, String ticketId)
            throws IOException {
        Ticket ticket = existing(correlationId, ticketId);
        fill(ticket, description, shortDescription, properties);
        if (!keepState) {
            ticket.status = Status.PENDING;
        }
    }

    /** A new ticket goes to approval. */
    @Override
    public void updateState(String ticketId) throws IOException, TicketImportStateError {
        Ticket ticket = existing(null, ticketId);
        if (ticket.status == Status.FAILED) {
            throw new TicketImportStateError(ticketId, "Ticket is in a failed state");
        }
        ticket.status = Status.PENDING;
    }

    @Override
    public void addCiListToTicket(String ticketId, String ciSysIds) throws IOException {
        existing(null, ticketId).ciSysIds = ciSysIds;
    }

    @Override
    public boolean closeTicket(String correlationId, String ticketId, Map<String, Object> params) {
        Ticket ticket = find(correlationId, ticketId);
        if (ticket == null || ticket.status == Status.CANCELLED) {
            return false;
        }
        ticket.status = Status.DONE;
        ticket.closingFields.putAll(params);
        return true;
    }

    @Override
    public boolean cancelTicket(String correlationId, String ticketId, Map<String, Object> params) {
        Ticket ticket = find(correlationId, ticketId);
        if (ticket == null || ticket.status == Status.DONE) {
            return false;
        }
        ticket.status = Status.CANCELLED;
        ticket.closingFields.putAll(params);
        return true;
    }

    @Override
    public String convertTemplateNameToSysId(String templateName) {
        return templateName == null ? null : templates().get(templateName);
    }

    @Override
    public String convertTemplateSysIdToName(String templateSysId) {
        return templates().entrySet().stream().filter(template -> template.getValue().equals(templateSysId))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** Matches the hosts against the configured configuration items. */
    @Override
    public ItsmCiMapper getItsmCiMapper() {
        return (hosts, matcher) -> configurationItems().stream()
                .filter(ci -> hosts.stream().anyMatch(host -> matcher.test(ci, host)))
                .map(NameIpSysId::getSysId)
                .distinct()
                .collect(Collectors.joining(","));
    }

    // ---- used by StandInTicketController, the stand-in's own "ITSM user interface"

    public List<Ticket> list() {
        List<Ticket> list = new ArrayList<>(tickets.values());
        list.sort(Comparator.comparing(Ticket::getTicketId));
        return list;
    }

    /** Sets a ticket's state as an ITSM user would; null when there is no such ticket. */
    public Ticket changeStatus(String ticketId, Status status, String reason) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket != null) {
            ticket.status = status;
            ticket.reason = reason;
            logger.info("ITSM stand-in: ticket {} is now {}", ticketId, status);
        }
        return ticket;
    }

    // ---- helpers

    private Ticket find(String correlationId, String ticketId) {
        if (ticketId != null) {
            return tickets.get(ticketId);
        }
        return tickets.values().stream()
                .filter(t -> Objects.equals(t.correlationId, correlationId))
                .max(Comparator.comparing(Ticket::getTicketId))
                .orElse(null);
    }

    private Ticket existing(String correlationId, String ticketId) throws IOException {
        Ticket ticket = find(correlationId, ticketId);
        if (ticket == null) {
            throw new IOException("No ticket " + (ticketId != null ? ticketId : "with correlation id " + correlationId));
        }
        return ticket;
    }

    private static void fill(Ticket ticket, String description, String shortDescription, Map<String, Object> properties) {
        ticket.description = description;
        ticket.shortDescription = shortDescription;
        ticket.properties.clear();
        if (properties != null) {
            properties.forEach((k, v) -> ticket.properties.put(k, v == null ? null : v.toString()));
        }
    }

    private Map<String, String> templates() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : split(templates, ",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(kv[0].trim(), kv[1].trim());
            }
        }
        return map;
    }

    private List<NameIpSysId> configurationItems() {
        List<NameIpSysId> items = new ArrayList<>();
        for (String entry : split(configurationItems, ",")) {
            String[] parts = entry.split("\\|", -1);
            if (parts.length == 3) {
                items.add(new NameIpSysId(parts[0].trim(), split(parts[1], ";"), parts[2].trim()));
            }
        }
        return items;
    }

    private static List<String> split(String text, String separator) {
        return text == null || text.isBlank() ? List.of()
                : Arrays.stream(text.split(separator)).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
