/*
 * After the publishing transaction commits, hands each computer update status change event to the
 * updates event job. It then recalculates compliance for every distinct computer touched by the
 * event, all on an async thread as the system user. Statuses in the removed list count only when
 * the event asks for compliance to be recalculated for removed statuses.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.AsyncContext;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.UpdatesEventJob;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class EventManagerForComputerUpdateStatus {

	@Autowired
	private ComputerComplianceService complianceService;

	@Autowired
	private UpdatesEventJob updatesEventJob;

	@Autowired
	private AsyncContext asyncContext;


	@Async
	@TransactionalEventListener
	public void onApplicationEvent(ComputerUpdateStatusesChangeEvent event) {
		asyncContext.runAsSystemUser(() -> {
			updatesEventJob.addEvent(event);
			processComputerUpdateStatusesChangeEvent(event);
		});
	}

	private void processComputerUpdateStatusesChangeEvent(ComputerUpdateStatusesChangeEvent event) {
		Stream<List<ComputerUpdateStatus>> stream = event.isRecalculateComplianceForRemoved() ?
				Stream.of(event.getAdded(), event.getRemoved(), event.getChanged()) :
				Stream.of(event.getAdded(), event.getChanged());
		// Null lists are dropped and computers are deduplicated by equals, so a computer with
		// several changed statuses is recalculated once.
		stream.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.map(ComputerUpdateStatus::getComputer)
				.distinct()
				.forEach(complianceService::calculateCompliance);
	}

}
