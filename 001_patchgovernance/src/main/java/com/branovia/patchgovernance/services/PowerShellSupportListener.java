/*
 * Listens for PowerShell support events through Spring's event mechanism, logs each one, and
 * records on the event's endpoint whether PowerShell is supported.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.EventLogger;
import com.branovia.event.EventType;
import com.branovia.event.PowerShellSupportEvent;
import com.branovia.model.EndpointServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PowerShellSupportListener {

    @Autowired
    PgComputerService computerService;

    @EventListener
    public void onPowerShellSupportEvent(PowerShellSupportEvent event) {
        EventLogger.get().info("Event: " + event);
        // Only ADD marks support; every other event type clears it.
        boolean supported = event.getType() == EventType.ADD;
        // The event payload is cast to EndpointServer, so any other payload type throws
        // ClassCastException.
        computerService.setPowerShellSupportedByEndpoint((EndpointServer) event.getObject(), supported);
    }

}
