/*
 * Puts one computer into exactly one state (suspended, pending, in progress on a plan, failed or
 * compliant) and records it on its ComputerComplianceReportData row, creating and flushing the row
 * first if absent. Each check is a lazy Supplier evaluated in that priority order inside
 * resolveComputerData, so later checks run only when earlier ones are false. The maintenance
 * window lookup is shared between isSuspended and isPending through a holder, so it is made at
 * most once per call. The method runs in its own new transaction, and a PermissionException raised
 * inside isPending is stored and rethrown after resolution.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.repositories.ComputerComplianceReportDataRepository;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;

import java.util.Date;
import java.util.function.Supplier;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComputerComplianceReportCalculatorServiceImpl implements ComputerComplianceReportCalculatorService {
	
	@Autowired
	private PgComputerHelper pgComputerHelper;
	@Autowired
	private RemediationPlanExecutionService remediationPlanExecutionService;
	@Autowired
	private ComputerUpdateStatusRepository computerUpdateStatusRepository;
	@Autowired
	private MaintenanceWindowService maintenanceWindowService;
	@Autowired
	private RequireAttentionHelper requireAttentionHelper;
	@Autowired
	private ComputerComplianceReportDataRepository repository;
	@Autowired
	private RemediationService remediationService;
	@Autowired
	private ComplianceReportService complianceReportService;	
	
	/**
	 * This mutable box lets two lambdas share and cache one maintenance window response, since
	 * captured locals must be effectively final.
	 */
	private static class MaintenanceWindowsCheckResponseHolder {
		private MaintenanceWindowsCheckResponse response;
	}
	
	@PermitAll
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = PermissionException.class)
	@Override
	public ComputerComplianceReportData getComputerComplianceReportData(PgComputer computer, Date now) throws PermissionException {
		MaintenanceWindowsCheckResponseHolder holder = new MaintenanceWindowsCheckResponseHolder();
		Supplier<Boolean> isSuspended = () -> {
			// Any non-null result from isComputerSuitableForRP counts as suspended, and the
			// suspension update below then runs only when this check returns null.
			if (requireAttentionHelper.isComputerSuitableForRP(computer, null, true) != null) {
				return true;
			}
			if (pgComputerHelper.updateSuspensionByCurrentTimeAndCheckIfSuspended(computer)) {
				return true;
			}
			if (pgComputerHelper.isSuspendedForNoMaintenanceWindow(computer)) {
				return true;
			}
			if (holder.response == null) {
				holder.response = maintenanceWindowService.isInMaintenanceWindow(computer.getMaintenanceWindow());
			}
			
			// Being outside the window is not enough for suspension; the helper must also judge
			// the maintenance window to be in the past.
			return !holder.response.isOkToRun() && pgComputerHelper.isMaintenanceWindowInPast(computer.getMaintenanceWindow());
		};

		Supplier<Long> activeRpId = () -> {
			return remediationPlanExecutionService.getRpIdForOpenWfExecutionsOnComputer(computer);
		};

		Supplier<Boolean> isFailed = () -> {
			return computerUpdateStatusRepository.countMissingByComputerAndFailureReasonNotNull(computer) > 0;
		};
		
		// Suppliers cannot throw checked exceptions, so the exception is carried out of the lambda
		// in this one-slot array.
		final PermissionException pex[] = new PermissionException[1];
		
		Supplier<Boolean> isPending = () -> {
			
			if (holder.response == null) {
				holder.response = maintenanceWindowService.isInMaintenanceWindow(computer.getMaintenanceWindow());
			}
			
			try {
				
				// The plan scan runs only when the window response is not ok to run, because &&
				// short-circuits.
				return !holder.response.isOkToRun() && isComputerNeededByActiveRemediationPlan(computer);
				
			} catch (PermissionException e) {
				pex[0] = e;
				// Returning false lets resolution continue; the stored exception is thrown
				// afterwards, before lastSyncTime is set.
				return false;
			}
		};
		
		ComputerComplianceReportData computerData = repository.findByComputer(computer);
		
		if (computerData == null) {
			computerData = new ComputerComplianceReportData();
			computerData.setComputer(computer);
			computerData.setLastSyncTime(now);
			// The new row is saved and flushed before resolution, so the flags below are set on
			// the entity the repository returns.
			computerData = repository.saveAndFlush(computerData);
		}
		
		resolveComputerData(computerData, isSuspended, isPending, activeRpId, isFailed);
		
		if (pex[0] != null)
			throw pex[0];
		
		computerData.setLastSyncTime(now);
		
		return computerData;
	}
	
	
	private boolean isComputerNeededByActiveRemediationPlan(PgComputer computer) throws PermissionException {
		
		// Checks IN_PROGRESS and COMPLETED plans and returns true at the first whose first count
		// for this computer is above zero.
		for (RemediationPlan rp : remediationService.getRemediationPlansByStatus(RemediationPlanStatus.IN_PROGRESS, RemediationPlanStatus.COMPLETED)) {
			
			int cnt = complianceReportService.getCountRequiredActionsAndAffectedComputers(rp, computer, true).getFirst();
			
			if (cnt > 0)
				return true;
		}
		
		return false;
	}

	/**
	 * One of suspended, pending, failed or compliant ends as 1, or inProgress holds the active
	 * plan id, while the rest are 0 or null. The priority is suspended, then pending, in progress,
	 * failed and compliant. E.g. a computer with an open workflow and failed installs is reported
	 * as in progress, not failed.
	 */
	private void resolveComputerData(ComputerComplianceReportData computerData, Supplier<Boolean> isSuspended, Supplier<Boolean> isPending, Supplier<Long> activeRpId, Supplier<Boolean> isFailed) {

		if (isSuspended.get()) {
			computerData.setSuspended(1L);
			computerData.setFailed(0L);
			computerData.setInProgress(null);
			computerData.setCompliant(0L);
			computerData.setPending(0L);

		} else if (isPending.get()) {
			computerData.setSuspended(0L);
			computerData.setFailed(0L);
			computerData.setInProgress(null);
			computerData.setCompliant(0L);
			computerData.setPending(1L);
			
		} else {
			
			Long activeRp = activeRpId.get();

			if (activeRp != null) {
				computerData.setSuspended(0L);
				computerData.setFailed(0L);
				computerData.setInProgress(activeRp);
				computerData.setCompliant(0L);
				computerData.setPending(0L);

			} else if (isFailed.get()) {
				computerData.setSuspended(0L);
				computerData.setFailed(1L);
				computerData.setInProgress(null);
				computerData.setCompliant(0L);
				computerData.setPending(0L);

			} else {
				computerData.setSuspended(0L);
				computerData.setFailed(0L);
				computerData.setInProgress(null);
				computerData.setCompliant(1L);
				computerData.setPending(0L);
			}
		}
		
	}

}
