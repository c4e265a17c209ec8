/*
 * Exposes transactional create, read, update and delete operations on WSUS server records, each
 * delegating to the WSUS server repository. A server with no parent is treated as the master and
 * servers with a parent as replicas. Lookups by endpoint server first check the id against the
 * endpoint server service's full list before querying the repository. Delete helpers return the
 * repository's row count, or 0 when their guard input is missing or empty.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.repositories.PgWsusServerRepository;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class PgWsusServerServiceImpl implements PgWsusServerService {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private PgWsusServerRepository wsusServerRepository;
	
	@Autowired
	private EndpointServerService endpointService;
	
	public EndpointServerService getEndpointService() {
		return endpointService;
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public PgWsusServer getWsusMaster() {
		// Master is the first row with no parent; if several exist, the repository's order decides
		// which one is returned.
		List<PgWsusServer> wsusServers = wsusServerRepository.findByParentIdIsNull();
		// Null or empty results both give null rather than an exception.
		if(CollectionUtils.isNotEmpty(wsusServers)) {
			return wsusServers.get(0);
		} else {
			return null;
		}
	}
	
	@Transactional
	@PermitAll
	public int deleteByParent(PgWsusServer parent) {
		return wsusServerRepository.deleteByParent(parent);
	}
	
	@Transactional
	@PermitAll
	public int deleteByParentAndUuidNotIn(PgWsusServer parent, Collection<String> excludeUuids) {
		// A null or empty exclusion list skips the delete and returns 0, so an empty list never
		// removes every child of the parent.
		if(CollectionUtils.isNotEmpty(excludeUuids)) {
			return wsusServerRepository.deleteByParentAndUuidNotIn(parent, excludeUuids);
		}
		return 0;
	}

	@Override
	@Transactional
	@PermitAll
	public int deleteByDiscoverySource(DiscoverySource ds) {
		// A null discovery source deletes nothing and reports 0 rows.
		if (ds != null) {
			return wsusServerRepository.deleteByDiscoverySource(ds);
		}
		
		return 0;
	}
	
	@Transactional
	@PermitAll
	public PgWsusServer update(PgWsusServer replica) {
	// Both the object and its id must be non-null; records without an id are rejected here and go
	// through create instead.
	Validate.notNull(replica, "WSUS Replica object cannot be null");
	Validate.notNull(replica.getId(), "WSUS Replica ID cannot be null");
	
	return wsusServerRepository.save(replica);
	}
	
	@Override
	@Transactional
	@PermitAll
	public PgWsusServer create(PgWsusServer wsusServer) {
		Validate.notNull(wsusServer, "WSUS server object cannot be null");
		
		// Logging happens after save, so the message shows the returned entity rather than the
		// argument.
		PgWsusServer persisted = wsusServerRepository.save(wsusServer);
		logger.info("Creating PgWsusServer: {}", persisted);
		
		return persisted;
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public List<PgWsusServer> readAll() {
		return wsusServerRepository.findAll();
	}

	@Transactional(readOnly=true)
	@PermitAll
	public List<PgWsusServer> readReplicas() {
		return wsusServerRepository.findByParentWsusNotNull();
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public int countReplicas() {
		return wsusServerRepository.countAllByParentWsusNotNull();
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public PgWsusServer readByEndpointServerId(final Long id) {
		// A null id fails fast with an exception.
		Validate.notNull(id, "Computer id cannot be null");
		
		// Every endpoint server is loaded and scanned; the repository is only queried when one of
		// them has this id. The result is null when the id is not a known endpoint server or no
		// WSUS row refers to it.
		List<EndpointServer> endpointServers = endpointService.readAll();
		PgWsusServer pgWsusServers = null;
		for(EndpointServer e : endpointServers) {
			if(id.equals(e.getId())) {
				pgWsusServers = wsusServerRepository.findByEndpointServerId(id);
			}
		}
		return pgWsusServers;
	}

	@Transactional(readOnly=true)
	@PermitAll
	public PgWsusServer readByEndpointServer(EndpointServer endpointServer) {
		// A null endpoint server returns null instead of reaching the null check in
		// readByEndpointServerId.
		return endpointServer != null ? readByEndpointServerId(endpointServer.getId()) : null;
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public List<PgWsusServer> readByDiscoverySource(final DiscoverySource discoverySource) {
		// Null is rejected with an exception rather than passed to the repository.
		Validate.notNull(discoverySource, "Discovery Source cannot be null");
		return wsusServerRepository.findByDiscoverySource(discoverySource);
	}
	
	@Transactional
	@PermitAll
	public void delete(PgWsusServer wsusServer) {
		wsusServerRepository.delete(wsusServer);
	}

	@Transactional(readOnly=true)
	@PermitAll
	public PgWsusServer readById(final Long id) {
		return wsusServerRepository.getOne(id);
	}

	@Transactional(readOnly=true)
	@PermitAll
	public List<PgWsusServer> readById(Collection<Long> ids){
		return wsusServerRepository.findAllById(ids);
	}
	
	@Transactional(readOnly=true)
	@PermitAll
	public PgWsusServer readByUid(final String uid) {
		return wsusServerRepository.findByUid(uid);
	}
	
	@Transactional
	@PermitAll
	public PgWsusServer save(PgWsusServer wsusServer) {
		return wsusServerRepository.save(wsusServer);
	}
	
	@Transactional
	@PermitAll
	public void save(List<PgWsusServer> wsusServers) {
		wsusServerRepository.saveAll(wsusServers);
	}
	
	@Override
	@Transactional(readOnly=true)
	@PermitAll
	public Set<Long> getAllEndpointServerIds() {
		return wsusServerRepository.getAllEndpointServerIds();
	}
}
