/*
 * Spring Data JPA storage of WSUS discovery sources, plus a lookup of their WSUS machines.
 */
package com.branovia.management.discovery.wsus.repositories;

import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.EndpointServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface WsusDiscoverySourceRepository extends JpaRepository<WsusDiscoverySource, Long> {

    /**
     * An inner join skips sources without an endpoint server, and a machine shared by several
     * sources comes back once per source.
     */
    @Query("select es from WsusDiscoverySource ds join ds.endpointServer es")
    List<EndpointServer> findAllEndpointServers();
}
