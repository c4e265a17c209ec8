/*
 * Computes and stores per-computer compliance report rows, then turns them into per-OS summaries
 * and per-remediation-plan device counts. A background run recalculates a row for each managed
 * computer under the system user, saves the rows, then deletes rows whose sync time is older than
 * the run. Plan counts start from the plan's computer groups and its not-updated device ids,
 * optionally narrowed to the caller's endpoint-server scope. Each report row becomes a one-device
 * DevicesComplianceDto, and calcOverallDevicesCompliance sums these into one result. The total
 * comes from the group or scope count, and non-compliant is the total minus the summed compliant
 * count.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.BranoviaForkJoinPool;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;
import com.branovia.patchgovernance.repositories.ComputerComplianceReportDataRepository;
import com.branovia.patchgovernance.utils.ComputerComplianceReportDataDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComputerComplianceReportDataServiceImpl implements ComputerComplianceReportDataService
{
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private ComputerComplianceReportDataRepository repository;
	
	@Autowired
	private PgComputerService pgComputerService;
	
	@Autowired
	private TimeService timeService;
	
	@Autowired
	@Lazy
	private RemediationService remediationService;
	
	@Autowired
	private ComplianceReportService complianceReportService;
	
	@Autowired
	private RequireAttentionHelper requireAttentionHelper;
	
	/**
	 * Held by this singleton bean across async calls: compareAndSet lets only one evaluation run
	 * at a time, and the finally block clears it even when the run throws.
	 */
	private final AtomicBoolean active = new AtomicBoolean(false);
	
	@Autowired
	private UserLoginTemplate loginTemplate;
	
	@Autowired
	private SystemUserService systemUserService;
	
	private ComputerGroupsService computerGroupsService;
	
	private TransactionalExecutor transactionalExecutor;
	
	@Autowired
	public void setTransactionalExecutor(TransactionalExecutor transactionalExecutor)
	{
		this.transactionalExecutor = transactionalExecutor;
	}
	
	@Autowired
	private ComputerComplianceReportCalculatorService computerComplianceReportCalculatorService;
	
	@Autowired
	private ScopeByServersUtil scopeByServersUtil;
	
	@Autowired
	private PgComputerReadService pgComputerReadService;
	
	@PermitAll
	@Transactional(readOnly = true)
	public List<ComputerComplianceReportData> readAll()
	{
		return repository.findAll();
	}
	
	@Override
	@Measure
	@PermitAll
	@Transactional(readOnly = true)
	public List<ServerOsComplianceSummary> readServerOsComplianceSummaries(OsFamily osFamily, Collection<Long> groupIds)
	{
		final List<Object[]> results;
		// The four null/empty combinations pick the repository query, and an empty groupIds counts
		// as no group filter. For example, osFamily null with groupIds [5] takes the last branch
		// and filters by the ids of computers in group 5.
		if (osFamily != null && groupIds != null && !groupIds.isEmpty())
		{
			results = repository.readComputerComplianceReportData(osFamily, pgComputerService.getComputersIdsByGroups(groupIds));
		}
		else if (osFamily == null && (groupIds == null || groupIds.isEmpty()))
		{
			results = repository.readComputerComplianceReportData();
		}
		else if (osFamily != null)
		{
			results = repository.readComputerComplianceReportData(osFamily);
		}
		else
		{
			results = repository.readComputerComplianceReportData(pgComputerService.getComputersIdsByGroups(groupIds));
		}
		return convertToServerOsList(results);
	}
	
	@Override
	@PermitAll
	@Transactional
	@Async
	public void evaluateComputerComplianceReportData()
	{
		// We don't want to do it two times at once
		if (!active.compareAndSet(false, true))
		{
			return;
		}
		try
		{
			// The work runs as the system user; the lambda returns null only because invokeSecured
			// expects a result.
			loginTemplate.invokeSecured(() -> {
				try
				{
					// Read once, so every computer is evaluated against the same instant, and the
					// same value sets the cut-off for the delete below.
					final Date now = timeService.readCurrentDate();
					final List<PgComputer> pgComputers = pgComputerService.readAllManagedWithEPSrvs();
					List<ComputerComplianceReportData> computerComplianceReportDataList = new LinkedList<>();
					// A failure for one computer is logged and skipped, so the rest of the batch
					// is still saved.
					pgComputers.forEach(computer -> {
						try
						{
							ComputerComplianceReportData data = computerComplianceReportCalculatorService.getComputerComplianceReportData(computer, now);
							computerComplianceReportDataList.add(data);
						}
						catch (Exception e1)
						{
							logger.error("Evaluate computer compliance report failed for " + computer, e1);
						}
					});
					repository.saveAll(computerComplianceReportDataList);
					// Runs after saveAll and removes every row whose last sync time is before now.
					// Rows not refreshed in this run, for example for a computer whose calculation
					// threw above, go if their stored time is older than now.
					repository.deleteByLastSyncTimeBefore(now);
				}
				catch (Exception e)
				{
					// Failures in reading, saving or deleting are only logged and never reach the
					// async caller.
					logger.error("Evaluate computer compliance report failed", e);
				}
				return null;
			}, systemUserService.readSystemUser());
		}
		finally
		{
			active.set(false);
		}
	}
	
	@Override
	@Measure
	@PermitAll
	@Transactional(readOnly = true)
	public Date getLastSyncTime()
	{
		return repository.getLastSyncDate();
	}
	
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public DevicesComplianceDto getComputerStatusQty(RemediationPlan remediationPlan, List<PgComputer> relevantComputers, List<PgComputer> inProgressComputers)
	{
		return getComputerStatusQtyHelper(remediationPlan, relevantComputers, inProgressComputers, false);
	}
	
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public DevicesComplianceDto getLightweightComputerStatusQty(RemediationPlan plan)
	{
		// Counts only: no computer lookups, no require-attention reasons and no parallel pool,
		// unlike getComputerStatusQtyHelper. A plan with no groups, or with groups that hold no
		// computers, gives an empty DTO.
		final List<ComputerGroup> computerGroups = remediationService.getComputerGroups(plan.getId());
		if (computerGroups.isEmpty())
		{
			return new DevicesComplianceDto();
		}
		final int compsCnt = pgComputerService.countComputersByGroups(computerGroups);
		if (compsCnt == 0)
		{
			return new DevicesComplianceDto();
		}
		List<Long> notUpdatedDevicesIds = complianceReportService.readNotUpdatedDevicesIds(plan);
		
		DevicesComplianceDto devicesComplianceDto = repository.findByComputerInGroups(computerGroups, null)
				.stream()
				.map(reportData -> fillLightweightDevicesComplianceDto(reportData, notUpdatedDevicesIds, plan))
				.reduce(new DevicesComplianceDto(), calcOverallDevicesCompliance());
		
		return devicesComplianceDto.setTotalQty(compsCnt).setNonCompliantQty(compsCnt - devicesComplianceDto.getCompliantQty());
	}
	
	/**
	 * With applyScope, the total is the number of the plan's computers in the user's endpoint
	 * scope, and not-updated ids outside that scope are dropped. Example: not-updated ids [1, 2,
	 * 9] with scope {1, 2, 4, 5} give total 4 and not-updated [1, 2]. Without scope, the total is
	 * the count of computers in the plan's groups.
	 */
	private DevicesComplianceDto getComputerStatusQtyHelper(RemediationPlan remediationPlan, List<PgComputer> relevantComputers,
			List<PgComputer> inProgressComputers, boolean applyScope)
	{
		final List<ComputerGroup> computerGroups = remediationService.getComputerGroups(remediationPlan.getId());
		if (computerGroups.isEmpty())
		{
			return new DevicesComplianceDto();
		}
		
		List<Long> notCompliant = complianceReportService.readNotUpdatedDevicesIds(remediationPlan);
		// The empty set is only a placeholder and is never read when applyScope is false.
		Set<Long> scopedComputersForRp = applyScope ? getScopedComputers(remediationPlan) : Collections.emptySet();
		
		final int compsCnt;
		if (applyScope)
		{
			compsCnt = scopedComputersForRp.size();
			notCompliant = notCompliant.stream().filter(id -> scopedComputersForRp.contains(id)).collect(Collectors.toList());
		}
		else
		{
			compsCnt = pgComputerService.countComputersByGroups(computerGroups);
		}
		
		if (compsCnt == 0)
		{
			return new DevicesComplianceDto();
		}
		
		final List<DevicesComplianceDto> devicesComplianceDtos = applyScope ? getDevicesComplianceDtosFromComputers(remediationPlan, relevantComputers, inProgressComputers, scopedComputersForRp,
				notCompliant)
				: getDevicesComplianceDtosFromGroups(remediationPlan, relevantComputers, inProgressComputers, computerGroups, notCompliant);
		
		// Null means the parallel fill failed or was interrupted; the error is already logged, and
		// the caller gets empty counts.
		if (devicesComplianceDtos == null)
		{
			return new DevicesComplianceDto();
		}
		
		DevicesComplianceDto devicesComplianceDto = devicesComplianceDtos.stream().reduce(new DevicesComplianceDto(), calcOverallDevicesCompliance());
		
		return devicesComplianceDto.setTotalQty(compsCnt).setNonCompliantQty(compsCnt - devicesComplianceDto.getCompliantQty());
	}
	
	/**
	 * Keeps the plan's computers whose endpoint server id is in the user's endpoint scope; a
	 * computer with no endpoint server is always excluded.
	 */
	private Set<Long> getScopedComputers(RemediationPlan remediationPlan)
	{
		final UserEndpointsScope userEndpointsScope;
		userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
		Set<Long> epIds = userEndpointsScope.getEpIds();
		
		Set<Long> scopedComputersForRp = remediationService.getRemediationPlanComputers(remediationPlan).stream().filter(computer -> {
			EndpointServer endpointServer = computer.getEndpointServer();
			return endpointServer != null && epIds.contains(endpointServer.getId());
		}).map(PgComputer::getId).collect(Collectors.toSet());
		return scopedComputersForRp;
	}
	
	private List<DevicesComplianceDto> getDevicesComplianceDtosFromComputers(RemediationPlan remediationPlan, List<PgComputer> relevantComputers, List<PgComputer> inProgressComputers,
			Set<Long> scopedComputersForRp, List<Long> notCompliant)
	{
		final Collection<Long> ids;
		// A null relevantComputers means no extra filter, and every scoped computer is used.
		// Otherwise only relevant computers that are also in scope are kept.
		if (relevantComputers == null)
		{
			ids = scopedComputersForRp;
		}
		else
		{
			ids = relevantComputers.stream().map(PgComputer::getId).filter(scopedComputersForRp::contains).collect(Collectors.toList());
		}
		
		List<DevicesComplianceDto> devicesComplianceDtos = null;
		try
		{
			// Submitting the parallel stream as a task of this pool makes its workers come from
			// that pool rather than the common one. Each row is filled under the system user on
			// whichever worker picks it up, and get() blocks until all rows are done.
			devicesComplianceDtos = BranoviaForkJoinPool.INSTANCE.getForkJoinPool().submit(() -> repository.findByComputerIdIn(ids)
					.parallelStream()
					.map(reportData -> loginTemplate.invokeSecured(() -> fillDevicesComplianceDto(reportData, notCompliant, remediationPlan, inProgressComputers),
							systemUserService.readSystemUser()))
					.collect(Collectors.toList()))
					.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			logger.error("Cannot fill devices compliance DTO", e);
			if (e instanceof InterruptedException)
			{
				// Restores the interrupt flag that catching InterruptedException cleared, so code
				// further up can still see the interruption.
				Thread.currentThread().interrupt();
			}
		}
		
		return devicesComplianceDtos;
	}
	
	private List<DevicesComplianceDto> getDevicesComplianceDtosFromGroups(RemediationPlan remediationPlan, List<PgComputer> relevantComputers, List<PgComputer> inProgressComputers,
			final List<ComputerGroup> computerGroups, List<Long> notCompliant)
	{
		List<DevicesComplianceDto> devicesComplianceDtos = null;
		try
		{
			// Same parallel fill as getDevicesComplianceDtosFromComputers, except that rows are
			// selected by the plan's groups and relevantComputers.
			devicesComplianceDtos = BranoviaForkJoinPool.INSTANCE.getForkJoinPool().submit(
					() -> repository.findByComputerInGroups(computerGroups, relevantComputers).parallelStream().map(reportData -> loginTemplate.invokeSecured(
							() -> fillDevicesComplianceDto(reportData, notCompliant, remediationPlan, inProgressComputers), systemUserService.readSystemUser())).collect(Collectors.toList()))
					.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			logger.error("Cannot fill devices compliance DTO", e);
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
		}
		return devicesComplianceDtos;
	}
	
	/**
	 * Adds every counter of b into a, including each nested require-attention counter, and returns
	 * the mutated a. Example: a with activeQty 2 and b with activeQty 1 leave a with activeQty 3.
	 */
	private BinaryOperator<DevicesComplianceDto> calcOverallDevicesCompliance()
	{
		return (a, b) -> {
			a.setActiveQty(a.getActiveQty() + b.getActiveQty()).setBusyQty(a.getBusyQty() + b.getBusyQty())
					.setActiveNonCompliantQty(a.getActiveNonCompliantQty() + b.getActiveNonCompliantQty()).setCompliantQty(a.getCompliantQty() + b.getCompliantQty())
					.setSuspendedQty(a.getSuspendedQty() + b.getSuspendedQty()).setPendingQty(a.getPendingQty() + b.getPendingQty())
					.setRequireAttentionQty(a.getRequireAttentionQty() + b.getRequireAttentionQty());
			
			// The nested counters are summed field by field, so a counter added to
			// RequireAttentionComplianceDto but not listed here is left out of the totals.
			RequireAttentionComplianceDto ac = a.getRequireAttentionCompliance();
			RequireAttentionComplianceDto bc = b.getRequireAttentionCompliance();
			
			ac.setLowDiskSpace(ac.getLowDiskSpace() + bc.getLowDiskSpace()).setPoweredOff(ac.getPoweredOff() + bc.getPoweredOff())
					.setDisconnected(ac.getDisconnected() + bc.getDisconnected()).setConnectorDown(ac.getConnectorDown() + bc.getConnectorDown())
					.setInvalidCredentials(ac.getInvalidCredentials() + bc.getInvalidCredentials())
					.setAwaitingMaintenanceWindow(ac.getAwaitingMaintenanceWindow() + bc.getAwaitingMaintenanceWindow())
					.setMaintenanceWindowRequired(ac.getMaintenanceWindowRequired() + bc.getMaintenanceWindowRequired())
					.setMaintenanceWindowExpired(ac.getMaintenanceWindowExpired() + bc.getMaintenanceWindowExpired())
					.setNoMaintenanceEntry(ac.getNoMaintenanceEntry() + bc.getNoMaintenanceEntry())
					.setMaintenanceWindowTimeout(ac.getMaintenanceWindowTimeout() + bc.getMaintenanceWindowTimeout())
					.setPowerSuspended(ac.getPowerSuspended() + bc.getPowerSuspended()).setFailed(ac.getFailed() + bc.getFailed())
					.setUntestedEndpoint(ac.getUntestedEndpoint() + bc.getUntestedEndpoint())
					.setConnectorNotInstalled(ac.getConnectorNotInstalled() + bc.getConnectorNotInstalled()).setNotReachable(ac.getNotReachable() + bc.getNotReachable())
					.setPendingUserAction(ac.getPendingUserAction() + bc.getPendingUserAction())
					.setSuspendedByUser(ac.getSuspendedByUser() + bc.getSuspendedByUser())
					.setPendingRebootSuspension(ac.getPendingRebootSuspension() + bc.getPendingRebootSuspension())
					.setPowerUnknown(ac.getPowerUnknown() + bc.getPowerUnknown()).setUnknownEndpoint(ac.getUnknownEndpoint() + bc.getUnknownEndpoint())
					.setPatchingInapplicable(ac.getPatchingInapplicable() + bc.getPatchingInapplicable())
					.setAdvisoriesNotExist(ac.getAdvisoriesNotExist() + bc.getAdvisoriesNotExist())
					.setPackagesNotExist(ac.getPackagesNotExist() + bc.getPackagesNotExist())
					.setWrongRepositoriesConfiguration(ac.getWrongRepositoriesConfiguration() + bc.getWrongRepositoriesConfiguration())
					.setSubscriptionMissing(ac.getSubscriptionMissing() + bc.getSubscriptionMissing())
					.setPowershellPolicyIsNotCompatible(ac.getPowershellPolicyIsNotCompatible() + bc.getPowershellPolicyIsNotCompatible())
					.setWuaCommunicationProblem(ac.getWuaCommunicationProblem() + bc.getWuaCommunicationProblem())
					.setAutomaticUpdatePolicyProblem(ac.getAutomaticUpdatePolicyProblem() + bc.getAutomaticUpdatePolicyProblem())
					.setUpdatingEndpointGroup(ac.getUpdatingEndpointGroup() + bc.getUpdatingEndpointGroup());
			
			return a;
		};
	}
	
	private DevicesComplianceDto fillDevicesComplianceDto(ComputerComplianceReportDataDto reportData, List<Long> notCompliant, RemediationPlan remediationPlan,
			List<PgComputer> inProgressComputers)
	{
		// The work runs in its own read-only transaction because it runs on pool workers, not on
		// the caller's thread.
		return transactionalExecutor.invokeReadOnly(() -> {
			// The row's in-progress value is compared with this plan's id, so a computer active
			// under another plan, or under none, gets activeQty 0.
			DevicesComplianceDto complianceDto = new DevicesComplianceDto().setActiveQty(remediationPlan.getId().equals(reportData.getInProgress()) ? 1 : 0)
					.setCompliantQty(reportData.getCompliant().intValue());
			
			// A computer that is not in the not-updated list carries only its active and compliant
			// counts.
			if (!notCompliant.contains(reportData.getComputerId()))
			{
				return complianceDto;
			}
			
			PgComputer computer = pgComputerReadService.readById(reportData.getComputerId());
			
			complianceDto.setSuspendedQty(reportData.getSuspended().intValue()).setPendingQty(reportData.getPending().intValue());
			
			// Example with plan 7: in-progress 7 sets activeNonCompliantQty, in-progress 3 sets
			// busyQty, and null sets neither.
			if (reportData.getInProgress() != null)
			{
				if (remediationPlan.getId().equals(reportData.getInProgress()))
				{
					complianceDto.setActiveNonCompliantQty(1);
					if (inProgressComputers != null)
					{
						// The caller's list is shared by the parallel workers, so appends are
						// serialized on the list itself.
						synchronized (inProgressComputers)
						{
							inProgressComputers.add(computer);
						}
					}
				}
				else
				{
					complianceDto.setBusyQty(1);
				}
			}
			
			RequireAttentionComplianceDto requireAttentionCompliance = complianceDto.getRequireAttentionCompliance();
			
			// A true result counts the device once in requireAttentionQty, however many reason
			// counters the helper filled in.
			if (requireAttentionHelper.fillRequireAttentionDto(computer, requireAttentionCompliance, remediationPlan, true, null))
			{
				complianceDto.setRequireAttentionQty(1);
			}
			return complianceDto;
		});
	}
	
	/**
	 * Same per-device counts as fillDevicesComplianceDto, but it loads no computer, collects no
	 * in-progress list, fills no require-attention counters and opens no transaction of its own.
	 */
	private DevicesComplianceDto fillLightweightDevicesComplianceDto(ComputerComplianceReportDataDto reportData, List<Long> notCompliant, RemediationPlan remediationPlan)
	{
		DevicesComplianceDto complianceDto = new DevicesComplianceDto().setActiveQty(remediationPlan.getId().equals(reportData.getInProgress()) ? 1 : 0)
				.setCompliantQty(reportData.getCompliant().intValue());
		
		if (!notCompliant.contains(reportData.getComputerId()))
		{
			return complianceDto;
		}
		
		complianceDto.setSuspendedQty(reportData.getSuspended().intValue()).setPendingQty(reportData.getPending().intValue());
		
		if (reportData.getInProgress() != null)
		{
			if (remediationPlan.getId().equals(reportData.getInProgress()))
			{
				complianceDto.setActiveNonCompliantQty(1);
			}
			else
			{
				complianceDto.setBusyQty(1);
			}
		}
		
		return complianceDto;
	}
	
	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public DevicesComplianceDto getComputerStatusQty(Long remediationPlanId, boolean applyScope) throws PermissionException
	{
		// Reading the plan may throw PermissionException. Passing null lists means every scoped or
		// grouped row is used and no in-progress computers are collected.
		return getComputerStatusQtyHelper(remediationService.read(remediationPlanId), null, null, applyScope);
	}
	
	private List<ServerOsComplianceSummary> convertToServerOsList(List<Object[]> results)
	{
		final List<ServerOsComplianceSummary> serverOsComplianceSummaryList = new ArrayList<>();
		
		// Columns are read by position: 0 OS name, 1 OS family, then total, failed, in-progress,
		// exempted, pending and compliant counts. The repository queries must keep this select
		// order.
		results.forEach(row -> {
			final ServerOsComplianceSummary serverOsComplianceSummary = new ServerOsComplianceSummary();
			serverOsComplianceSummary.setOs((OsName) row[0]);
			serverOsComplianceSummary.setOsFamily((OsFamily) row[1]);
			serverOsComplianceSummary.setTotalServers((Long) row[2]);
			serverOsComplianceSummary.setFailedServers((Long) row[3]);
			serverOsComplianceSummary.setInProgress((Long) row[4]);
			serverOsComplianceSummary.setExemptedServers((Long) row[5]);
			serverOsComplianceSummary.setPendingServers((Long) row[6]);
			serverOsComplianceSummary.setCompliantServers((Long) row[7]);
			serverOsComplianceSummaryList.add(serverOsComplianceSummary);
		});
		return serverOsComplianceSummaryList;
	}
}
