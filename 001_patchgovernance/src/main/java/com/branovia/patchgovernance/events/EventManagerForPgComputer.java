/*
 * Handles computer change events on an async thread as the system user, routing each part of the
 * event to group and compliance processing. Added computers get group processing and then
 * compliance setup, and removed ones are dropped from compliance. Changed ones are bucketed by the
 * names of their changed properties, so each bucket goes to its own handler. Computers whose
 * discovery source changed are regrouped only when WSUS is involved on either side.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.AsyncContext;
import com.branovia.event.EventLogger;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.properties.BranoviaProperties;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EventManagerForPgComputer {

	private final ComputerComplianceService complianceService;
	private final PgComputerService computerService;
	private final AsyncContext asyncContext;
	private final BranoviaProperties branoviaProperties;

	@Autowired
	public EventManagerForPgComputer(ComputerComplianceService complianceService, PgComputerService computerService,
									 AsyncContext asyncContext,
									 BranoviaProperties branoviaProperties) {

		this.complianceService = complianceService;
		this.computerService = computerService;
		this.asyncContext = asyncContext;
		this.branoviaProperties = branoviaProperties;
	}

	@Async
	@EventListener
	public void onApplicationEvent(PgComputerChangeEvent event) {
		EventLogger.get().info("Event: " + event);

		asyncContext.runAsSystemUser(() -> {
			List<PgComputer> added = event.getAdded();
			if(added != null) {
				// Group processing runs before compliance is added, in the same order as for group
				// changes below.
				computerService.processComputerGroupChange(added);
				complianceService.onComputersAdd(added);
			}

			List<PgComputer> removed = event.getRemoved();
			if(removed != null) {
				complianceService.onComputersDelete(removed);
			}

			List<PgComputer> changed = event.getChanged();
			if(changed != null) {
				// Lookups return null for properties that no computer changed, which
				// CollectionUtils.isNotEmpty treats as empty.
				Map<String, List<PgComputer>> computerByChangeMap = calcChangesMap(changed);

				List<PgComputer> mwChanged = computerByChangeMap.get("maintenanceWindow");
				if(CollectionUtils.isNotEmpty(mwChanged)) {
					complianceService.processComputersMaintenanceWindowChange(mwChanged);
				}

				List<PgComputer> groupChanged = computerByChangeMap.get("group");
				if(CollectionUtils.isNotEmpty(groupChanged)) {
					computerService.processComputerGroupChange(groupChanged);
					// Group compliance recalculation is skipped for one product type; the group
					// itself is still processed.
					if (!branoviaProperties.getProductType().equals("JetAgent")) {
						complianceService.processComputersGroupChange(groupChanged);
					}
				}

				List<PgComputer> forceCalcSet = computerByChangeMap.get("forceComplianceCalc");
				if (CollectionUtils.isNotEmpty(forceCalcSet)) {
					complianceService.forceComplianceCalcByProperty(forceCalcSet);
				}

				//Computers whose discovery source changed
				List<PgComputer> discoverySourceChanges = computerByChangeMap.get("discoverySource");
				if (CollectionUtils.isNotEmpty(discoverySourceChanges)) {
					discoverySourceChanges.stream()
							.filter(EventManagerForPgComputer::isMigratedToOrFromWsusDs)
							.forEach(computerService::resolveGroupForComputerOnUpdateDs);
				}
			}
		});
	}

	/**
	 * A computer lands in the list of every property it changed, so one with changes for group and
	 * maintenanceWindow appears in both lists. Computers with a null changes map are skipped, and
	 * list order follows the input order.
	 */
	private Map<String, List<PgComputer>> calcChangesMap(List<PgComputer> changed) {
		Map<String, List<PgComputer>> changesMap = new HashMap<>();

		for(PgComputer computer : changed) {
			Map<String, Object> changes = computer.getChanges();
			if(changes == null) continue;

			for(String change: changes.keySet()) {
				changesMap.computeIfAbsent(change, ch -> new LinkedList<>()).add(computer);
			}
		}

		return changesMap;
	}

	/**
	 * Method that checks when Pgcomputer was changed,
	 * if discoverySource was added or removed (exactly WSUS discovery source)
	 */
	private static boolean isMigratedToOrFromWsusDs(PgComputer pgComputer) {
		// True if the computer belongs to a WSUS source now, or if the source from
		// getChangedDiscoverySource is of type WSUS; a null from that getter counts as false.
		return pgComputer.ofWsusDiscoverySource() ||
				Optional.ofNullable(pgComputer.getChangedDiscoverySource())
						.filter(ds -> ds.getType() == DiscoverySourceType.WSUS).isPresent();
	}
}
