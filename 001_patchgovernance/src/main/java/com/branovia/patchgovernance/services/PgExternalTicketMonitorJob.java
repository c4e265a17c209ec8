/*
 * Polls requested external tickets once a minute unless the ITSM approval mode is EXTERNAL. The
 * work runs as the system user, and a static run counter thins polling down to the configured
 * interval.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.AsyncContext;
import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.properties.BranoviaProperties;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PgExternalTicketMonitorJob {
    /**
     * Counts runs that reach the system-user block. It is static, so every instance of the job
     * shares it.
     */
    private static long processIndex = 0;

    @Autowired
    private PgExternalTicketService pgExternalTicketService;
    @Autowired
    private AsyncContext asyncContext;
    @Qualifier("CompositeTicketingProvider")
    @Autowired
    private TicketingProvider ticketingProvider;
    @Autowired
    private BranoviaProperties properties;

    @Scheduled(fixedDelay = 60_000)
    @PermitAll
    public void processJob() {
        // The property is upper-cased before lookup, so any letter case of a valid mode name
        // works. An unknown name makes valueOf throw.
        ApprovalMode itsmApprovalMode = ApprovalMode.valueOf(properties.getItsmApprovalMode().toUpperCase());
        if (ApprovalMode.EXTERNAL.equals(itsmApprovalMode)) {
            return;
        }

        asyncContext.runAsSystemUser(() -> {
            TicketingProviderConfigurations configurations = ticketingProvider.readConfigurations();

            // With a polling interval of 5, tickets are processed when the counter is 0, 5, 10 and
            // so on, and only when ticketing or remediation plans are enabled.
            if ((configurations.isEnabled() || configurations.isRemediationPlanEnabled())
                    && processIndex % configurations.getPollingIntervalMinutes() == 0) {
                for (PgExternalTicket pgExternalTicket : pgExternalTicketService.findByStatus(PgExternalTicketStatus.REQUESTED)) {
                    pgExternalTicketService.process(pgExternalTicket, itsmApprovalMode);
                }
            }
            // The counter advances on every such run, even when processing was skipped.
            processIndex++;
        });
    }
}
