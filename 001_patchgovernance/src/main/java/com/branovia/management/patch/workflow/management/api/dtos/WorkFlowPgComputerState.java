package com.branovia.management.patch.workflow.management.api.dtos;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;

import lombok.Builder;
import lombok.Getter;

/** What a workflow activity needs to know of the endpoint it runs on. */
@Getter
@Builder
public class WorkFlowPgComputerState {
    private final EndpointServer endpointServer;
    private final OsName osName;
    private final DiscoverySource discoverySource;
}
