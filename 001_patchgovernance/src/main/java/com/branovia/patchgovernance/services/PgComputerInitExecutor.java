/*
 * Updates patch-governance computers for every endpoint server whose discovery source is not WSUS,
 * in chunks. It then creates computers for orphan endpoint servers inside one transaction.
 */
package com.branovia.patchgovernance.services;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class PgComputerInitExecutor {

    private final EndpointServerService endpointService;
    private final PgComputerService computerService;
    private final TransactionalExecutor transactionalExecutor;
    private static final int UPDATE_CHUNK_SIZE = 100;

    @Autowired
    public PgComputerInitExecutor(EndpointServerService endpointService,
                                  PgComputerService computerService,
                                  TransactionalExecutor transactionalExecutor) {
        this.endpointService = endpointService;
        this.computerService = computerService;
        this.transactionalExecutor = transactionalExecutor;
    }

    /**
     * When called through the Spring proxy, this runs on a task executor, so the caller does not
     * wait for it.
     */
    @Async
    public void executeComputersInit() {

        List<Long> endpointServers = endpointService.readDiscoverySourceTypeNotEqual(DiscoverySourceType.WSUS);

        // group endpoint ids into chunks of UPDATE_CHUNK_SIZE
        final int[] counter = {0};

        endpointServers.stream()
                .collect(Collectors.groupingBy(_x ->  counter[0]++ / UPDATE_CHUNK_SIZE, Collectors.toList()))
                .forEach((chunk, endpointIds) -> computerService.updatePgComputers(endpointIds));

        // The orphan lookup and the computer creation share one transaction through
        // TransactionalExecutor.
        transactionalExecutor.execute(() -> {
            Set<Long> orphanEndpointServerIds = endpointService.findOrphanEndpointServerIds();
            endpointService.readByIdIn(orphanEndpointServerIds).forEach(endpoint -> {
                computerService.findOrCreatePgComputer(endpoint, false);
            });
        });

    }
}
