/*
 * Spring Data derives the lookup by endpoint server id from the method name; it returns null when
 * no row exists.
 */
package com.branovia.pg.endpointreadiness.repositories;

import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EndpointReadinessRepository extends JpaRepository<EndpointReadiness, Long> {

    EndpointReadiness findByEndpointServer_Id(Long endpointServerId);
}
