package com.branovia.management.discovery.wsus.services;

import com.branovia.management.discovery.wsus.repositories.WsusDiscoverySourceRepository;
import com.branovia.model.EndpointServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WsusDiscoverySourceService {

    @Autowired
    private WsusDiscoverySourceRepository repository;

    /** The endpoint servers of all WSUS discovery sources (the WSUS machines), each once. */
    @PermitAll
    @Transactional(readOnly = true)
    public List<EndpointServer> getAllWsusEndpoints() {
        // two sources may share a WSUS machine
        Map<Long, EndpointServer> byId = new TreeMap<>();
        repository.findAllEndpointServers().forEach(es -> byId.putIfAbsent(es.getId(), es));
        return new ArrayList<>(byId.values());
    }
}
