/*
 * Declares creation and reads of PgWsusServer records by endpoint server, a read of all their
 * endpoint server ids, and a delete by discovery source that returns an int.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import java.util.Set;

public interface PgWsusServerService {

    int deleteByDiscoverySource(DiscoverySource ds);
    PgWsusServer create(PgWsusServer wsusServer);
    Set<Long> getAllEndpointServerIds();
    PgWsusServer readByEndpointServerId(Long id);
    PgWsusServer readByEndpointServer(EndpointServer endpointServer);
}
