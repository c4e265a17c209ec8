/*
 * Keeps patch-governance computer records in line with endpoint server lifecycle events, and
 * writes audit log entries when an endpoint update adds, removes or replaces an exemption. Merge
 * events hand the source and target endpoints to changeEndpointServer, create events find or
 * create the matching computer, and change events update or delete it. On an update, each watched
 * property that changed (status, power state, connector status) is checked both before and after
 * the change, with the old value read from getChanges. The resulting pairs are grouped into at
 * most one audit entry for removals and one for additions and replacements.
 */
package com.branovia.patchgovernance.events;

import com.branovia.core.auditing.services.LogService;
import com.branovia.event.AsyncContext;
import com.branovia.event.EndpointCreateEvent;
import com.branovia.event.EndpointServerMergeEvent;
import com.branovia.event.EventLogger;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import static com.branovia.core.localization.services.Messages.message;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;

@Component
public class EndpointHandlerForPgComputer {

	private final PgComputerService pgComputerService;
	private final PgComputerHelper computerHelper;
	private final AsyncContext asyncContext;
	private final BranoviaProperties branoviaProperties;
	private final LogService logService;

	@Autowired
	public EndpointHandlerForPgComputer(PgComputerService pgComputerService,
										PgComputerHelper computerHelper,
										AsyncContext asyncContext,
										BranoviaProperties branoviaProperties,
										LogService logService) {
		this.pgComputerService = pgComputerService;
		this.computerHelper = computerHelper;
		this.asyncContext = asyncContext;
		this.branoviaProperties = branoviaProperties;
		this.logService = logService;
	}

	@EventListener
	public void onMergeEvent(EndpointServerMergeEvent endpointServerMergeEvent) throws PermissionException {
		EventLogger.get().info("Event: " + endpointServerMergeEvent);

		EndpointServer fromEndpointServer = endpointServerMergeEvent.getFromEndpointServer();
		// A merge whose source endpoint is null or has no id is dropped before any service call.
		if(fromEndpointServer == null || fromEndpointServer.getId() == null) return;

		pgComputerService.changeEndpointServer(fromEndpointServer,
				endpointServerMergeEvent.getToEndpointServer());
	}

	@EventListener
	public void onEndpointCreate(EndpointCreateEvent event) {
		EndpointServer endpointServer = (EndpointServer)event.getObject();
		pgComputerService.findOrCreatePgComputer(endpointServer, false);
	}

	/**
	 * Runs on a separate thread. Only the REMOVE path is wrapped in runAsSystemUser; UPDATE calls
	 * the service directly in the async thread's context. Actions other than UPDATE and REMOVE do
	 * nothing.
	 */
	@Async
	@EventListener
	public void onChange(EndpointServerEntityChangeEvent endpointServerChangeEvent) {
		EventLogger.get().info("Event: " + endpointServerChangeEvent);

		switch (endpointServerChangeEvent.getAction()) {
			case UPDATE:
				EndpointServer entity = (EndpointServer) endpointServerChangeEvent.getEntity();
				pgComputerService.updateComputerFromEndpoint(entity);
				logEndpointServerExemption(entity);
				break;
			case REMOVE:
				asyncContext.runAsSystemUser(() -> pgComputerService.deleteByEndpointServer(
						(EndpointServer) endpointServerChangeEvent.getEntity()));
				break;
		}
	}

	/**
	 * Each check appends one pair. Its first value is true for a removed exemption, and false for
	 * an added or replaced one or for no change (with an empty message). For example, a power
	 * state change from OFF to ON yields (true, removed message) and an audit entry under
	 * exemption.removed.title, while OFF to SUSPENDED yields (false, replaced message) under
	 * exemption.added.title.
	 */
	private void logEndpointServerExemption(EndpointServer endpointServer) {
		List<Pair<Boolean, String>> exemptions = new ArrayList<>();

		if (endpointServer.propertyChanged("status")) {
			checkUntestedExemption(endpointServer, exemptions);
		}

		if (endpointServer.propertyChanged("powerState")) {
			checkPowerStateExemption(endpointServer, exemptions);
		}

		if (endpointServer.propertyChanged("vlinkStatus")) {
			checkConnectorNotInstalledExemption(endpointServer, exemptions);
		}

		if (exemptions.isEmpty()) {
			return;
		}

		// partitioningBy keys each pair by its Boolean and keeps only its message, in the order
		// the checks ran.
		Map<Boolean, List<String>> messages = exemptions.stream().collect(
				partitioningBy(Pair::getFirst, mapping(Pair::getSec, toList())));
		for (Entry<Boolean, List<String>> entry : messages.entrySet()) {
			// partitioningBy always yields both the true and false keys, so an empty side is
			// skipped here. A false side holding only "" entries is skipped as well.
			if (entry.getValue().stream().anyMatch(s -> !s.isEmpty())) {
				String description = entry.getKey() ? "exemption.removed.title" : "exemption.added.title";
				String details = entry.getValue().stream().filter(s -> !s.isEmpty()).collect(Collectors.joining("\n"));
				logService.logBySystemUser(LogLevel.AUDIT, message(description, endpointServer.getName()), details);
			}
		}
	}

