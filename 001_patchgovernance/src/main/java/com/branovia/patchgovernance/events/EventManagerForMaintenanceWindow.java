/*
 * Passes the changed part of each Long-typed change event to the computer service so computers can
 * be updated for a maintenance window change; an event whose changed part is null is logged and
 * otherwise ignored.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.ChangeEvent;
import com.branovia.event.EventLogger;
import com.branovia.patchgovernance.services.PgComputerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class EventManagerForMaintenanceWindow {

	@Autowired
	private PgComputerService computerService;

	@EventListener
	public void onMaintenanceWindowChanged(ChangeEvent<Long> event) {
		EventLogger.get().info("Event: " + event);

		if (event.getChanged() == null) {
			return;
		}

		computerService.updateComputersOnMaintenanceWindowUpdate(event.getChanged());
	}
}
