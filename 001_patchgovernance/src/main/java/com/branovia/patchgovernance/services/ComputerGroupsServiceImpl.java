/*
 * Spring service that reads, creates, updates and deletes computer groups through the group
 * repository, and computes per-group counters of endpoint update states. Lookups by id, id list or
 * exact name are narrowed to the current user's scope from readGroupsByUserScope, while the other
 * reads go straight to the repository. Counter methods fetch per-computer status rows from
 * PgComputerService, tally them by group id in calculateGroupEntityCounters, then swap the ids for
 * loaded ComputerGroup or SavedFilter entities. Sync updates find the stored group by uid, then by
 * name and source, and copy changed fields across, logging renames. Collaborators arrive through
 * setter injection, the remediation service lazily.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerGroupRepository;
import com.branovia.pg.patchlimit.services.PatchLimitationMapper;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComputerGroupsServiceImpl implements ComputerGroupsService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ComputerGroupRepository groupRepository;
    private PgComputerService computersService;
    private RemediationService remediationService;
    private ScopeByServersUtil scopeByServersUtil;
    private LogService logService;
    private AuthorizationService authorizationService;
    private SavedFilterService savedFilterService;

    /**
     * Setters that return this allow chained wiring by hand; Spring ignores the returned value
     * when it injects.
     */
    @Autowired
    public ComputerGroupsServiceImpl setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
        return this;
    }

    @Autowired @Lazy
    public void setRemediationService(RemediationService remediationService) {
        this.remediationService = remediationService;
    }

    @Autowired
    public ComputerGroupsServiceImpl setLogService(LogService logService) {
        this.logService = logService;
        return this;
    }

    @Autowired
    public ComputerGroupsServiceImpl setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
        return this;
    }

    @Autowired
    public ComputerGroupsServiceImpl setGroupRepository(ComputerGroupRepository groupRepository) {
        this.groupRepository = groupRepository;
        return this;
    }

    @Autowired
    public void setSavedFilterService(SavedFilterService savedFilterService) {
        this.savedFilterService = savedFilterService;
    }

    @Autowired
    public ComputerGroupsServiceImpl setComputersService(PgComputerService computersService) {
        this.computersService = computersService;
        return this;
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> readAll() {
        return groupRepository.findAll();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> readOrphans() {
        return groupRepository.findComputerGroupsBySavedFilterNull();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Collection<ComputerGroup> readDisconnectedGroups() {
        return groupRepository.findDisconnectedGroups();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Set<ComputerGroup> readByStatus(GroupStatus status) {
        return groupRepository.findByStatus(status);
    }

    /**
     * Keeps only the groups found in the user's scope set, in input order, so membership rests on
     * ComputerGroup equality. Null or empty input returns an empty list without loading the scope,
     * and every other call loads the scope again.
     */
    private List<ComputerGroup> checkInScope(Collection<ComputerGroup> groups) {
        if (groups == null || groups.isEmpty()) return Collections.emptyList();
        final Set<ComputerGroup> userScope = readGroupsByUserScope();
        return groups.stream().filter(userScope::contains).collect(Collectors.toList());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public ComputerGroup read(Long id) {
        // Passing a null consumer turns readAndUpdate into a plain scoped read.
        return readAndUpdate(id, null);
    }

    @PermitAll
    @Transactional
    public ComputerGroup readAndUpdate(Long id, Consumer<ComputerGroup> update) {
        final ComputerGroup group =  groupRepository.findById(id).orElse(null);
        if (group == null) return null;
        final List<ComputerGroup> inScope = checkInScope(Collections.singletonList(group));
        if (inScope.isEmpty()) return null;
        final ComputerGroup groupInScope = inScope.get(0);
        if (update != null) update.accept(groupInScope);
        return groupInScope;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Set<ComputerGroup> readBySource(ComputerGroupSource source) {
        // Validate.isTrue throws IllegalArgumentException with this message when source is null.
        Validate.isTrue(source != null, "Computer group source cannot be null");
        return groupRepository.findBySource(source);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SavedFilter readSavedFilter(Long id, boolean fetchGroups) {
        return savedFilterService.read(id, fetchGroups, false);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> read(Collection<Long> ids) {
        return checkInScope(groupRepository.findComputerGroupsByIdIn(ids));
    }

    @PermitAll
    @Transactional
    public List<ComputerGroup> findByExactNameIgnoreCase(String name, Consumer<List<ComputerGroup>> update) {
        // The consumer gets the list after scope filtering, which may be empty, and can change
        // those groups within this transaction.
        final List<ComputerGroup> groups = checkInScope(groupRepository.findByExactNameIgnoreCase(name));
        if (update != null) update.accept(groups);
        return groups;
    }

    @PermitAll
    @Transactional
    public ComputerGroup readByUidAndUpdate(String uid, Consumer<ComputerGroup> update) {
        // No scope check is made here. When no group has the uid, a non-null consumer is still
        // called with null and null is returned.
        final ComputerGroup group =  groupRepository.findByUid(uid);
        if (update != null) update.accept(group);
        return group;
    }


    @PermitAll
    @Transactional
    public int updateGroupStatusByStatus(GroupStatus from, GroupStatus to) {
        // The returned count is the number of groups found with the old status, even when from
        // equals to. For example, three groups in from are all set to to and 3 is returned. The
        // new status is written only through the enclosing transaction, as nothing is saved
        // explicitly.
        final Set<ComputerGroup> groups = groupRepository.findByStatus(from);
        final int updated = groups.size();
        for (ComputerGroup group : groups) {
            group.setStatus(to);
        }
        return updated;
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> findByNameSubstringIgnoreCase(String name) {
        return groupRepository.findByNameSubstringIgnoreCase(name);
    }


    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> calculateSmartGroupCountersForUpdatesByPlan(
            Long planId, Function<Long, PatchLimitationMapper> patchLimMapperSupplier, Collection<ComputerGroup> groups) {
        // A null plan id is rejected up front. Unlike calculateGroupCountersForUpdates, this path
        // returns an empty map, not null, when there are no status rows.
        Validate.notNull(planId, "Plan ID cannot be null");
        final List<ComputerUpdateStatusDataDto> compStatuses =
                computersService.getComputerUpdateStatusDataHoldersByPlan(planId, groups);
        return calculateSmartGroupCounters(compStatuses, patchLimMapperSupplier);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> calculateGroupCountersForUpdates(
            Collection<UpdatePatch> updates,
            Function<Long, PatchLimitationMapper> patchLimMapperSupplier,
            Collection<ComputerGroup> groups) {
        // Null or empty updates give null rather than an empty map, so callers must check for
        // null.
        if (updates == null || updates.isEmpty()) return null;
        final List<ComputerUpdateStatusDataDto> compStatuses =
                computersService.getComputerUpdateStatusDataHolders(updates, groups);
        return calculateGroupCounters(compStatuses, patchLimMapperSupplier);
    }

    @PermitAll
    @Transactional
    public ComputerGroup create(ComputerGroup computerGroup)
            throws PermissionException {
        return groupRepository.save(computerGroup);
    }

    @PermitAll
    @Transactional
    public void deleteGroup(Long id) {
        // The name is read before deleteById because it is still needed for the audit message
        // afterwards. An unknown id only logs a warning and throws nothing.
        ComputerGroup computerGroup = groupRepository.findById(id).orElse(null);
        if (computerGroup != null) {
            String name = computerGroup.getName();
            groupRepository.deleteById(id);
            if (computerGroup.getSource() == ComputerGroupSource.WSUS) { // log only WSUS group deletions
                logService.logBySystemUser(LogLevel.INFO,
                        Messages.message("ds.wsus.group.deleted"),
                        Messages.message("ds.wsus.group.deleted.details", name));
            }
        } else {
            logger.warn("ComputerGroup with id {} already deleted", id);
        }
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public Long countActiveRemediationPlansByComputerGroupId(Collection<Long> computerGroupId) {
        // Active means any status other than CANCELLED or NEW. Each active plan counts once if any
        // of its groups has one of the given ids. For example, ids {1} with an active plan on
        // groups 1 and 2, another active plan on group 3, and a NEW plan on group 1 gives 1.
        List<RemediationPlan> activeRemediationPlans = remediationService.readAll().stream()
                .filter(rp -> (rp.getStatus() != RemediationPlanStatus.CANCELLED && rp.getStatus() !=  RemediationPlanStatus.NEW))
                .collect(Collectors.toList());
        return activeRemediationPlans.stream().filter(rp -> isOneOfGroupsPartOfRemediationPlan(rp, computerGroupId)).count();
    }

    @PermitAll
    @Transactional
    public ComputerGroup getOrCreateByNameAndSource(String groupName, ComputerGroupSource source)
            throws PermissionException {
        // notNull throws NullPointerException for null, and notBlank then throws
        // IllegalArgumentException for empty or whitespace-only names.
        Validate.notNull(groupName, "group name cannot be null");
        Validate.notBlank(groupName, "group name cannot be empty");

        ComputerGroup group = groupRepository.findByNameAndSource(groupName, source);

        if (group == null) {

            // Only creating a missing group needs admin rights. An existing group is returned to
            // any caller, with no scope check.
            if (!authorizationService.isAdmin()) {
                throw new PermissionException("RBAC: Access is denied for group " + groupName);
            }

            // A new group uses its name as uid and description too, and starts in READY status.
            group = new ComputerGroup()
                    .setName(groupName)
                    .setUid(groupName)
                    .setDescription(groupName)
                    .setSource(source)
                    .setStatus(GroupStatus.READY);
            groupRepository.save(group);
        }

        return group;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> validateIdsExist(Collection<Long> ids) {
        return groupRepository.validateIdsExist(ids);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ComputerGroup> getComputerGroups(RemediationPlan remediationPlan) {
        // When the plan's cycle has steps, the groups come from the cycle. Otherwise a NEW plan
        // gets every group, unscoped, and any other plan gets an empty list.
        if (remediationPlan == null) return Collections.emptyList();
        RemediationCycle cycle = remediationPlan.getRemediationCycle();
        if (cycle != null) {
            if (remediationService.hasRemediationCycleSteps(cycle.getId())) {
                return remediationService.getRemediationCycleComputerGroups(cycle.getId());
            }
        }
        return RemediationPlanStatus.NEW.equals(remediationPlan.getStatus()) ? groupRepository.findAll() : Collections.emptyList();
    }

    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public Set<ComputerGroup> readGroupsByUserScope() {
        // A forbidden scope gives no groups, and a scope that manages smart groups gives every
        // group. Otherwise only the groups linked to the scope's saved filters are returned.
        final UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
        if (userEndpointsScope.isForbidden()) {
            return Collections.emptySet();
        }
        if (userEndpointsScope.managesSmartGroups()) {
            return new HashSet<>(groupRepository.findAll());
        }
        return groupRepository.findGroupsByFilterIds(userEndpointsScope.getSavedFilters());
    }

    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> readGroupsIdsByUserScope() {
        // Makes the same three-way decision as readGroupsByUserScope but loads only ids, so both
        // methods must change together to keep the scope rules consistent.
        final UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
        if (userEndpointsScope.isForbidden()) {
            return Collections.emptySet();
        }
        if (userEndpointsScope.managesSmartGroups()) {
            return groupRepository.findDistinctIds();
        }
        return groupRepository.findGroupsIdsByFilterIds(userEndpointsScope.getSavedFilters());
    }

    @Transactional
    @PermitAll
    public ComputerGroup updatePersistedGroupFrom(ComputerGroup input) {
        // The uid is tried first, and name plus source only when no group has that uid. The input
        // is never saved itself, and when nothing matches the error is logged and null is
        // returned.
        ComputerGroup persisted = groupRepository.findByUid(input.getUid());
        if (persisted == null) {
            persisted = groupRepository.findByNameAndSource(input.getName(), input.getSource());
        }

        // Update group
        if (persisted == null) {
            logger.error("Could not find persisted group for update from: " + input);
        } else {
            updateGroup(persisted, input);
        }
        return persisted;
    }

    private boolean isOneOfGroupsPartOfRemediationPlan(RemediationPlan remediationPlan,
                                                       Collection<Long> computerGroupIds) {
        // Stops at the first group whose id is in the collection. Each call asks the remediation
        // service for the plan's groups again.
        Set<ComputerGroup> computerGroups = remediationService.getRemediationPlanComputerGroups(remediationPlan);
        for(ComputerGroup cg : computerGroups) {
            if (computerGroupIds.contains(cg.getId())) {
                return true;
            }
        }
        return false;
    }

    private Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> calculateGroupCounters(
            List<ComputerUpdateStatusDataDto> compStatuses, Function<Long, PatchLimitationMapper> patchLimMapperSupplier) {
        // Group ids that no stored group matches are dropped from the returned map. Null means
        // there were no status rows.
        Map<Long, Map<EndpointUpdateStatus, Integer>> result = calculateGroupEntityCounters(compStatuses, patchLimMapperSupplier);
        if (result == null) return null;
        final List<ComputerGroup> groups = groupRepository.findComputerGroupsByIdIn(result.keySet());
        Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> countersByGroup = new HashMap<>();
        for (ComputerGroup group : groups) {
            countersByGroup.put(group, result.get(group.getId()));
        }
        return countersByGroup;
    }

    private Map<Long, Map<EndpointUpdateStatus, Integer>> calculateGroupEntityCounters(
            List<ComputerUpdateStatusDataDto> compStatuses, Function<Long, PatchLimitationMapper> patchLimMapperSupplier) {
        // Rows are bucketed by group id. A null group id becomes its own bucket, since HashMap
        // accepts a null key.
        if (compStatuses == null || compStatuses.isEmpty()) return null;
        Map<Long, List<ComputerUpdateStatusDataDto>> map = new HashMap<>();
        for (ComputerUpdateStatusDataDto cus : compStatuses) {
            map.computeIfAbsent(cus.getGroupId(), k -> new ArrayList<>())
                    .add(cus);
        }
        Map<Long, Map<EndpointUpdateStatus, Integer>> result = new HashMap<>();
        // Holds the last non-null mapper so each new mapper is handed the previous one through
        // copyData, null for the first. The chain follows HashMap iteration order, which is not
        // defined.
        PatchLimitationMapper prevMapper = null;

        for (Entry<Long, List<ComputerUpdateStatusDataDto>> entry : map.entrySet()) {
            Long group = entry.getKey();
            List<ComputerUpdateStatusDataDto> computerUpdateStatuses = entry.getValue();
            Map<EndpointUpdateStatus, Integer> counters = new HashMap<>();
            int installed = 0;
            int needed = 0;
            int failed = 0;
            int inProgress = 0;
            // The supplier is called once per group id, and a null supplier or a null result skips
            // rule testing for that group.
            PatchLimitationMapper mapper = patchLimMapperSupplier == null ? null : patchLimMapperSupplier.apply(group);
            if (mapper != null) {
                mapper.copyData(prevMapper);
                prevMapper = mapper;
            }
            if (computerUpdateStatuses != null && computerUpdateStatuses.size() > 0) {
                for (ComputerUpdateStatusDataDto state : computerUpdateStatuses) {
                    // A failure wins over the status, so a failed row whose status is INSTALLED
                    // counts only as failed. Rows with any other status are counted nowhere, yet
                    // they are still tested against the mapper.
                    if (state.hasFailure()) {
                        failed++;
                    } else if (state.getStatus().equals(EndpointUpdateStatus.INSTALLED)) {
                        installed++;
                    } else if (state.getStatus().equals(EndpointUpdateStatus.MISSING)) {
                        needed++;
                    } else if (state.getStatus().equals(EndpointUpdateStatus.IN_PROGRESS)) {
                        inProgress++;
                    }
                    if (mapper != null) {
                        mapper.testStatusForRule(state);
                    }
                }
            }
            // All four keys are always present, zero when unseen. For example, one INSTALLED row,
            // one MISSING row and one failed row give INSTALLED=1, MISSING=1, FAILED=1,
            // IN_PROGRESS=0.
            counters.put(EndpointUpdateStatus.INSTALLED, installed);
            counters.put(EndpointUpdateStatus.MISSING, needed);
            counters.put(EndpointUpdateStatus.FAILED, failed);
            counters.put(EndpointUpdateStatus.IN_PROGRESS, inProgress);
            result.put(group, counters);
        }
        return result;
    }

    private Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> calculateSmartGroupCounters(
            List<ComputerUpdateStatusDataDto> compStatuses, Function<Long, PatchLimitationMapper> patchLimMapperSupplier) {
        // Here the group ids of the rows are used as saved filter ids. No rows gives an empty map
        // instead of null.
        Map<Long, Map<EndpointUpdateStatus, Integer>> result = calculateGroupEntityCounters(compStatuses, patchLimMapperSupplier);
        if (result == null) return Collections.emptyMap();

        //Load smart groups by filter query
        final List<SavedFilter> groups = savedFilterService.search(new JsonQuery(
                new Filter("{\"id\":{\"$in\":[" + StringUtils.join(result.keySet(), ",") + "]}}"))).getResults();
        Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> countersBySmartGroup = new HashMap<>();
        for (SavedFilter group : groups) {
            countersBySmartGroup.put(group, result.get(group.getId()));
        }
        return countersBySmartGroup;
    }

    private void updateGroup(ComputerGroup persisted, ComputerGroup input) {
        // The old name is kept first so the rename log message can show both names. Description
        // and parent uid changes are copied without logging.
        String persistedName = persisted.getName();
        if (!Objects.equals(persistedName, input.getName())) {
            persisted.setName(input.getName());
            logService.logBySystemUser(LogLevel.INFO,
                    Messages.message("ds.wsus.group.renamed"),
                    Messages.message("ds.wsus.group.renamed.details", persistedName, input.getName()));
        }
        if (!Objects.equals(persisted.getDescription(), input.getDescription())) {
            persisted.setDescription(input.getDescription());
        }
        if (!Objects.equals(persisted.getParentUid(), input.getParentUid())) {
            persisted.setParentUid(input.getParentUid());
        }
        final GroupStatus persistedStatus = persisted.getStatus();
        // A stored SYNCHRONIZING or DELETING status is kept whatever the input says. Any other
        // change is copied, and only then is the linked saved filter's status recalculated, so it
        // sees the new group status.
        if (!Objects.equals(persistedStatus, input.getStatus())) {
            // Do not overwrite synchronizing or deleting statuses
            if (persistedStatus != GroupStatus.SYNCHRONIZING && persistedStatus != GroupStatus.DELETING) {
                persisted.setStatus(input.getStatus());

                // Update dependant smart group status
                SavedFilter sf = persisted.getSavedFilter();
                if (sf != null) {
                    sf.calculateStatus();
                } else {
                    logger.warn("Computer group with no smart group detected :" + persisted);
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> getEndpointIdsByGroupIds(final Collection<Long> groupIds) {
        // Null endpoint ids from the repository are removed, and collecting into a set drops
        // duplicates shared by several groups.
        return groupRepository.getEndpointIdsByGroupIds(groupIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> getEmptyGroupsFiltersByFiltersIds(Collection<Long> filtersIds) {
        return groupRepository.getEmptyGroupsFiltersByFiltersIds(filtersIds);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public int countByStatusAnyOf(List<GroupStatus> status) {
        // Counts the groups whose status is any one of the listed values.
        return groupRepository.countByStatusIn(status);
    }
}
