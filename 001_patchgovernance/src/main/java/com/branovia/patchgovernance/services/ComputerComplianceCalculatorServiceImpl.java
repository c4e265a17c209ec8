/*
 * Recomputes and stores the compliance rows of one computer. For a managed computer that has
 * update statuses, it builds one RP row per remediation plan found in its groups' cycles. Every
 * computer also gets an RP_ALL_NOT_NEW row over the union of those plans' statuses and an ALL row
 * over all of its statuses. Existing rows are updated in place or new ones inserted, and the
 * computer's other rows are then deleted. Counts come from tallying each ComputerUpdateStatus into
 * installed, missing, ignored-missing and failed buckets.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.ConcurrentRpAccess;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerComplianceRepository;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.RemediationCycleRepository;
import com.branovia.utils.ComputerManagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComputerComplianceCalculatorServiceImpl implements ComputerComplianceCalculatorService {

	/**
	 * These are slot positions in the four-element arrays produced by countStatuses and read back
	 * when filling a row.
	 */
	private static final int INSTALLED_CNT_IDX = 0;
	private static final int NOT_INSTALLED_CNT_IDX = 1;
	private static final int NOT_INSTALLED_IGN_CNT_IDX = 2;
	private static final int FAILED_CNT_IDX = 3;

	private Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private PgComputerHelper pgComputerHelper;
	@Autowired
	private TimeService timeService;
	@Autowired
	private ComputerComplianceRepository computerComplianceRepository;
	@Autowired
	private RemediationCycleRepository cycleRepository;
	@Autowired
	private ComputerUpdateStatusRepository computerUpdateStatusRepository;
	@Autowired
	private RemediationService remediationService;

	private PgComputerReadService computerService;
	/**
	 * The computer's entry here is released in the finally block of
	 * calculateAndPersistComplianceForComputer.
	 */
	private ConcurrentRpAccess rpAccess;

	@Autowired
	public void setRpAccess(ConcurrentRpAccess rpAccess) {
		this.rpAccess = rpAccess;
	}

	@Autowired
	public void setComputerService(PgComputerReadService computerService) {
		this.computerService = computerService;
	}

	@PermitAll
	@Transactional
	public void calculateAndPersistComplianceForComputer(Long computerId) throws PermissionException {
		try {
			PgComputer persistedComputer = computerService.readById(computerId);
			// The current date from TimeService is stamped as lastSyncTime on every row built for
			// this run.
			List<ComputerCompliance> computerCompliances = calculateComplianceForComputer(persistedComputer, timeService.readCurrentDate());
			// A null result means the computer is missing or flagged deleted; in that case nothing
			// is saved or deleted.
			if (computerCompliances != null && !computerCompliances.isEmpty()) {
				List<ComputerCompliance> saved = updateComplianceRecords(computerCompliances);
				// This deletes the computer's rows whose ids are not among those just saved, such
				// as rows for plans no longer reached through its groups. It needs the saved ids,
				// so it must run after saveAll.
				computerComplianceRepository.deleteByComputerAndIdNotIn(persistedComputer, saved.stream().map(ComputerCompliance::getId).collect(Collectors.toList()));
			}
		} finally {
			// This runs even when reading or saving throws, so removeComputer is called on every
			// exit path.
			rpAccess.removeComputer(computerId);
		}
	}

	private List<ComputerCompliance> calculateComplianceForComputer(PgComputer computer, Date lastUpdate) throws PermissionException {
		// A null or deleted computer returns null rather than an empty list, which the caller
		// treats as "do nothing".
		if (computer == null || Boolean.TRUE.equals(computer.getDeleted())) {
			logger.warn("Compliance worker tried to calculate compliance for computer {}", computer == null ? " which is already removed" : " [id=" + computer.getId() + "] which is marked as deleted");
			return null;
		}

		List<ComputerCompliance> computerCompliances = new LinkedList<>();

		List<ComputerUpdateStatus> computerUpdateStatusList = computerUpdateStatusRepository.findByComputer(computer);
		List<ComputerUpdateStatus> rpStatuses = new LinkedList<>();
		// The suspension number is computed once and copied onto every row built below.
		int suspension = resolveSuspensionNum(computer);
		// Per-plan rows are built only for managed computers with at least one update status;
		// other computers still get the two aggregate rows.
		if (computer.getComputerManagement() == ComputerManagement.MANAGED && !computerUpdateStatusList.isEmpty()) {
			List<Long> cycleIds = cycleRepository.findCycleIdsByGroups(computer.getGroups());
			if (cycleIds != null && !cycleIds.isEmpty()) {
				Collection<RemediationPlan> plans = remediationService.findByRemediationCycleIn(cycleIds);
				for (RemediationPlan plan : plans) {
					ComputerCompliance computerCompliance = new ComputerCompliance()
							.setType(ComputerComplianceType.RP)
							.setComputer(computer)
							.setRemediationPlan(plan)
							.setLastSyncTime(lastUpdate)
							.setSuspension(suspension);
					// Only statuses for the plan's approved install updates are counted, and those
					// filtered statuses are also collected into rpStatuses for the aggregate row.
					Set<UpdatePatch> planUpdates = remediationService.getPlanApprovedInstallUpdates(plan.getId());
					rpStatuses.addAll(calculateComputerComplianceCounts(computerUpdateStatusList, planUpdates, computerCompliance));
					computerCompliances.add(computerCompliance);
				}
			}
		}

		ComputerCompliance computerCompliance = new ComputerCompliance()
				.setType(ComputerComplianceType.RP_ALL_NOT_NEW)
				.setComputer(computer).setRemediationPlan(null)
				.setSuspension(suspension)
				.setLastSyncTime(lastUpdate);
		// A status matched by several plans appears in rpStatuses more than once. Deduplication
		// counts it once, e.g. one missing update shared by plans A and B adds 1 to the missing
		// count, not 2.
		calculateComputerComplianceCounts(deduplicateByUpdate(rpStatuses), null, computerCompliance);
		computerCompliances.add(computerCompliance);

		ComputerCompliance computerComplianceNoRps = new ComputerCompliance()
				.setType(ComputerComplianceType.ALL)
				.setComputer(computer)
				.setRemediationPlan(null)
				.setSuspension(suspension)
				.setLastSyncTime(lastUpdate);
		// Passing null updates applies no filter, so every status on the computer is counted.
		calculateComputerComplianceCounts(computerUpdateStatusList, null, computerComplianceNoRps);
		computerCompliances.add(computerComplianceNoRps);

		return computerCompliances;
	}

	/**
	 * RP rows are matched on computer and plan, and aggregate rows on computer and type. A match
	 * is overwritten field by field, keeping its id; otherwise the new row is inserted. The saved
	 * entities are returned so their ids can drive the later delete.
	 */
	private List<ComputerCompliance> updateComplianceRecords(final List<ComputerCompliance> computerCompliances) {
		List<ComputerCompliance> toSave = new ArrayList<>(computerCompliances.size());
		computerCompliances.forEach(cc -> {
			ComputerCompliance persisted;
			if (ComputerComplianceType.RP.equals(cc.getType())) {
				persisted = getFirstAndRemoveDuplicates(computerComplianceRepository.findByComputerAndRemediationPlan(cc.getComputer(), cc.getRemediationPlan()));
			} else {
				persisted = getFirstAndRemoveDuplicates(computerComplianceRepository.findByComputerAndType(cc.getComputer(), cc.getType()));
			}
			if (persisted == null) {
				toSave.add(cc);
			} else {
				persisted.setComputer(cc.getComputer())
						.setRemediationPlan(cc.getRemediationPlan())
						.setType(cc.getType())
						.setInstalledCount(cc.getInstalledCount())
						.setNotInstalledCount(cc.getNotInstalledCount())
						.setNotInstalledLimitedCount(cc.getNotInstalledLimitedCount())
						.setFailedCount(cc.getFailedCount())
						.setCvss(cc.getCvss())
						.setSuspension(cc.getSuspension())
						.setUpdateStatuses(cc.getUpdateStatuses())
						.setLastSyncTime(cc.getLastSyncTime());
				toSave.add(persisted);
			}
		});
		return computerComplianceRepository.saveAll(toSave);
	}

	@PermitAll
	@Transactional
	@Override
	public ComputerCompliance getFirstAndRemoveDuplicates(List<ComputerCompliance> compliances) {
		ComputerCompliance result = null;
		int size = compliances.size();
		if (size > 0) {
			result = compliances.get(0);
			for (int i = 1; i < size; i++) {
				ComputerCompliance duplicate = compliances.get(i);
				logger.warn("Removing duplicate computer compliance entry: " + duplicate);
				computerComplianceRepository.delete(duplicate);
			}
		}
		return result;
	}

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public int resolveSuspensionNum(PgComputer computer) {
		boolean isSuspendedForNoMaintenance = pgComputerHelper.isSuspendedForNoMaintenanceWindow(computer);
		ComputerSuspension suspension = computer.getSuspension();
		if (isSuspendedForNoMaintenance) {
			return 2;
		} else if (suspension != null) {
			return 1;
		}
		return 0;
	}

	/**
	 * Filters statuses to those whose update id is in updates, or keeps all when updates is null.
	 * It writes the counts onto the row when one is given and returns the filtered list for the
	 * caller to accumulate.
	 */
	private List<ComputerUpdateStatus> calculateComputerComplianceCounts(List<ComputerUpdateStatus> updateStatusesOnComputer, Set<UpdatePatch> updates, ComputerCompliance computerCompliance) {
		List<ComputerUpdateStatus> relevantStatuses = updateStatusesOnComputer;
		if (updates != null) {
			List<Long> updatesIds = updates.stream().map(UpdatePatch::getId).collect(Collectors.toList());
			relevantStatuses = updateStatusesOnComputer.stream().filter(us -> updatesIds.contains(us.getUpdate().getId())).collect(Collectors.toList());
		}
		int[] counts = countStatuses(relevantStatuses);
		if (computerCompliance != null) {
			// The limited count adds ignored-missing to missing, e.g. 3 missing and 2
			// ignored-missing give notInstalled 3 and notInstalledLimited 5.
			computerCompliance
					.setInstalledCount(counts[INSTALLED_CNT_IDX])
					.setNotInstalledCount(counts[NOT_INSTALLED_CNT_IDX])
					.setNotInstalledLimitedCount(counts[NOT_INSTALLED_CNT_IDX] + counts[NOT_INSTALLED_IGN_CNT_IDX])
					.setFailedCount(counts[FAILED_CNT_IDX])
					.setUpdateStatuses(relevantStatuses);
		}
		return relevantStatuses;
	}

	/**
	 * HashSet.add returns false for an update id already seen, so later statuses for the same
	 * update are dropped while encounter order is kept.
	 */
	private List<ComputerUpdateStatus> deduplicateByUpdate(List<ComputerUpdateStatus> rpStatuses) {
		Set<Long> unique = new HashSet<>();
		return rpStatuses.stream().filter(cus -> unique.add(cus.getUpdate().getId())).collect(Collectors.toList());
	}

	/**
	 * Each status becomes a one-hot array, and the arrays are summed in reduce. E.g. INSTALLED,
	 * MISSING, and MISSING with a failure reason yield {1, 1, 0, 1}. Status values outside the
	 * three listed cases add nothing.
	 */
	private int[] countStatuses(List<ComputerUpdateStatus> relevantStatuses) {
		return relevantStatuses.stream()
				.map(status -> {
					int[] result = new int[]{0, 0, 0, 0};
					// A MISSING status with a failure reason counts as failed only, never also as
					// not installed.
					if (EndpointUpdateStatus.MISSING == status.getStatus() && status.getFailureReason() != null) {
						result[FAILED_CNT_IDX] = 1;
					} else {
						switch (status.getStatus()) {
							case INSTALLED:
								result[INSTALLED_CNT_IDX] = 1;
								break;
							case IGNORED_MISSING:
								result[NOT_INSTALLED_IGN_CNT_IDX] = 1;
								break;
							case MISSING:
								result[NOT_INSTALLED_CNT_IDX] = 1;
								break;
						}
					}
					return result;
				})
				.reduce(new int[]{0, 0, 0, 0}, (a, b) -> {
					a[INSTALLED_CNT_IDX] += b[INSTALLED_CNT_IDX];
					a[NOT_INSTALLED_CNT_IDX] += b[NOT_INSTALLED_CNT_IDX];
					a[NOT_INSTALLED_IGN_CNT_IDX] += b[NOT_INSTALLED_IGN_CNT_IDX];
					a[FAILED_CNT_IDX] += b[FAILED_CNT_IDX];
					return a;
				});
	}
}