	private void checkConnectorNotInstalledExemption(EndpointServer endpointServer,
											 List<Pair<Boolean, String>> exemptions) {
		VLinkStatus currVlinkStatus = endpointServer.getVlinkStatus();
		VLinkStatus prevVlinkStatus = (VLinkStatus) endpointServer.getChanges().get("vlinkStatus");
		// A null current or previous connector status counts as not installed, so a change from
		// null to NOT_INSTALLED yields equal messages and no entry.
		String currExemption = checkConnectorNotInstalled(currVlinkStatus);
		String prevExemption = checkConnectorNotInstalled(prevVlinkStatus);
		exemptions.add(buildExemption(currExemption, prevExemption, endpointServer.getName()));
	}

	private String checkConnectorNotInstalled(VLinkStatus vlinkStatus) {
		return vlinkStatus == null || vlinkStatus == VLinkStatus.NOT_INSTALLED
				? message("exemption.connector.not.installed")
				: null;
	}

	private void checkUntestedExemption(EndpointServer endpointServer, List<Pair<Boolean, String>> exemptions) {
		EndpointServerPowerState powerState = endpointServer.getPowerState();
		// The untested check applies only to a powered-on endpoint whose status is missing or
		// UNKNOWN; the previous side uses the status before this change (getChanges holds it).
		if (powerState == EndpointServerPowerState.ON) {
			// The same message is used for both sides, so whether an entry results depends only on
			// the current and previous status. UNKNOWN to any other status gives a removal, a
			// known status to null gives an addition, and if the last task item is still in
			// progress neither side has a message.
			String untested = checkUntested(endpointServer.getLastTaskItem());
			String currExemption = isUnknownStatus(endpointServer.getStatus()) ? untested : null;
			String prevExemption = isUnknownStatus((EndpointServerStatus) endpointServer.getChanges().get("status"))
					? untested : null;
			exemptions.add(buildExemption(currExemption, prevExemption, endpointServer.getName()));
		}
	}

	private boolean isUnknownStatus(EndpointServerStatus status) {
		return status == null || status == EndpointServerStatus.UNKNOWN;
	}

	/**
	 * No task item, or one with no status or in DONE, FAILED or CANCELLED, counts as untested. Any
	 * other status of the last task item returns null, so no untested exemption is reported.
	 */
	private String checkUntested(AgentTaskItem lastTaskItem) {
		if (lastTaskItem == null) {
			return message("exemption.untested.ep");
		}
		if (lastTaskItem.getStatus() == null ||
				lastTaskItem.getStatus() == AgentTaskItemStatus.DONE ||
				lastTaskItem.getStatus() == AgentTaskItemStatus.FAILED ||
				lastTaskItem.getStatus() == AgentTaskItemStatus.CANCELLED
		) {
			return message("exemption.untested.ep");
		}
		return null;
	}

	private void checkPowerStateExemption(EndpointServer endpointServer,
												 List<Pair<Boolean, String>> exemptions) {
		EndpointServerPowerState currPowerState = endpointServer.getPowerState();
		EndpointServerPowerState prevPowerState =
				(EndpointServerPowerState) endpointServer.getChanges().get("powerState");
		String currExemption = checkPowerState(currPowerState);
		String prevExemption = checkPowerState(prevPowerState);
		exemptions.add(buildExemption(currExemption, prevExemption, endpointServer.getName()));
	}

	/**
	 * Only OFF, SUSPENDED and UNKNOWN map to a message. Null and every other state, ON included,
	 * give null, so moving between ON and one of those states produces an addition or a removal.
	 */
	private String checkPowerState(EndpointServerPowerState powerState) {
		if (powerState == null) {
			return null;
		} else if (powerState == EndpointServerPowerState.OFF) {
			return message("exemption.power.off");
		} else if (powerState == EndpointServerPowerState.SUSPENDED) {
			return message("exemption.power.suspended");
		} else if (powerState == EndpointServerPowerState.UNKNOWN) {
			return message("exemption.power.unknown");
		}
		return null;
	}

	/**
	 * Compares the two messages. Only the previous one set means removed (true), and only the
	 * current one set means added. Two different messages mean replaced, described by the old and
	 * new text without the endpoint name. Both null or both equal return (false, ""), which the
	 * caller filters out.
	 */
	private Pair<Boolean, String> buildExemption(String currExemption, String prevExemption, String endpointName) {
		if (currExemption == null && prevExemption != null) {
			return Pair.of(true, message("exemption.removed", prevExemption, endpointName));
		} else if (currExemption != null && prevExemption == null) {
			return Pair.of(false, message("exemption.added", currExemption, endpointName));
		} else if (currExemption != null && !currExemption.equals(prevExemption)) {
			return Pair.of(false, message("exemption.replaced", prevExemption, currExemption));
		}
		return Pair.of(false, "");
	}

}
