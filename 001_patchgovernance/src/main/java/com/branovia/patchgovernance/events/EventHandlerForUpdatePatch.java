/*
 * When an update patch change event lists removed updates, looks up the computer update statuses
 * of each removed update, flattens them into one list and deletes them in a single call; events
 * with no removed list do nothing.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.EventLogger;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.services.UpdatesService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class EventHandlerForUpdatePatch {

	@Autowired
	private UpdatesService updatesService;

	@EventListener
	public void onPatchChange(UpdatePatchChangeEvent event) {
		EventLogger.get().info("Event: " + event);

		if (event.getRemoved() != null) {
			List<ComputerUpdateStatus> statuses = event.getRemoved().stream()
					.map(updatesService::getUpdateStatusesByUpdate)
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
			updatesService.deleteComputerUpdateStatuses(statuses, true, true);
		}
	}

}
