/*
 * Writes one audit entry, through LogService for the current user, for each endpoint that joins or
 * leaves a smart group.
 */
package com.branovia.computergroups.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Records in the audit log which endpoints joined or left which smart groups. */
@Component
public class SmartGroupLogger {

    @Autowired
    private LogService logService;

    public void logEndpointAssigned(SavedFilter smartGroup, EndpointServer endpointServer) {
        // The format names the endpoint first, while log() takes the group first and swaps the two
        // when it formats.
        log("Endpoint %s assigned to smart group %s", smartGroup, endpointServer);
    }

    public void logEndpointRemoved(SavedFilter smartGroup, EndpointServer endpointServer) {
        log("Endpoint %s removed from smart group %s", smartGroup, endpointServer);
    }

    private void log(String format, SavedFilter smartGroup, EndpointServer endpointServer) {
        // A null endpoint or group is written as "(none)" instead of failing.
        logService.logByCurrentUser(LogLevel.AUDIT, String.format(format,
                endpointServer == null ? "(none)" : endpointServer.getName(),
                smartGroup == null ? "(none)" : smartGroup.getName()), null);
    }
}
