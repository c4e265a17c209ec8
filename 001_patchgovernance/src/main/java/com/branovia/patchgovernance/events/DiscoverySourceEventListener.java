/*
 * Reacts to discovery source change events by keeping patch-governance WSUS server records in step
 * with WSUS sources. An added WSUS source gets a new PgWsusServer record linked to the source and
 * its endpoint server. A deleted WSUS source has its records deleted, and a smart-group cleanup of
 * WSUS server attributes is requested. Sources of other kinds, and event types other than ADD and
 * DELETE, are ignored.
 */
package com.branovia.patchgovernance.events;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventLogger;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.services.PgWsusServerService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DiscoverySourceEventListener {

	private final PgWsusServerService wsusServerService;

	private final SmartGroupService smartGroupService;

	@Autowired
	public DiscoverySourceEventListener(PgWsusServerService wsusServerService,
										SmartGroupService smartGroupService) {
		this.wsusServerService = wsusServerService;
		this.smartGroupService = smartGroupService;
	}

	/**
	 * Listens to events related to WSUS discovery sources
	 */
	@EventListener
	public void onEvent(DiscoverySourceChangeEvent event) throws PermissionException {
		EventLogger.get().info("Event: " + event);

		// The payload is cast before its kind is checked, so the event object must be a
		// DiscoverySource of some kind; the WSUS check happens separately in each case.
		DiscoverySource discoverySource = (DiscoverySource) event.getObject();
		switch (event.getType()) {
			case ADD:
				if (discoverySource instanceof WsusDiscoverySource) {
					WsusDiscoverySource ds = (WsusDiscoverySource) discoverySource;
					wsusServerService.create(new PgWsusServer().setDiscoverySource(ds).setEndpointServer(ds.getEndpointServer()));
				}
				break;
			case DELETE:
				if (discoverySource instanceof WsusDiscoverySource) {
					wsusServerService.deleteByDiscoverySource(discoverySource);
					// Called after the delete with an empty set, so no server is passed as an
					// exclusion.
					smartGroupService.removeWsusServersGroupAttrExcluding(Collections.emptySet());
				}
				break;
		}
	}
}
