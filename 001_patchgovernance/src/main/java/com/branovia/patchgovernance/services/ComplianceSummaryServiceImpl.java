/*
 * Builds a read-only compliance summary for the calling user. It reads the group ids in the user's
 * scope and narrows them to any requested groups. For those groups it then gathers per-OS server
 * compliance rows, the last sync time and remediation plan state counts. An empty summary object
 * is returned when the user has no groups in scope or the requested groups all fall outside it.
 * Dependencies are injected through chaining setters that return this.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.compliance.ComplianceSummary;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComplianceSummaryServiceImpl implements ComplianceSummaryService {
	
	private RemediationService remediationService;
	private ComputerComplianceReportDataService computerComplianceReportDataService;
	private ComputerGroupsService computerGroupsService;

	@Autowired
	public ComplianceSummaryServiceImpl setComputerComplianceReportDataService(ComputerComplianceReportDataService computerComplianceReportDataService) {
		this.computerComplianceReportDataService = computerComplianceReportDataService;
		return this;
	}
	
	@Autowired
	public ComplianceSummaryServiceImpl setRemediationService(RemediationService remediationService) {
		this.remediationService = remediationService;
		return this;
	}
	
	@Autowired
	public ComplianceSummaryServiceImpl setComputerGroupsService(ComputerGroupsService computerGroupsService) {
		this.computerGroupsService = computerGroupsService;
		return this;
	}


	@Override
	@Measure
	@PermitAll
	@Transactional(readOnly = true)
	public ComplianceSummary getComplianceSummary(Collection<OsFamily> osFamilies, List<Long> groupIds) throws PermissionException {
		
		ComplianceSummary complianceSummary = new ComplianceSummary();
		
		// Group scope is read first, and every later query uses only ids drawn from this set.
		Set<Long> userScopeGroupIds = computerGroupsService.readGroupsIdsByUserScope();
		
		// With no scope, the summary is returned before any server rows, report date or plan
		// counts are set on it.
		if (userScopeGroupIds.isEmpty())
			return complianceSummary;

		Collection<Long> computerGroupIds;
		
		if (CollectionUtils.isNotEmpty(groupIds)) {
			// Requested ids are intersected with the scope, e.g. requested [1, 5] with scope {1,
			// 2} gives {1}.
			computerGroupIds = groupIds.stream().filter(userScopeGroupIds::contains).collect(Collectors.toSet());
		} else
			computerGroupIds = userScopeGroupIds;
		
		// This is reached when every requested id is outside scope; a null or empty groupIds
		// instead falls back to the whole scope.
		if (computerGroupIds.isEmpty())
			return complianceSummary;

		List<ServerOsComplianceSummary> serversComplianceList;
		
		// Each requested OS family gets its own query and the results are concatenated; with null
		// or empty families, a single query passes null as the family.
		if (osFamilies != null && !osFamilies.isEmpty()) {
			
			serversComplianceList = new LinkedList<>();
			
			for (OsFamily osFamily : osFamilies)
				serversComplianceList.addAll(computerComplianceReportDataService.readServerOsComplianceSummaries(osFamily, computerGroupIds)); 
			
		} else {
			
			serversComplianceList = computerComplianceReportDataService.readServerOsComplianceSummaries(null, computerGroupIds); 
		}
		
		complianceSummary.setServersCompliance(serversComplianceList);
		complianceSummary.setReportDate(computerComplianceReportDataService.getLastSyncTime());
		// Plan state counts use the same scope-filtered group ids as the server rows.
		complianceSummary.setRemediationPlansStateCount(remediationService.getRemediationPlanStateCount(computerGroupIds));
		
		return complianceSummary;
	}
	

}
