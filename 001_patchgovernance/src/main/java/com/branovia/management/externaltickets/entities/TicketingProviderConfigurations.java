package com.branovia.management.externaltickets.entities;

import lombok.Data;
import lombok.experimental.Accessors;

/** What the ticketing integration is configured for, and how often tickets are polled. */
@Data
@Accessors(chain = true)
public class TicketingProviderConfigurations {
    private boolean enabled;
    private boolean remediationPlanEnabled;
    private int pollingIntervalMinutes = 1;
}
