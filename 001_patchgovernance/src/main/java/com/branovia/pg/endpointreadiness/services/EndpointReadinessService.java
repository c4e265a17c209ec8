/*
 * Reads the readiness row of an endpoint server in a read-only transaction;
 * EndpointPatchingReadinessHelper uses it to fill require-attention flags.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.repositories.EndpointReadinessRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointReadinessService {

    @Autowired
    private EndpointReadinessRepository repository;

    /** The readiness reported for the endpoint, or null when none was. */
    @Transactional(readOnly = true)
    public EndpointReadiness readOne(Long endpointServerId) {
        // Delegates to the derived repository lookup; the unique endpoint server column keeps it
        // to one result.
        return repository.findByEndpointServer_Id(endpointServerId);
    }
}
