/*
 * Builds an automatic remediation plan from a rule's patch filter, and cleans up a rule's plans
 * before the rule is deleted. Creation first validates the filter and forces it to match only
 * managed patches. It then looks up the matching patches and keeps only the computer groups that
 * still have missing or failed patches. Next it drops untouched NEW plans left by the same rule,
 * persists the new plan, fills its matrix and may activate it. Each refusal is written to the
 * application log and the audit log before a BranoviaException is thrown.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanNotification;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutoRemediationPlanEvaluationServiceImpl implements AutoRemediationPlanEvaluationService{

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * JSON prefix of the managed equality clause as it appears in a serialized filter string, used
	 * to find and rewrite an existing managed condition.
	 */
	private static final String MANAGED_QUERY = "{\"managed\":{\"$eq\":";
	
	@Autowired
	private RemediationService remediationService;
	@Autowired
	private PatchFilterService patchFilterService;	
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private UpdatesService updatesService;
	@Autowired
	private ComputerGroupsService groupsService;
	@Autowired
	private PgComputerService computerService;
	@Autowired
	private TimeService timeService;
	@Autowired
	private LogService logService;
	@Autowired
	private SystemUserService systemUserService;
	@Autowired
	private AuthorizationService authorizationService;
	
	/**
	 * Steps run in a fixed order and any of the three checks (broken filter, no patches, no
	 * groups) aborts before anything is deleted or created.
	 */
	@PermitAll
	@Transactional
	@Override
	public RemediationPlan createNewAutoRemediationPlan(AutoRPRule aurpRule, final boolean createByUserRequest) throws BranoviaException, PermissionException, JsonProcessingException {
		Validate.notNull(aurpRule, "Automatic Remediation Plan rule object cannot be null");
		
		// The plan name is the rule name plus a suffix, so a rule "Weekly" yields "Weekly Auto
		// Generated".
		final String rpName = aurpRule.getName() + " Auto Generated";
		
		PatchFilter patchFilter = aurpRule.getPatchFilter();
		
		//Make sure patch filter is still valid
		patchFilter = patchFilterService.validateAndUpdate(patchFilter, true);
		// The filter returned by validateAndUpdate replaces the rule's copy, so validity is judged
		// on the refreshed filter; the thrown message names the filter while the audit entry does
		// not.
		if (!patchFilter.isValid()) {
			String msg = "Automatic Remediation Plan was not created because of a broken patch filter '" + patchFilter.getName() + "'";
			logger.error(msg);
			logFailure(LogLevel.ERROR, "Automatic Remediation Plan was not created because of a broken patch filter", rpName, aurpRule.getName(), createByUserRequest);
			throw new BranoviaException(msg);
		}
		
		String filters = patchFilter.getFilters();
		
		//Replace managed value with "true"
		int startIndex = filters.indexOf(MANAGED_QUERY);
		// Splices "true" in place of whatever followed the prefix up to the next closing brace, so
		// {"managed":{"$eq":false}} becomes {"managed":{"$eq":true}}; only the first occurrence is
		// rewritten.
		if (startIndex > -1) {
			int endIndex = filters.indexOf((int)'}', startIndex);
			filters = filters.substring(0, startIndex) + "{\"managed\":{\"$eq\":true" + filters.substring(endIndex); 
		}
		
		JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(new PageRequestDto().setPage(0).setSize(-1), filters);
		// When the filter had no managed clause, the same condition is added as an extra subquery,
		// so both paths end up restricted to managed patches.
		if (startIndex < 0) {//Was not filtering by managed
			jsonQuery.getFilter().addSubQueries("{\"$and\":[{\"managed\":{\"$eq\":true}}]}");//We will show only UpdatePatches with managed = true
		}
		
		// Ids are searched first, then the patches are loaded with their remediation-plan status
		// so later group counting can use it.
		List<Long> ids = updatesService.searchForIds(jsonQuery);
		List<UpdatePatch> patches = updatesService.readByIds(ids, new FetchPatchComponentsCfg().setRemediationPlanStatus(true));
		if (patches.isEmpty()) {
			String msg = "Unable to Create an Automatic Remediation Plan because there are no patch results from the patch bundle - '" + patchFilter.getName() + "'";
			logger.warn(msg);
			logFailure(LogLevel.WARN, "Unable to Create an Automatic Remediation Plan because there are no patch results from the patch bundle - ", rpName, aurpRule.getName(), createByUserRequest);
			throw new BranoviaException(msg);	
		}
		
		// An empty result means no selected group has a missing or failed patch for these updates.
		Collection<ComputerGroup> groups = getGroups(patchFilter, patches);
		if(groups.isEmpty()) {
			String msg = "Automatic Remediation Plan was not created because there are no patches to remediate according to the rule '" + aurpRule.getName() + "'";
			logger.info(msg);
			logFailure(LogLevel.INFO, "Automatic Remediation Plan was not created because there are no patches to remediate", rpName,aurpRule.getName(), createByUserRequest);
			throw new BranoviaException(msg);
		}
		
	  // Plans of this rule still in NEW whose creation and modification times are equal were never
	  // edited, so they are deleted and replaced by the new plan; edited plans are kept.
	  List<RemediationPlan> byStatusAndAutoRPRule = remediationService.findByStatusAndAutoRPRule(RemediationPlanStatus.NEW, aurpRule);
		for (RemediationPlan plan : byStatusAndAutoRPRule) {
			if (plan.getCreationTime().equals(plan.getModificationTime())) {
				remediationService.deleteRemediationPlan(plan.getId(), false);
			}
		}
		
		RemediationPlan remediationPlan = new RemediationPlan();
		remediationPlan.setCreationType(RemediationPlanType.AUTOMATIC);
		remediationPlan.setAutoRPRule(aurpRule);
		remediationPlan.setName(rpName);
		
		if (aurpRule.getNotification() != null) {
			RemediationPlanNotification rpNotification = new RemediationPlanNotification();
			rpNotification.copyValues(aurpRule.getNotification());
			remediationPlan.setNotification(rpNotification);
		}
		
		String description;
		String logMsg;
		
		// Message keys depend on whether a user or the system triggered creation; both are
		// replaced later if the plan is auto-activated.
		if (createByUserRequest) {
			description = "auto.rp.user.created";
			logMsg = "auto.rp.user.created.log";
		}
		else {
			description = "auto.rp.jetpatch.created";
			logMsg = "auto.rp.jetpatch.created.log";
		}
		remediationPlan.setDescription(Messages.message(description));
		remediationPlan.setEmergencyPlan(aurpRule.getEmergency()).setItsmTemplateSysId(aurpRule.getItsmTemplateSysId());
		
		// The SLA window starts at midnight of today in the default time zone and ends that many
		// days later, e.g. 14:30 on the 10th with 7 days gives start 10th 00:00 and end 17th
		// 00:00.
		if (aurpRule.getSlaEndPeriodDays() != null) {
			
			Date now = timeService.readCurrentDate();
			
			//Eliminate the time part (we want only days)
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            remediationPlan.setSlaStartDate(cal.getTime());

            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(remediationPlan.getSlaStartDate());
            calEnd.add(Calendar.DATE, aurpRule.getSlaEndPeriodDays());
            remediationPlan.setSlaEndDate(calEnd.getTime());
		}
		
		// The plan must be persisted first because the status update and matrix fill work from its
		// id.
		remediationPlan = remediationService.createRemediationPlan(remediationPlan);
		remediationService.updateRemediationPlanStatus(remediationPlan.getId(), RemediationPlanStatus.NEW);
		remediationService.fillRemediationPlanMatrix(remediationPlan, groups, patches, aurpRule.getWorkFlows(),
				aurpRule.getMaintenanceWindowId());
		
		// Boolean.TRUE.equals treats a null auto-activate flag as false.
		if (Boolean.TRUE.equals(aurpRule.getAutoActivate())) {
			remediationPlan.setStatus(RemediationPlanStatus.PENDING);
			
			if(createByUserRequest) {
				description = "auto.rp.user.created.activated";
				logMsg = "auto.rp.user.created.activated.log";
			}
			else {
				description = "auto.rp.jetpatch.created.activated";
				logMsg = "auto.rp.jetpatch.created.activated.log";
			}
			remediationPlan.setDescription(Messages.message(description));
			remediationPlan.setActivationTime(timeService.readCurrentDate());
			// Status, description and activation time are saved before activatePlan runs on the
			// same object.
			remediationService.saveUnconditionally(remediationPlan);
			
			remediationService.activatePlan(remediationPlan);
		}
		
		// logMsg holds the activated variant when the branch above ran, otherwise the plain
		// creation key.
		remediationService.logRPCreated(Messages.message(logMsg), remediationPlan, createByUserRequest, patches.size(), groups);
		
		return remediationPlan;
	}
	
	/**
	 * Untouched NEW plans of the rule are deleted; every other plan is kept but detached from the
	 * rule and marked in its description, so later rule runs no longer find or delete it.
	 */
	@PermitAll
	@Transactional
	@Override
	public void notifyBeforeRuleDeleted(AutoRPRule autoRPRule) throws PermissionException {
		
		List<RemediationPlan> byAutoRPRule = remediationService.findByAutoRPRule(autoRPRule);
		if (byAutoRPRule.isEmpty()) {
			return;
		}
		
		// The user and time are read once and shared by all plans updated in the loop; an empty
		// plan list returns before either is read.
		AppUser user = authorizationService.readLoggedInUser();
		Date date = timeService.readCurrentDate();
		
		for(RemediationPlan plan : byAutoRPRule) {
			if (plan.getStatus() == RemediationPlanStatus.NEW && plan.getCreationTime().equals(plan.getModificationTime())) {
				remediationService.deleteRemediationPlan(plan.getId(), false);
			}
			else {//Only update the remediation plan so that it won't be used anymore by the rule
				String msg = Messages.message("auto.rp.rule.deleted.description");
				String description = plan.getDescription();
				if (description == null || description.isEmpty()) {
					plan.setDescription(msg);
				}
				else if (!description.contains(msg)) {//Appending only once
					plan.setDescription(description + " " + msg);
				}
				
				plan.setModificationTime(date);
				plan.setModifiedBy(user);
				plan.setAutoRPRule(null);
				
				remediationService.saveUnconditionally(plan);
			}
		}	
	}
	
	/**
	 * The audit entry is attributed to the logged-in user for user requests and to the system user
	 * otherwise, with the plan and rule names as two detail lines.
	 */
	private void logFailure(LogLevel logLevel, String message, String rpName, String ruleName, boolean createByUserRequest) {
		String details = "Remediation Plan Name = " + rpName + "\nRule Name = " + ruleName;
		logService.log(logLevel, message, details, 
				createByUserRequest ? authorizationService.readLoggedInUser() : systemUserService.readSystemUser());
	}
	
	/**
	 * Chooses target groups in one of two ways: with no groupId or computerId conditions in the
	 * filter, every group with pending work is taken; otherwise candidates come from those
	 * conditions and are then pruned to groups with pending work.
	 */
	private Collection<ComputerGroup> getGroups(PatchFilter patchFilter, Collection<UpdatePatch> planUpdates) {
		List<Long> groupsIds = new LinkedList<>();
		List<Long> computerIds = new LinkedList<>();
		
		// Keys are pairs whose first element is the filtered field name; every field except
		// groupId and computerId is ignored here.
		Map<Pair<String, String>, List<Object>> fieldsValues = patchFilter.getFieldsValues();
		fieldsValues.forEach((k,v) -> {
			switch (k.getFirst()) {
				case "groupId":
					groupsIds.addAll(parseIds(v));
					break;
				case "computerId":
					computerIds.addAll(parseIds(v));
					break;
				default:
					//Nothing to do
			}
		});
		
		Collection<ComputerGroup> groups = new LinkedList<>();
		if (groupsIds.isEmpty() && computerIds.isEmpty()) {
			// With no null check, calculateGroupCountersForUpdates here may return null, which
			// yields no groups.
			Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> computerGroupMap = groupsService.calculateGroupCountersForUpdates(planUpdates, null, null);
			if (computerGroupMap != null) {
				computerGroupMap.forEach((g, v) -> {
					if (hasActions(v)) {
						groups.add(g);
					}
				});
			}			
		}
		else {//Get only the groups related to the patch filter
			if (!groupsIds.isEmpty()) {//add only those groups
				groups.addAll(groupsService.read(groupsIds));
			}
			if (!computerIds.isEmpty()) {
				List<PgComputer> pgComputers = computerService.readById(computerIds);
				Set<ComputerGroup> computerGroups = pgComputers.stream().flatMap(c -> c.getGroups().stream())
						.filter(Objects::nonNull).collect(Collectors.toSet());
				// Computer groups either seed the list or narrow it, e.g. filter groups {A, B} and
				// computers belonging to {B, C} leave only {B}.
				if (groups.isEmpty()) {
					groups.addAll(computerGroups);
				}
				else {
					groups.retainAll(computerGroups);
				}
			}	
			//Make sure computerGroupMap has actions for the groups
			if (!groups.isEmpty()) {
				// Counters are computed only for the candidate groups, and the iterator removes
				// each group whose counters show no missing or failed patch.
				Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> computerGroupMap =  
						groupsService.calculateGroupCountersForUpdates(planUpdates, null, groups);
				for (Iterator<ComputerGroup> iter = groups.iterator(); iter.hasNext();) {
					Map<EndpointUpdateStatus, Integer> map = computerGroupMap.get(iter.next());
					if (!hasActions(map)) {
						iter.remove();
					}
				}
			}
		}	
		
		return groups;
	}
	
	/**
	 * Reports pending work when either the MISSING or the FAILED count is above zero; a null map
	 * or absent counts give false.
	 */
	private boolean hasActions(Map<EndpointUpdateStatus, Integer> map) {
		if (map == null) {
			return false;
		}
		
		Integer res = map.get(EndpointUpdateStatus.MISSING);
		if (res != null && res.intValue() > 0) {
			return true;
		}
		
		res = map.get(EndpointUpdateStatus.FAILED);
		return (res != null && res.intValue() > 0);
	}
	
	/**
	 * Long values are kept, strings are parsed, and unparsable strings or values of any other type
	 * are dropped silently, e.g. [5L, "7", "x"] gives [5, 7].
	 */
	private List<Long> parseIds(List<Object> values) {
		List<Long> ids = new ArrayList<>(values.size());
		values.forEach(v -> {
			if (v instanceof Long) {
				ids.add((Long) v);
			}
			else if (v instanceof String) {
				try {
					ids.add(Long.parseLong((String) v));
				}
				catch(NumberFormatException nfe) {
					//Do Nothing
				}
			}
		});
		
		return ids;
	}

}
