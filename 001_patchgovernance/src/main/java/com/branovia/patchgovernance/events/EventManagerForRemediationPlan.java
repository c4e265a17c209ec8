/*
 * Reacts after commit, on an async thread, to remediation plan change events. A changed or deleted
 * plan with a defined cycle has compliance recalculated for its computers, a deleted plan's cycle
 * is cleaned up, and a new plan that is not fully configured is moved to pending configuration.
 * The plan id is counted in the shared ConcurrentRpAccess while the handler runs, and each
 * computer being recalculated is registered under that id.
 */
package com.branovia.patchgovernance.events;

import com.branovia.event.AsyncContext;
import com.branovia.event.EventType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.ConcurrentRpAccess;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.services.ComputerComplianceReaderService;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.RemediationService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class EventManagerForRemediationPlan {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ComputerComplianceService complianceService;

	@Autowired
	private ComputerComplianceReaderService computerComplianceReaderService;

	@Autowired
	private RemediationService remediationService;

	@Autowired
	private AsyncContext asyncContext;

	private ConcurrentRpAccess rpAccess;

	@Autowired
	public void setRpAccess(ConcurrentRpAccess rpAccess) {
		this.rpAccess = rpAccess;
	}

	@Async
	@TransactionalEventListener
	public void onRemediationPlanChange(RemediationPlanChangeEvent event) {
		RemediationPlan remediationPlan = event.getRemediationPlan();
		Long rpId = remediationPlan.getId();
		try {
			// Incremented before any check and decremented in finally, so early returns and
			// exceptions still leave the count balanced.
			rpAccess.incrRp(rpId);

			EventType type = event.getType();
			List<RemediationPlanUpdateStatus> updateStatusList = event.getUpdateStatusList();

			boolean changed = EventType.CHANGE.equals(type);
			// A CHANGE event with no plan changes and no status list is skipped; other event types
			// pass this test even when empty.
			boolean empty = !remediationPlan.hasChanges() && updateStatusList == null;
			if (changed && empty) {
				return;
			}

			//Check if there is an update in the event
			if (updateStatusList != null) {

				//Skip when no update status in the list is APPROVED_INSTALL
				boolean present = updateStatusList.stream()
						.noneMatch(us -> ApprovalStatus.APPROVED_INSTALL.equals(us.getApprovalStatus()));
				if(present) {
					return;
				}
			}

			asyncContext.runAsSystemUser(() -> {
				switch (type) {
					case CHANGE:
					case DELETE:
						onChangeAndDelete(remediationPlan, rpId, type);
						break;
					default:
						break;
				}
			});

			// Reached for every event type that passed the checks, not just CHANGE and DELETE.
			updateRemediationPlanStatus(remediationPlan);
		} finally {
			rpAccess.decrRp(rpId);
		}
	}

	private void onChangeAndDelete(RemediationPlan remediationPlan, Long rpId, EventType type) {

		//Check that remediation plan has cycle and cycle is defined
		RemediationCycle cycle = remediationPlan.getRemediationCycle();
		// A cycle counts as defined only if it has steps. Without steps no compliance is
		// recalculated, though a DELETE still cleans up the cycle below.
		boolean cycleDefined = cycle != null && remediationService.hasRemediationCycleSteps(cycle.getId());

		if(cycleDefined) {
			//Create a set of computers from computer compliances and directly selected computers
			Set<PgComputer> computers = computerComplianceReaderService.readByRemediationPlan(remediationPlan).stream()
					.map(ComputerCompliance::getComputer)
					.collect(Collectors.toSet());
			// Collected into a set so a computer that is both in a compliance record and selected
			// directly is recalculated once.
			computers.addAll(remediationService.getRemediationPlanComputers(remediationPlan));

			for(PgComputer comp: computers) {
				// Each computer is registered under the plan id before its compliance is
				// recalculated.
				rpAccess.addComputer(rpId, comp.getId());
				complianceService.calculateCompliance(comp);
			}
		}

		//Clean up the remediation cycle of a deleted RP
		if(cycle != null && type == EventType.DELETE) {
			remediationService.cleanupRemediationCycle(cycle.getId());
		}
	}

	/**
	 * Only a plan in status NEW that the remediation service reports as not fully configured is
	 * moved to PENDING_CONFIGURATION.
	 */
	public void updateRemediationPlanStatus(RemediationPlan remediationPlan) {
		asyncContext.runAsSystemUser(() -> {
			if (RemediationPlanStatus.NEW.equals(remediationPlan.getStatus()) &&
					!remediationService.isRpFullyConfigured(remediationPlan)) {
				updateRpStatus(remediationPlan);
			}
		});
	}

	private void updateRpStatus(RemediationPlan remediationPlan) {
		Long planId = remediationPlan.getId();
		try {
			remediationService.updateRemediationPlanStatus(planId, RemediationPlanStatus.PENDING_CONFIGURATION);
		} catch (PermissionException e) {
			logger.warn("Permission error was occurred during changing status for RP - {}", planId);
		}
	}
}
