// Stand-in for the ITSM server's user interface: lists the stand-in's tickets and lets a user approve,
// reject, cancel or fail them; with stub.itsm.callback=true the decision is sent back to the server the
// way an ITSM callback would (TicketApprovalHandler).
package com.branovia.stubs.itsm;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus.Status;
import com.branovia.management.externaltickets.entities.TicketApprovalHandler;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/stub/itsm/tickets")
public class StandInTicketController {

    @Autowired
    private StandInTicketingProvider provider;

    @Autowired
    private List<TicketApprovalHandler> approvalHandlers;

    @Value("${stub.itsm.callback:false}")
    private boolean callback;

    @GetMapping
    public List<StandInTicketingProvider.Ticket> list() {
        return provider.list();
    }

    /** status: APPROVED, REJECTED, CANCELLED, FAILED, DONE or PENDING. */
    @PostMapping("/{ticketId}/status")
    public StandInTicketingProvider.Ticket setStatus(@PathVariable String ticketId, @RequestParam String status,
                                                     @RequestParam(required = false) String reason) {
        Status newStatus = Status.valueOf(status.toUpperCase(Locale.ROOT));
        StandInTicketingProvider.Ticket ticket = provider.changeStatus(ticketId, newStatus, reason);
        if (ticket == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No ticket " + ticketId);
        }
        if (callback && (newStatus == Status.APPROVED || newStatus == Status.REJECTED)) {
            for (TicketApprovalHandler handler : approvalHandlers) {
                handler.apply(ticket.getTicketId(), ticket.getCorrelationId(), newStatus.name().toLowerCase(Locale.ROOT), reason);
            }
        }
        return ticket;
    }
}
