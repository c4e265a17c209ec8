package com.branovia.core.endpoints.repositories;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.VLinkState;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface EndpointServerRepository extends JpaRepository<EndpointServer, Long> {

    /** Endpoints no pg computer points at. */
    @Query(nativeQuery = true, value = "SELECT es.id FROM endpoint_server es "
            + "WHERE NOT EXISTS (SELECT 1 FROM pg_computer c WHERE c.endpoint_server_id = es.id)")
    List<Number> findOrphanIds();

    /** Endpoints without a discovery source or with one of another type. */
    @Query("SELECT e.id FROM EndpointServer e LEFT JOIN e.discoverySource ds WHERE ds IS NULL OR ds.type <> ?1")
    List<Long> findIdsByDiscoverySourceTypeNot(DiscoverySourceType type);

    /** Endpoints in the given agent state whose name, DNS name, host name or an address is the value (names ignoring case). */
    @Query("SELECT DISTINCT e FROM EndpointServer e LEFT JOIN e.ips ip WHERE e.vlinkState = ?2 AND ("
            + "lower(e.name) = lower(?1) OR lower(e.dnsName) = lower(?1) OR lower(e.hostName) = lower(?1) "
            + "OR e.ip = ?1 OR ip = ?1)")
    List<EndpointServer> findByStateAndNameOrDnsNameOrHostNameOrIp(String value, VLinkState state);

    /** Endpoints whose lower-case host name starts the given lower-case name or starts with it. */
    @Query(nativeQuery = true, value = "SELECT e.* FROM endpoint_server e WHERE e.host_name <> '' AND ("
            + "left(?1, length(e.host_name)) = lower(e.host_name) OR left(lower(e.host_name), length(?1)) = ?1)")
    List<EndpointServer> findByHostNamePrefixMatch(String lowerCaseName);

    /** Endpoints whose lower-case DNS name starts the given lower-case name or starts with it. */
    @Query(nativeQuery = true, value = "SELECT e.* FROM endpoint_server e WHERE e.dns_name <> '' AND ("
            + "left(?1, length(e.dns_name)) = lower(e.dns_name) OR left(lower(e.dns_name), length(?1)) = ?1)")
    List<EndpointServer> findByDnsNamePrefixMatch(String lowerCaseName);
}
