/*
 * Keeps patch-governance computer records (PgComputer) in step with endpoint servers, and manages
 * their group membership, maintenance windows, suspensions and soft or permanent deletion.
 * Endpoint data comes in through findOrCreatePgComputer, updatePgComputers or
 * updateComputerFromEndpoint. A computer is matched first by its attached endpoint, then by host
 * name and IPs, and updatePgComputer copies endpoint fields onto it. Group changes resolve a
 * ComputerGroup through PgComputerHelper and then add or remove it. Tag-based smart groups work
 * differently: they change the endpoint's tag set and publish EndpointServerTagChangeEvent.
 * Several methods only change loaded entities and rely on the surrounding transaction, and on the
 * entity's change tracking (propertyChanged, hasChanges, clearChanges), instead of calling save.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.computergroups.services.SmartGroupLogger;
import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.EndpointServerTagChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowActions;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindowSource;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.HardwareState;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.dtos.UpdatePgComputerGroupDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.SuspensionAction;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.repositories.ComputerGroupRepository;
import com.branovia.patchgovernance.repositories.ComputerSuspensionRepository;
import com.branovia.patchgovernance.repositories.PgComputerRepository;
import com.branovia.pg.endpointreadiness.services.EndpointReadinessService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.HostnameUtil;
import com.branovia.utils.MongoStyleCommonQueries;
import com.branovia.utils.Pair;
import com.branovia.utils.changeaware.ChangeAwareSetChange;
import com.branovia.utils.network.DnsResolverUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("ALL")
@Service
public class PgComputerServiceImpl implements PgComputerService {


    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs JsonQuery searches against the PgComputer entity for the two search methods, after the
     * query has been scoped by endpoint server.
     */
    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private PgComputerHelper pgComputerHelper;

    @Autowired
    private PgComputerRepository computerRepository;

    @Autowired
    private ComputerGroupRepository groupRepository;

    /**
     * Injected as a lazy proxy, so the target bean is looked up on first use. Its only use here is
     * asking whether a computer has open workflow executions.
     */
    @Autowired
    @Lazy
    private RemediationPlanExecutionService remediationPlanExecutionService;

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private ComputerSuspensionRepository computerSuspensionRepository;

    @Autowired
    private TimeService timeService;

    @Autowired
    @Lazy
    private EndpointServerService endpointServerService;

    @Autowired
    @Lazy
    private UpdatesService updatesService;

    @Autowired
    private MongoStyleCommonQueries mongoStyleCommonQueries;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Used only to evict second-level cache entries: a single PgComputer after create or endpoint
     * change, and every ComputerComplianceReportData after deletes.
     */
    @PersistenceUnit
    private EntityManagerFactory emf;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private LogService logService;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private DnsResolverUtil resolverUtil;

    @Autowired
    private EndpointReadinessService readinessService;

    private ScopeByServersUtil scopeByServersUtil;

    private SmartGroupService smartGroupService;

    private SmartGroupLogger smartGroupLogger;

    private BranoviaProperties branoviaProperties;

    /**
     * Returns this, so the setter can also be chained in code that builds the service by hand.
     */
    @Autowired
    public PgComputerServiceImpl setScopeByServersUtil(final ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
        return this;
    }

    @Autowired
    @Lazy
    public void setSmartGroupService(final SmartGroupService smartGroupService) {
        this.smartGroupService = smartGroupService;
    }

    @Autowired
    public void setSmartGroupLogger(SmartGroupLogger smartGroupLogger) {
        this.smartGroupLogger = smartGroupLogger;
    }

    @Autowired
    public void setBranoviaProperties(BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }

    /**
     * Prefers a computer that still has an endpoint server among those sharing the UID; if none
     * has one, the first repository result is returned, and null if nothing matches. Example:
     * matches [A without endpoint, B with endpoint] returns B.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public PgComputer readByUidPreferringNotDeleted(String uid) {
        Validate.notNull(uid, "Computer UID cannot be null");
        List<PgComputer> foundByUid = computerRepository.findByUid(uid);
        if (foundByUid.isEmpty())
            return null;
        for (PgComputer c : foundByUid) {
            if (c.getEndpointServer() != null) {
                return c;
            }
        }
        return foundByUid.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readByEndpointServer(EndpointServer endpointServer) {
        Validate.notNull(endpointServer, "endpointServer cannot be null");
        return readByEndpointServerId(endpointServer.getId());
    }

    /**
     * Delegates with a null fetch config, so none of the lazy collections are initialized.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readByEndpointServerId(Long endpointServerId) {
        return readByEndpointServerId(endpointServerId, null);
    }

    /**
     * Returns (endpoint id, computer) pairs in repository order; one endpoint id may occur more
     * than once. Validate.notEmpty rejects both a null and an empty list.
     */
    @Transactional(readOnly = true)
    @PermitAll
    List<Pair<Long, PgComputer>> readByEndpointServers(List<Long> endpointIds) {
        Validate.notEmpty(endpointIds, "endpointServer cannot be null");
        return computerRepository.findByEndpointServerIds(endpointIds);
    }

    /**
     * Loads every computer linked to the endpoint id and, when fetch is given, initializes the
     * requested lazy collections before returning.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readByEndpointServerId(Long endpointServerId, FetchComputerComponentsCfg fetch) {
        Validate.notNull(endpointServerId, "endpointServerId cannot be null");
        List<PgComputer> comps = computerRepository.findByEndpointServerId(endpointServerId);
        bringData(comps, fetch);
        return comps;
    }

    /**
     * Captures the groups, then clears the group statuses and the tracked "group" change, so the
     * first save stores the computer without its group data. The groups are then added to the
     * persisted instance, which by then has an id. The cache entry for that id is evicted so later
     * reads do not use stale cached state.
     */
    @Transactional
    @PermitAll
    public PgComputer create(PgComputer computer) {
        Validate.notNull(computer, "Computer object cannot be null");
        Set<ComputerGroup> groups = computer.getGroups();
        computer.getGroupStatuses().clear();
        computer.clearChange("group");
        PgComputer persisted = computerRepository.save(computer);
        persisted.addGroups(groups);
        logger.info("Created PgComputer: {}", persisted);
        emf.getCache().evict(PgComputer.class, persisted.getId());
        return persisted;
    }

    @Transactional
    @PermitAll
    public PgComputer update(PgComputer computer) {
        return update(computer, false);
    }

    /**
     * With forceComplianceRecalculation set, an extra tracked change named "forceComplianceCalc"
     * is recorded before saving, so whatever inspects the entity's changes sees it even if no real
     * field changed.
     */
    @Transactional
    @PermitAll
    public PgComputer update(PgComputer computer, boolean forceComplianceRecalculation) {
        Validate.notNull(computer, "PgComputer object cannot be null");
        Validate.notNull(computer.getId(), "PgComputer ID cannot be null");
        if (forceComplianceRecalculation)
                computer.setChange("forceComplianceCalc", "");
        return computerRepository.save(computer);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputerBaseDto> readIdsOrphanOrByNullOrDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> compUids) {
        // Lists computers for the orphan or discovery-source cleanup as base DTOs; the exact match
        // rules are in the repository query.
        return  computerRepository.findOrphanOrByNullOrDiscoverySourceAndUidNotIn(discoverySource, compUids);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readByDsAndEpNotThatDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> compUids) {
        return computerRepository.findByDsAndEpNotThatDiscoverySourceAndUidNotIn(discoverySource, compUids);
    }

    /**
     * Evicts all cached ComputerComplianceReportData entries, not only the deleted computer's,
     * because those report rows are computed from computers.
     */
    @Transactional
    @PermitAll
    public void delete(PgComputer pgComputer) {
        Validate.notNull(pgComputer, "PgComputer object cannot be null");
        computerRepository.delete(pgComputer);
        emf.getCache().evict(ComputerComplianceReportData.class);
    }

    /**
     * A null or empty list does nothing; otherwise the ids are deleted in one batch statement.
     */
    @Transactional
    @PermitAll
    public void deleteAllByIds(List<Long> computers) {
        if( CollectionUtils.isNotEmpty(computers))
            computerRepository.deleteAllByIdInBatch(computers);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputerBaseDto> readOrphanOrByNullOrDiscoverySource(DiscoverySource discoverySource) {
        return computerRepository.findIdsOrphanOrByNullOrDiscoverySource(discoverySource);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readByDsAndEpNotThatDiscoverySource(DiscoverySource discoverySource) {
        return computerRepository.findByDsAndEpNotThatDiscoverySource(discoverySource);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readAllNotDeleted() { return computerRepository.findAllByDeletedFalse(); }

    /**
     * Loads every computer and filters in memory. Only computers that have an endpoint server and
     * are fully MANAGED are kept; PARTIAL and unattached ones are dropped.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> readAllManagedWithEPSrvs() {
        return computerRepository.findAll()
                .stream()
                .filter(c -> c.getEndpointServer() != null && c.getComputerManagement() == ComputerManagement.MANAGED)
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list for null or empty input instead of querying.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public List<ComputerGroup> getGroupsByUids(Collection<String> uidList) {
        if (uidList == null || uidList.isEmpty()) {
            return Collections.emptyList();
        }
        return groupRepository.findByUidIn(uidList);
    }

    /**
     * Returns null, not an empty list, for a null group, so callers must handle null.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> getComputersByGroup(ComputerGroup group) {
        if (group == null) {
            return null;
        }
        return computerRepository.findByGroup(group);
    }

    /**
     * Empty or null input gives an empty list. Each raw id from the distinct-id query is converted
     * with JpaUtil.castToLong.
     */
    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public List<Long> getComputersIdsByGroups(Collection<Long> groupIds) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }
        return computerRepository.findDistinctIdsByGroupIn(groupIds).stream()
                .map(JpaUtil::castToLong)
                .collect(Collectors.toList());
    }

    @Transactional
    @PermitAll
    public List<PgComputer> getComputersWithNoGroupsForPatching() {
        return computerRepository.findByEmptyGroupsOrOnlyPrivateOrNotForPatching();
    }

    /**
     * Groups raw rows by the pair (row[0], row[1]) and collects the row[2] values of each group.
     * Example: rows (1,5,10), (1,5,11) and (2,6,12) give {(1,5)=[10,11], (2,6)=[12]}.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public Map<Pair<Long, Long>, List<Long>> getComputerIdsAndSavedFiltersByEndpointServerIds(List<Long> endpointServerIds) {
        List<Object[]> result = computerRepository.findComputerIdsAndSavedFiltersByEndpointServerIds(endpointServerIds);
        Map<Pair<Long, Long>, List<Long>> resultMap = result.stream()
                .collect(Collectors.groupingBy(row -> Pair.of(JpaUtil.castToLong(row[0]), JpaUtil.castToLong(row[1])),
                        Collectors.mapping(row -> JpaUtil.castToLong(row[2]), Collectors.toList())));
        return resultMap;
    }

    /**
     * Returns 0 for a null or empty collection without querying.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public int countComputersByGroups(Collection<ComputerGroup> groups) {
        return CollectionUtils.isEmpty(groups) ? 0 : computerRepository.countByGroupIn(groups);
    }

    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(Collection<ComputerGroup> groups) {
        // Reduces the groups to their ids and reuses the same repository query as the id-based
        // variant below.
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        Set<Long> groupIds = groups.stream().map(ComputerGroup::getId).collect(Collectors.toSet());
        return computerRepository.getRemediationPlanComputerComplianceDataHolders(groupIds);
    }

    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHoldersByGroupIds(Collection<Long> groupIds) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }
        return computerRepository.getRemediationPlanComputerComplianceDataHolders(groupIds);
    }

    /**
     * Produces the indexes persistedSize-1 down to 0 that are not in groupsToRetain. Example: size
     * 4, retain [1] gives [3, 2, 0]. Removing in this descending order leaves the lower indexes
     * still to be removed unaffected by earlier removals.
     */
    private int[] calculateRemoveIndexesDescending(List<Integer> groupsToRetain, int persistedSize) {
        return IntStream.iterate(persistedSize - 1, i -> i - 1)
                .limit(persistedSize)
                .filter(num -> !groupsToRetain.contains(num))
                .toArray();
    }


    /**
     * Runs the query as given, apart from scoping it by the endpointServer path, with "{}" passed
     * as the second argument of scopeByServers.
     */
    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public SearchResult<PgComputer> searchComputersByQueryOnly(JsonQuery jsonQuery) {
        Validate.notNull(jsonQuery, "Query object cannot be empty");
        return queryService.executeQuery(
                PgComputer.class,
                scopeByServersUtil.scopeByServers(jsonQuery, "{}", "endpointServer")
                );
    }

    /**
     * When allInScope is false, buildSearchComputersQuery is applied to the query first. Its
     * return value is not used, so its effect is on the passed JsonQuery itself. The query is then
     * scoped by endpointServer like searchComputersByQueryOnly.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<PgComputer> searchComputers(JsonQuery jsonQuery, boolean allInScope) {
        if (!allInScope)
            mongoStyleCommonQueries.buildSearchComputersQuery(jsonQuery, true);
        return queryService.executeQuery(
                PgComputer.class,
                scopeByServersUtil.scopeByServers(jsonQuery, "{}", "endpointServer")
        );
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readById(Collection<Long> ids) {
        return computerRepository.findPgComputersByIdIn(ids);
    }

    /**
     * Resolves the target computers first, then checks that the user may use every selected smart
     * group, then adds each group's tags to the computers' endpoints. The result holds the
     * computer groups touched, the computers with open workflow executions, and the computers that
     * were not yet members.
     */
    @PermitAll
    @Transactional
    @Override
    public UpdatePgComputerGroupResult addGroupsToComputers(JsonQuery jsonQuery, boolean searchByCompliance, Long[] groupIds, ComputerComplianceService computerComplianceService)
            throws PermissionException {

        List<PgComputer> computersByFilter = getComputersByFilter(jsonQuery, searchByCompliance, computerComplianceService);
        validateCurrentUserPermission(groupIds);
        final List<SavedFilter> savedFilters = smartGroupService.findGroupsByIdIn(groupIds);
        final List<PgComputer> activeComputers = new LinkedList<>();
        final Set<ComputerGroup> computerGroups = new HashSet<>();
        final Set<PgComputer> updatedComputers = addTagSmartGroupsToComputers(savedFilters, computersByFilter, activeComputers::add, computerGroups::add);
        UpdatePgComputerGroupResult result = new UpdatePgComputerGroupResult();
        result.setComputerGroup(computerGroups);
        result.setFromActiveWorkflow(activeComputers);
        result.setUpdated(updatedComputers);
        return result;
    }

    /**
     * With searchByCompliance, searches compliance records including unmanaged computers and maps
     * each record to its computer. Otherwise it uses the full-scope computer search.
     */
    private List<PgComputer> getComputersByFilter(JsonQuery jsonQuery, boolean searchByCompliance, ComputerComplianceService computerComplianceService) {
        if (searchByCompliance) {

            return computerComplianceService
                    .searchInclUnmanaged(jsonQuery, null)
                    .getResults()
                    .stream()
                    .map(ComputerCompliance::getComputer)
                    .collect(Collectors.toList());
        } else {
            return this.searchComputers(jsonQuery, true).getResults();
        }
    }

    /**
     * Admins pass. Other users may only use smart groups whose creator is themselves. The names of
     * all other selected groups are joined with ", " into the exception. Example: groups A (own),
     * B and C give "RBAC: ... assign: B, C".
     */
    private void validateCurrentUserPermission(Long[] smartGroupIds) throws PermissionException {
        // RBAC
        final AppUser appUser = authorizationService.readLoggedInUser();
        if (!appUser.isAdmin()) {
            // Groups are looked up again by id here; ids that match no saved filter are not part
            // of the check.
            final List<SavedFilter> savedFilters = smartGroupService.findGroupsByIdIn(smartGroupIds);
            final String restrictedSG = savedFilters.stream()
                    .filter(sf -> !appUser.equals(sf.getCreator()))
                    .map(SavedFilter::getName)
                    .collect(Collectors.joining(", "));
            if (StringUtils.isNotBlank(restrictedSG)) {
                throw new PermissionException("RBAC: Following Smart Groups cannot be selected to assign: " + restrictedSG);
            }
        }
    }

    /**
     * Loops over every smart group and computer pair. Computers with open workflow executions are
     * reported through the consumer but still processed. Each group's tags are added to the
     * computer's endpoint tag set, and the endpoint's change tracking decides whether an ADD tag
     * event is published. The group is resolved (and created if needed) for the computer; the
     * computer counts as updated when that group is not yet among its groups.
     */
    private Set<PgComputer> addTagSmartGroupsToComputers(List<SavedFilter> savedFilters, List<PgComputer> computers, Consumer<PgComputer> activeComputers, Consumer<ComputerGroup> computerGroups) throws PermissionException {
        final Set<PgComputer> updatedComputers = new HashSet<>();
        for (final SavedFilter savedFilter : savedFilters) {
            // Throws before touching any computer if the smart group holds filters other than tags
            // or holds no tags at all.
            final List<Tag> tags = extractAndValidateTags(savedFilter);
            for (final PgComputer pgComputer : computers) {
                if (remediationPlanExecutionService.getRpIdForOpenWfExecutionsOnComputer(pgComputer) != null) {
                    if (activeComputers != null) {
                        activeComputers.accept(pgComputer);
                    }
                }
                final EndpointServer endpointServer = pgComputer.getEndpointServer();
                final Set<Tag> epTags = endpointServer.getTags();
                epTags.addAll(tags);
                // Only when the tracked "tags" property changed is an event published; adding tags
                // the endpoint already had publishes nothing.
                if (endpointServer.propertyChanged("tags")) {
                    // The change entry for "tags" is a ChangeAwareSetChange, whose added elements
                    // become the tags carried by the event.
                    final ChangeAwareSetChange<Tag> tagChangeAwareSetChange = (ChangeAwareSetChange<Tag>) endpointServer.getChanges().get("tags");
                    eventPublisher.publishEvent(new EndpointServerTagChangeEvent(this)
                            .setTags(new HashSet<>(tagChangeAwareSetChange.getAdded()))
                            .setObject(endpointServer)
                            .setType(EventType.ADD)
                    );
                }
                final ComputerGroup computerGroup = pgComputerHelper.resolveGroupForComputer(pgComputer, savedFilter, true);
                if (computerGroups != null) {
                    computerGroups.accept(computerGroup);
                }
                if (!pgComputer.getGroups().contains(computerGroup)) {
                    updatedComputers.add(pgComputer);
                }
                smartGroupLogger.logEndpointAssigned(savedFilter, pgComputer.getEndpointServer());
            }
        }
        return updatedComputers;
    }

    /**
     * Uses the same search and permission check as addGroupsToComputers, then removes the smart
     * groups' tags from the matched endpoints. The DTO gets the endpoint names of computers with
     * open workflow executions and an update count.
     */
    @PermitAll
    @Transactional
    @Override
    public void removeGroupsFromComputers(JsonQuery jsonQuery, boolean searchByCompliance, UpdatePgComputerGroupDto updatePgComputerGroupDto, ComputerComplianceService computerComplianceService)
            throws PermissionException {

        List<PgComputer> computersByFilter = getComputersByFilter(jsonQuery, searchByCompliance, computerComplianceService);
        validateCurrentUserPermission(updatePgComputerGroupDto.getGroupId());
        final List<String> activeNames = new LinkedList<>();
        // A one-element array, so the lambda below can increase the count.
        int[] updatedCnt = {0};
        final List<SavedFilter> smartGroups = smartGroupService.findGroupsByIdIn(updatePgComputerGroupDto.getGroupId());
        removeTagSmartGroupsFromComputers(smartGroups, computersByFilter,
                computer -> activeNames.add(computer.getEndpointName()),
                computer -> updatedCnt[0]++);
        updatePgComputerGroupDto.setActiveNames(activeNames)
                .setUpdatedCnt(updatedCnt[0]);
    }

    /**
     * Mirrors addTagSmartGroupsToComputers, but removes tags and publishes a DELETE event with the
     * removed tags. The count consumer fires once per smart group and computer pair, whether or
     * not a tag was actually removed. Example: 2 groups and 3 computers give 6.
     */
    private void removeTagSmartGroupsFromComputers(List<SavedFilter> smartGroups, List<PgComputer> computers, Consumer<PgComputer> activeNames, Consumer<PgComputer> updatedCnt) throws PermissionException {
        for (final SavedFilter smartGroup : smartGroups) {
            final List<Tag> tags = extractAndValidateTags(smartGroup);
            for (final PgComputer computer : computers) {
                if (remediationPlanExecutionService.getRpIdForOpenWfExecutionsOnComputer(computer) != null) {
                    if (activeNames != null) {
                        activeNames.accept(computer);
                    }
                }
                final EndpointServer endpointServer = computer.getEndpointServer();
                final Set<Tag> epTags = endpointServer.getTags();
                tags.forEach(epTags::remove);
                if (endpointServer.propertyChanged("tags")) {
                    final ChangeAwareSetChange<Tag> tagChangeAwareSetChange = (ChangeAwareSetChange<Tag>) endpointServer.getChanges().get("tags");
                    eventPublisher.publishEvent(new EndpointServerTagChangeEvent(this)
                            .setTags(new HashSet<>(tagChangeAwareSetChange.getRemoved()))
                            .setObject(endpointServer)
                            .setType(EventType.DELETE)
                    );
                }
                if (updatedCnt != null) {
                    updatedCnt.accept(computer);
                }
                smartGroupLogger.logEndpointRemoved(smartGroup, endpointServer);
            }
        }
    }

    /**
     * The map must hold both keys: TRUE for added smart groups, FALSE for removed ones, each a
     * non-null set. Returns null when both sets are empty or no computer is attached to the
     * endpoint. Otherwise returns the computer if its "group" property changed.
     */
    @PermitAll
    @Transactional
    public PgComputer updateComputerGroups(final Map<Boolean, Set<SavedFilter>> epGroups,
                                           final EndpointServer endpointServer) throws PermissionException {
        final Set<SavedFilter> removedSavedFilters = epGroups.get(Boolean.FALSE);
        final Set<SavedFilter> addedSavedFilters = epGroups.get(Boolean.TRUE);
        if (addedSavedFilters.isEmpty() && removedSavedFilters.isEmpty())
            return null;
        final PgComputer computer = getComputer(endpointServer);
        if (computer == null) {
            logger.error("Cannot find computer for endpoint server: {}", endpointServer);
            return null;
        }
        final Set<ComputerGroup> persistedGroups = computer.getGroups();

        // Groups are created if missing on the add side. Only groups not already on the computer
        // are added and logged.
        final Set<ComputerGroup> groupsToAdd = resolveComputerGroups(addedSavedFilters, computer, true);
        final Collection<ComputerGroup> addToComputer = CollectionUtils.subtract(groupsToAdd, persistedGroups);
        addToComputer.forEach(group -> smartGroupLogger.logEndpointAssigned(group.getSavedFilter(), endpointServer));
        logger.info("PgComputer {} will be assigned to following groups [{}]", computer, addToComputer);
        computer.addGroups(addToComputer);

        // On the remove side create is false, so no group is created just to be removed. Only
        // groups the computer already holds are removed and logged.
        final Set<ComputerGroup> groupsToRemove = resolveComputerGroups(removedSavedFilters, computer, false);
        final Collection<ComputerGroup> removeFromComputer = CollectionUtils.intersection(groupsToRemove, persistedGroups);
        removeFromComputer.forEach(group -> smartGroupLogger.logEndpointRemoved(group.getSavedFilter(), endpointServer));
        logger.info("PgComputer {} will be de-assigned from following groups [{}]", computer, removeFromComputer);
        computer.removeGroups(removeFromComputer);

        if (computer.propertyChanged("group")) {
            return computer;
        }

        // no group was added or removed: re-validate the group status
        if (addToComputer.isEmpty() && removeFromComputer.isEmpty()) {
            computer.calculateGroupStatus();
        }
        return null;
    }

    /**
     * Resolves (creating if needed) the computer's group for the smart group. Adds and logs it
     * only when missing, then saves just the computers that changed.
     */
    @PermitAll
    @Transactional
    public void addSmartGroupToComputers(SavedFilter smartGroup, Collection<PgComputer> computers) throws PermissionException {
        final List<PgComputer> updatedComputers = new LinkedList<>();
        for (final PgComputer computer : computers) {
            final ComputerGroup computerGroup = pgComputerHelper.resolveGroupForComputer(computer, smartGroup, true);
            if (!computer.getGroups().contains(computerGroup)) {
                computer.addGroup(computerGroup);
                updatedComputers.add(computer);
                smartGroupLogger.logEndpointAssigned(smartGroup, computer.getEndpointServer());
            }
        }
        persist(updatedComputers);
    }

    /**
     * Resolves without creating. A null group means the computer has no group for this smart
     * group, so the computer is skipped and not saved.
     */
    @PermitAll
    @Transactional
    public void removeSmartGroupFromComputers(SavedFilter smartGroup, Collection<PgComputer> computers) throws PermissionException {
        final List<PgComputer> updatedComputers = new LinkedList<>();
        for (final PgComputer computer : computers) {
            final ComputerGroup computerGroup = pgComputerHelper.resolveGroupForComputer(computer, smartGroup, false);
            if (computerGroup != null) {
                computer.removeGroup(computerGroup);
                updatedComputers.add(computer);
                smartGroupLogger.logEndpointRemoved(smartGroup, computer.getEndpointServer());
            }
        }
        persist(updatedComputers);
    }

    /**
     * A transactional public entry point over the helper; create decides whether a missing group
     * may be created.
     */
    @Transactional
    @PermitAll
    public ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter sf, boolean create) throws PermissionException {
        return pgComputerHelper.resolveGroupForComputer(computer, sf, create);
    }

    /**
     * Reloads the computer. For each of its groups whose saved filter is for patching, it resolves
     * the group that fits the computer now and swaps it in when the ids differ. A
     * PermissionException skips only that saved filter, because the return leaves just the lambda.
     * The computer is saved at the end either way.
     */
    @Override
    @PermitAll
    @Transactional
    public void resolveGroupForComputerOnUpdateDs(final PgComputer pgComputer) {
        computerRepository.findById(pgComputer.getId())
                .ifPresent(comp -> {
                    // Each group is looked up again by id through the group repository before its
                    // saved filter is read.
                    comp.getGroups().stream()
                            .map(cg -> groupRepository.getById(cg.getId()))
                            .map(ComputerGroup::getSavedFilter)
                            .filter(Objects::nonNull)
                            .filter(SavedFilter::getForPatching)
                            .forEach(sf -> {
                                ComputerGroup resolvedComputerGroup = null;
                                try {
                                    resolvedComputerGroup = pgComputerHelper.resolveGroupForComputer(comp, sf, true);
                                } catch (final PermissionException e) {
                                    logger.error("Cannot resolve group for computer: " + comp, e);
                                    return;
                                }
                                final ComputerGroup existingComputerGroup = comp.getGroup(sf);
                                if (!BaseEntity.isSameById(resolvedComputerGroup, existingComputerGroup)) {
                                    comp.removeGroup(existingComputerGroup);
                                    comp.addGroup(resolvedComputerGroup);
                                }
                            });
                    computerRepository.save(comp);
                });
    }

    /**
     * Counts computers whose OS name is in the given list.
     */
    @Override
    @PermitAll
    @Transactional
    public int countComputersByOsList(Collection<OsName> osList) {
        return computerRepository.countByOsNameIn(osList);
    }

    @Override
    @PermitAll
    @Transactional
    public PgComputer save(PgComputer computer) {
        return computerRepository.save(computer);
    }

    @PermitAll
    @Transactional
    public void saveAll(List<PgComputer> computers) {computerRepository.saveAll(computers);}

    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readComputersByMaintenanceWindow(Long id) {
        return this.computerRepository.findByMaintenanceWindowId(id);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public int countComputersByMaintenanceWindow(Long id) {
        return computerRepository.countComputersByMaintenanceWindow(id);
    }

    /**
     * Only maintenance windows with source INTERNAL can be assigned or removed here. Computers
     * whose current window has a non-null, non-INTERNAL source are skipped. A computer counts as
     * changed when the helper's update leaves tracked changes; changed computers are audited and
     * saved together.
     */
    @PermitAll
    @Transactional
    public void updateMaintenanceWindowToComputers(List<PgComputer> computers, Long maintenanceWindowId, MaintenanceWindowActions action) {
        MaintenanceWindow mw = maintenanceWindowService.getMaintenanceWindow(maintenanceWindowId);
        if (!mw.getSource().equals(MaintenanceWindowSource.INTERNAL)) {
            throw new IllegalArgumentException("Cannot apply update action related to maintenance window with source - " + mw.getSource());
        }
        List<PgComputer> changed = new LinkedList<>();
        Set<MaintenanceWindow> removedMW = new HashSet<>();
        for (PgComputer comp : computers) {
            MaintenanceWindow currentMW = comp.getMaintenanceWindow();
            if (currentMW != null && currentMW.getSource() != null && !currentMW.getSource().equals(MaintenanceWindowSource.INTERNAL)) {
                continue;
            }
            if (action.equals(MaintenanceWindowActions.ASSIGN)) {
                pgComputerHelper.setComputerMaintenanceWindow(comp, mw);
                if (comp.hasChanges()) {
                    logMaintenanceWindowChanged(comp, true);
                    changed.add(comp);
                }
            } else if (action.equals(MaintenanceWindowActions.UNASSIGN)) {
                pgComputerHelper.setComputerMaintenanceWindow(comp, null);
                if (comp.hasChanges()) {
                    logMaintenanceWindowChanged(comp, true);
                    changed.add(comp);
                    removedMW.add(currentMW);
                }
            }
        }
        if (!changed.isEmpty()) {
            computerRepository.saveAll(changed);
            // Each window that lost computers is audited once, because the set drops duplicates,
            // and only if no computer uses it after the save. Example: two computers leave window
            // X and none remain, giving one "mw.eps.unassigned" entry.
            for (MaintenanceWindow mwin : removedMW) {
                int cnt = countComputersByMaintenanceWindow(mwin.getId());
                if (cnt == 0) {
                    logMW("mw.eps.unassigned", mwin);
                }
            }
        }
    }


    /**
     * Writes an AUDIT entry whose details are three lines: name, description and time zone. The
     * user is the logged-in user.
     */
    private void logMW(final String desc, MaintenanceWindow mw) {
        String details = "Name = " + mw.getName() + "\n" +
                "Description = " + mw.getDescription() + "\n" +
                "Timezone = " + mw.getTimeZone();
        logService.log(LogLevel.AUDIT, Messages.message(desc, mw.getName()), details, authorizationService.readLoggedInUser());
    }

    /**
     * A null suspension means UNSUSPEND for every computer. For SUSPEND, each computer gets its
     * own copy. A SKIP_NEXT copy starts now and ends at the computed window end, and needs a
     * maintenance window, or an IllegalArgumentException is thrown. Other types keep the copied
     * dates. Every computer is saved, whatever the action.
     */
    @Override
    @PermitAll
    @Transactional
    public void updateSuspensionWindowToComputers(ComputerSuspension computerSuspension, Collection<PgComputer> computers) {
        SuspensionAction action = computerSuspension == null ? SuspensionAction.UNSUSPEND : computerSuspension.getAction();
        for (PgComputer comp : computers) {
            if (SuspensionAction.SUSPEND == action) {
                ComputerSuspension copiedSuspension = computerSuspension.copy();
                if (SuspensionType.SKIP_NEXT == computerSuspension.getType()) {
                    MaintenanceWindow maintenanceWindow = comp.getMaintenanceWindow();
                    if (maintenanceWindow == null) {
                        throw new IllegalArgumentException("Cannot set 'SKIP' type of suspension for a computer that has no maintenance window: " + comp.getFullDomainName());
                    }
                    copiedSuspension.setFromDate(timeService.readCurrentDate());
                    copiedSuspension.setToDate(getSuspensionEndTime(maintenanceWindow, copiedSuspension));
                    pgComputerHelper.setComputerSuspension(comp, saveOrUpdate(copiedSuspension.setComputer(comp)));
                } else {
                    pgComputerHelper.setComputerSuspension(comp, saveOrUpdate(copiedSuspension.setComputer(comp)));
                }
            } else if (SuspensionAction.UNSUSPEND == action) {
                pgComputerHelper.setComputerSuspension(comp, null);
            }
            computerRepository.save(comp);
        }
    }

    /**
     * Keeps one suspension row per computer. An existing row is updated from the new values
     * through from(...) instead of inserting a second row.
     */
    private ComputerSuspension saveOrUpdate(ComputerSuspension suspension) {
        ComputerSuspension persisted = computerSuspensionRepository.findByComputer(suspension.getComputer());
        if (persisted == null) {
            return computerSuspensionRepository.save(suspension);
        } else {
            return computerSuspensionRepository.save(persisted.from(suspension));
        }
    }

    /**
     * Returns true only while a SKIP_NEXT suspension still ends in the future, updating its end
     * date when the recomputed value differs. A missing window or a passed end clears the
     * suspension and returns false. Any other suspension type is left alone and returns false.
     * Example: the recomputed end is tomorrow 04:00 and the stored end is today 04:00, so toDate
     * is moved and true is returned.
     */
    @Transactional
    @PermitAll
    public boolean updateSkipNextSuspension(final PgComputer computer) {
        final ComputerSuspension suspension = computer.getSuspension();
        if (suspension == null) {
            return false;
        } else {
            final Date now = timeService.readCurrentDate();
            if (SuspensionType.SKIP_NEXT.equals(suspension.getType())) {
                final MaintenanceWindow maintenanceWindow = computer.getMaintenanceWindow();
                if (maintenanceWindow != null) {
                    final Date suspensionEndTime = getSuspensionEndTime(maintenanceWindow, suspension);
                    if (suspensionEndTime.after(now)) {
                        if (!suspensionEndTime.equals(suspension.getToDate())) {
                            suspension.setToDate(suspensionEndTime);
                        }
                        return true;
                    } else {
                        pgComputerHelper.setComputerSuspension(computer, null);
                    }
                } else {
                    pgComputerHelper.setComputerSuspension(computer, null);
                }
            }
            return false;
        }
    }

    /**
     * Moves the first computer of the old endpoint to the new endpoint, which is re-read without
     * security checks and may be gone. Computers already on the new endpoint are merged into it
     * and deleted. Only in that case is the moved computer refreshed from the new endpoint's data.
     * Extra computers on the old endpoint are only logged.
     */
    @Override
    @PermitAll
    @Transactional
    public void changeEndpointServer(EndpointServer mergeFromEndpointServer, EndpointServer mergeToEndpointServerIn) throws PermissionException {
        final List<PgComputer> targetComputers = readByEndpointServer(mergeFromEndpointServer);
        if (targetComputers.size() > 0) {
            PgComputer targetComputer = targetComputers.get(0);
            EndpointServer mergeToEndpointServer = endpointServerService.readNotSecured(mergeToEndpointServerIn.getId());
            if (mergeToEndpointServer != null) {
                logger.info("Replacing endpoint server for PgComputer {} : {} => {}", targetComputer, mergeFromEndpointServer, mergeToEndpointServer);
                // Read before the endpoint is switched, so this list holds the computers that
                // belonged to the target endpoint beforehand. The id check below still guards
                // against the moved computer itself.
                final List<PgComputer> discardedComputers = readByEndpointServer(mergeToEndpointServer);
                setEndpointServer(targetComputer, mergeToEndpointServer);
                if (!discardedComputers.isEmpty()) {
                    for (PgComputer discardedComputer : discardedComputers) {
                        if (Objects.equals(discardedComputer.getId(), targetComputer.getId())) {
                            continue;
                        }
                        logger.info("Merging and deleting PgComputer earlier associated with the EP -> {}", discardedComputer);
                        pgComputerHelper.merge(discardedComputer, targetComputer);
                        delete(discardedComputer);
                    }
                    updatePgComputer(targetComputer, mergeToEndpointServer, pgComputerHelper.isFullySupported(targetComputer, mergeToEndpointServer.getOsName()));
                }
                emf.getCache().evict(PgComputer.class, targetComputer.getId());
            } else {
                logger.error("Cannot replace endpoint server, the server was deleted : {}", mergeToEndpointServerIn);
            }
            if (targetComputers.size() > 1) {
                logger.error("More then one PG computers related to an endpoint {}: {}", mergeFromEndpointServer, targetComputers);
                logger.error("Re-merging with the first one: {}, others will be deleted by cascading", targetComputer);
            }
        }
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHolders(Collection<UpdatePatch> patches, Collection<ComputerGroup> groups) {
        // Validate.notEmpty rejects a null or empty patch collection; the groups are passed on as
        // they are.
        Validate.notEmpty(patches, "Patch set cannot be null or empty");
        return computerRepository.getComputerUpdateStatusDataHolders(patches, groups);
    }

    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHoldersByPlan(Long planId, Collection<ComputerGroup> groups) {
        // Only the plan id is checked; the groups are passed on as they are.
        Validate.notNull(planId, "Plan ID cannot be null");
        return computerRepository.getComputerUpdateStatusDataHoldersByPlan(planId, groups);
    }

    /**
     * Soft-deletes managed, non-deleted computers that have no endpoint server. Readiness and
     * discovery source are cleared and their update statuses deleted. All get the same
     * lastSyncTime, the timestamp that permanentlyDeleteDeletedWithLastSyncTimeOlderThen later
     * compares against. One event listing all of them is published, and only when at least one was
     * removed.
     */
    @Override
    @PermitAll
    @Transactional
    public void markAppropriateComputersForDelete() {
        List<PgComputer> endpointNullNotDeleted = computerRepository.getEndpointNullNotDeletedManaged();
        if (endpointNullNotDeleted.isEmpty()) {
            return;
        }
        Date lastSyncTime = timeService.readCurrentDate();
        PgComputerChangeEvent computerChangeEvent = new PgComputerChangeEvent(this);
        for (PgComputer computer : endpointNullNotDeleted) {
            computer.setDeleted(true)
                    .setEndpointServer(null)
                    .setPatchingReadiness(null)
                    .setDiscoverySource(null)
                    .setLastSyncTime(lastSyncTime);
            logger.info("Computer {} marked for deletion", computer);
            updatesService.deleteComputerUpdateStatuses(updatesService.getUpdateStatuses(computer), false, false);
            computerChangeEvent.appendToRemoved(computer);
        }
        if (computerChangeEvent.hasChanges()) {
            eventPublisher.publishEvent(computerChangeEvent);
        }
    }

    /**
     * Hard-deletes rows already marked deleted whose last sync time is older than the limit. The
     * compliance report cache is evicted only when at least one row was removed.
     */
    @Override
    @PermitAll
    @Transactional
    public void permanentlyDeleteDeletedWithLastSyncTimeOlderThen(final Date deleteDateLimit) {
        final int deleted = computerRepository.permanentlyDeleteDeletedWithLastSyncTimeOlderThen(deleteDateLimit);
        if (deleted > 0) {
            emf.getCache().evict(ComputerComplianceReportData.class);
        }
    }

    /**
     * Soft-deletes without calling save, so the changes reach the database only through the
     * managed entities of this transaction. Unlike markAppropriateComputersForDelete, lastSyncTime
     * is not touched.
     */
    @Override
    @PermitAll
    @Transactional
    public void deleteByEndpointServer(final EndpointServer endpointServer) {
        for (PgComputer c : computerRepository.findByEndpointServerId(endpointServer.getId())) {
            c.setEndpointServer(null)
                    .setPatchingReadiness(null)
                    .setDiscoverySource(null)
                    .setDeleted(true);
        }
    }

    /**
     * Sets the flag on every computer of the endpoint and relies on the transaction to store it.
     */
    @Override
    @PermitAll
    @Transactional
    public void setPowerShellSupportedByEndpoint(EndpointServer endpointServer, boolean powerShellSupported) {
        for (PgComputer c : computerRepository.findByEndpointServerId(endpointServer.getId())) {
            c.setPowerShellVersionSupported(powerShellSupported);
        }
    }

    /**
     * Walks forward from the suspension start, once per window to skip. Each step takes the first
     * upcoming window, uses its end as the result, and restarts one minute after that end.
     * Example: quantity 2 with daily windows 02:00-04:00, starting Monday 10:00, ends Wednesday
     * 04:00. A quantity of 0 returns the start date; no upcoming window stops early with the last
     * end found.
     */
    private Date getSuspensionEndTime(MaintenanceWindow maintenanceWindow, ComputerSuspension suspension) {
        int skipNum = suspension.getSkipNextMaintenanceQty();
        Date from = suspension.getFromDate();
        Date to = from;
        while (skipNum > 0) {
            LinkedList<AbsoluteTimesPair> absoluteTimesSorted = maintenanceWindowService.getAbsoluteTimesSorted(maintenanceWindow, from);
            if (absoluteTimesSorted.isEmpty()) {
                break;
            } else {
                AbsoluteTimesPair absTimes = absoluteTimesSorted.get(0);
                to = absTimes.getEnd();
                from = Date.from(Instant.ofEpochMilli(to.getTime()).plus(1, ChronoUnit.MINUTES));
                skipNum--;
            }
        }
        return to;
    }


    /**
     * Returns the ids of computers the repository query finds without compliance data.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> readAllWithoutCompliance() {
        return computerRepository.readAllWithoutCompliance();
    }

    private String getHostnamePrefix(String hostname) {
        return HostnameUtil.getHostNamePrefix(hostname);
    }

    /**
     * With fk null, takes every computer linked to the parser; otherwise it passes fk[0] and fk[1]
     * to the repository query. Detaches the parser from each computer not in toRetain, matching by
     * id. Retained computers without an id protect nothing. Returns the detached computers and
     * does not save them itself.
     */
    @Override
    @PermitAll
    @Transactional
    public List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser parser, Collection<PgComputer> toRetain, final String[] fk) {
        List<PgComputer> withParser = fk == null ? computerRepository.getComputersByParser(parser) :
                computerRepository.getByParserAndNotExistingFK(parser, fk[0], fk[1]);
        Set<Long> set = new HashSet<>();
        if (toRetain != null) {
            for (PgComputer computer : toRetain) {
                if (computer.getId() != null) {
                    set.add(computer.getId());
                }
            }
        }
        List<PgComputer> withRemovedParser = new LinkedList<>();
        for (PgComputer computer : withParser) {
            if (!set.contains(computer.getId())) {
                computer.getParsers().remove(parser);
                withRemovedParser.add(computer);
            }
        }
        return withRemovedParser;
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement) {
        // Runs the repository's delete for computers with this management type and no parsers.
        computerRepository.deleteAllByComputerManagementAndEmptyParsers(computerManagement);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readManagedRelevantByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupIds) {
        // A null or empty group collection means "all groups", so one of four repository queries
        // is chosen by whether an OS family and groups were given.
        boolean groupsNotEmpty = groupIds != null && !groupIds.isEmpty();

        if (osFamily == null) {
            return groupsNotEmpty
                    ? computerRepository.getManagedRelevantByGroupsIds(groupIds)
                    : computerRepository.getAllManagedRelevant();
        }
        return groupsNotEmpty
                ? computerRepository.getManagedRelevantByOsFamilyAndGroupsIds(osFamily, groupIds)
                : computerRepository.getManagedRelevantByOsFamily(osFamily);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public HashSet<Long> readManagedApplicableByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupIds) {
        // Same four-way choice as readManagedRelevantByOsFamilyAndGroupsIds, but returns only the
        // ids of applicable computers.
        boolean groupsNotEmpty = groupIds != null && !groupIds.isEmpty();

        if (osFamily == null) {
            return groupsNotEmpty
                    ? computerRepository.getManagedApplicableByGroupsIds(groupIds)
                    : computerRepository.getAllManagedApplicable();
        }
        return groupsNotEmpty
                ? computerRepository.getManagedApplicableByOsFamilyAndGroupsIds(osFamily, groupIds)
                : computerRepository.getManagedApplicableByOsFamily(osFamily);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readAllManagedRelevantByRpIds(Collection<Long> rpIds) {
        // Validate.notEmpty throws on null or empty plan ids before querying.
        Validate.notEmpty(rpIds);
        return  computerRepository.getAllManagedRelevantByRpIds(rpIds);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public HashSet<Long> readAllManagedApplicableByRpIds(Collection<Long> rpIds) {
        Validate.notEmpty(rpIds);
        return  computerRepository.getAllManagedApplicableByRpIds(rpIds);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> readManagedRelevantByGroupsAndPatches(Collection<Long> groupsIds, List<UpdatePatch> relevantPatches) {
        // Both arguments must be non-null; an empty one gives an empty list without querying.
        if (groupsIds.isEmpty() || relevantPatches.isEmpty()) {
            return Collections.emptyList();
        }
        return  computerRepository.getManagedRelevantByGroupsAndPatches(groupsIds, relevantPatches);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Set<Long> readManagedApplicableByRpsGroupsAndPatches(Collection<Long> rpIds, Collection<Long> groupsIds, List<UpdatePatch> relevantPatches) {
        // Empty group ids or patches give an empty set; rpIds are passed on as they are.
        if (groupsIds.isEmpty() || relevantPatches.isEmpty()) {
            return Collections.emptySet();
        }
        return  computerRepository.getManagedApplicableByRpsGroupsAndPatches(rpIds, groupsIds, relevantPatches);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public PgComputer findMatchByFullDomainNameAndIps(String hostName, List<String> ips) {
        return findMatchByFullDomainNameAndIps(hostName, ips, null);
    }

    /**
     * Finds candidates whose domain name starts with the lower-cased host name prefix, then keeps
     * those HostnameUtil accepts for the host name. A null ips list skips the IP check, while an
     * empty list rejects every candidate because the intersection is empty. The closest match by
     * name-length difference wins; ties keep repository order because the sort is stable.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public PgComputer findMatchByFullDomainNameAndIps(String hostName, List<String> ips, FetchComputerComponentsCfg fetch) {
        final String hostnamePrefix = getHostnamePrefix(hostName);
        // No prefix could be derived from the host name, so no search is run.
        if (hostnamePrefix == null) {
            return null;
        }
        PgComputer comp = computerRepository.findByFullDomainNameLike(hostnamePrefix.toLowerCase() + "%")
                .stream()
                .filter(c -> HostnameUtil.matchHostName(c.getFullDomainName(), hostName))
                .filter(c -> ips == null || !CollectionUtils.intersection(getComputerIpsAndUpdate(c), ips).isEmpty())
                .map(c -> new Pair<>(c, Math.abs(c.getFullDomainName().length() - hostName.length())))
                // take the most close match
                .sorted(Comparator.comparing(Pair::getSec))
                .map(Pair::getFirst)
                .findFirst()
                .orElse(null);
        if (comp != null) {
            bringData(comp, fetch);
        }
        return comp;
    }

    /**
     * A computer without stored IPs that was discovered through AD has its IPs resolved by DNS
     * from its domain and endpoint names. The comma-joined result is written onto the computer as
     * a side effect. Other computers return their stored list, which may be empty.
     */
    private List<String> getComputerIpsAndUpdate(PgComputer c) {
        List<String> ips = c.getIps();
        if (ips.isEmpty()) {
            final DiscoverySource ds = c.getDiscoverySource();
            if (ds != null && ds.getType() == DiscoverySourceType.AD) {
                final LinkedList<String> resolvedIps = new LinkedList<>(resolverUtil.resolveAllIps(c.getFullDomainName(), c.getEndpointName()));
                c.setIpAddress(String.join(",", resolvedIps));
                return resolvedIps;
            }
        }
        return ips;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> findMatchByIp(String ip, FetchComputerComponentsCfg fetch) {
        final List<PgComputer> comps = computerRepository.findByIpAddressContaining(ip);
        bringData(comps, fetch);
        return comps;
    }

    /**
     * Does nothing for a null fetch config or null collection; otherwise initializes each
     * computer.
     */
    private void bringData(Collection<PgComputer> computers, FetchComputerComponentsCfg fetch) {
        if (fetch == null || computers == null) {
            return;
        }
        computers.forEach(p -> bringData(p, fetch));
    }

    /**
     * Calling size() forces the lazy collections selected by the config to load while the
     * transaction is open, so callers can use them afterwards.
     */
    private void bringData(PgComputer computer, FetchComputerComponentsCfg fetch) {
        if (fetch == null || computer == null) {
            return;
        }
        if (fetch.parser) {
            computer.getParsers().size();
        }
        if (fetch.updateStatuses){
            computer.getUpdateStatuses().size();
        }
    }

    /**
     * Copies endpoint data onto the computer and calls update only if something changed. Computers
     * discovered through WSUS keep their discovery source. The OS name is replaced only when the
     * old one is not the same as, or a child of, the endpoint's. IPs are replaced only when the
     * endpoint has any.
     */
    @PermitAll
    @Transactional
    public void updatePgComputer(final PgComputer pgComputer, final EndpointServer endpointServer, final boolean isFullySupported) {
        boolean changed = false;
        if (!pgComputer.ofWsusDiscoverySource() && !Objects.equals(pgComputer.getDiscoverySource(), endpointServer.getDiscoverySource())) {
            pgComputer.setDiscoverySource(endpointServer.getDiscoverySource());
            changed = true;
        }
        if (!Objects.equals(pgComputer.getOsFamily(), endpointServer.getOsFamily())) {
            pgComputer.setOsFamily(endpointServer.getOsFamily());
            changed = true;
        }
        if (!Objects.equals(pgComputer.getOsArchitecture(), endpointServer.getOsArchitecture())) {
            pgComputer.setOsArchitecture(endpointServer.getOsArchitecture());
            changed = true;
        }
        if (!sameOrChildOs(pgComputer.getOsName(), endpointServer.getOsName())) {
            pgComputer.setOsName(endpointServer.getOsName());
            changed = true;
        }
        if (!Objects.equals(pgComputer.getFullDomainName(), endpointServer.getDnsNameOrVmName())) {
            pgComputer.setFullDomainName(endpointServer.getDnsNameOrVmName());
            changed = true;
        }
        final String ipsAsString = StringUtils.join(endpointServer.getIps(), ",");
        if (!endpointServer.getIps().isEmpty() && !Objects.equals(pgComputer.getIpAddress(), ipsAsString)) {
            pgComputer.setIpAddress(ipsAsString);
            changed = true;
        }
        boolean forceComplianceRecalculation = false;
        // A fully supported computer becomes MANAGED. An unsupported one turning PARTIAL also has
        // its maintenance-window flags cleared and forces compliance recalculation. An
        // already-PARTIAL computer is left unchanged.
        if (isFullySupported) {
            if (!Objects.equals(pgComputer.getComputerManagement(), ComputerManagement.MANAGED)) {
                pgComputer.setComputerManagement(ComputerManagement.MANAGED);
                changed = true;
            }
        } else if (!Objects.equals(pgComputer.getComputerManagement(), ComputerManagement.PARTIAL)){
            updatePartiallyManagedComputer(pgComputer);
            forceComplianceRecalculation = true;
            changed = true;
        }
        String suggestedName = pgComputer.suggestEPName(endpointServer.getName());
        if (!suggestedName.equals(pgComputer.getEndpointName())) {
            pgComputer.setEndpointName(suggestedName);
            changed = true;
        }
        // Restoring a soft-deleted computer also forces compliance recalculation.
        if (Boolean.TRUE.equals(pgComputer.getDeleted())) {
            pgComputer.setDeleted(false);
            forceComplianceRecalculation = true;
            changed = true;
        }
        if (changed) {
            update(pgComputer, forceComplianceRecalculation);
        }
    }

    /**
     * Builds a computer from the endpoint's OS, domain name and discovery source with a random
     * UID. It starts without a maintenance window, MANAGED or PARTIAL by support. IPs are set only
     * if the endpoint has some. The endpoint and its readiness are attached before create persists
     * it.
     */
    @PermitAll
    @Transactional
    public PgComputer createPgComputer(final EndpointServer endpointServer, final boolean isFullySupported) {
        final PgComputer newPgComputer = new PgComputer()
                .setDiscoverySource(endpointServer.getDiscoverySource())
                .setOsFamily(endpointServer.getOsFamily())
                .setOsArchitecture(endpointServer.getOsArchitecture())
                .setOsName(endpointServer.getOsName())
                .setFullDomainName(endpointServer.getDnsNameOrVmName())
                .setUid(UUID.randomUUID().toString());
        pgComputerHelper.setComputerMaintenanceWindow(newPgComputer, null);
        if (isFullySupported) {
            newPgComputer.setComputerManagement(ComputerManagement.MANAGED);
        } else {
            newPgComputer.setComputerManagement(ComputerManagement.PARTIAL);
        }
        if (!endpointServer.getIps().isEmpty()) {
            newPgComputer.setIpAddress(StringUtils.join(endpointServer.getIps(), ","));
        }
        setEndpointServer(newPgComputer, endpointServer);
        return create(newPgComputer);
    }

    /**
     * With readByEp, a computer already on the endpoint wins and its tracked changes are cleared.
     * Otherwise a host name match is tried, including IPs unless byHostnameOnly. That match is
     * used only if it has no endpoint yet; it is then attached with change tracking cleared. A
     * match that belongs to another endpoint gives null.
     */
    @PermitAll
    @Transactional
    public PgComputer findPersistedComputer(final EndpointServer endpointServer, final boolean byHostnameOnly, final boolean readByEp) {
        List<PgComputer> compsByEp = null;
        if(readByEp) {
            compsByEp = readByEndpointServer(endpointServer);
        }
        PgComputer computer;
        if (!CollectionUtils.isEmpty(compsByEp)) {
            // take the first computer already attached to the endpoint server
            computer = compsByEp.get(0);
            computer.clearChanges();
        } else {
            // try to find by host name and, unless matching by host name only, by ips
            final List<String> ips = byHostnameOnly ? null : getEndpointIpsAndUpdate(endpointServer);
            computer = findMatchByFullDomainNameAndIps(endpointServer.getHostName(), ips);
            if (computer != null) {
                if (computer.getEndpointServer() == null) {
                    computer.setEndpointServer(endpointServer).clearChanges();
                } else {
                    computer = null; // means don't update
                }
            }
        }
        return computer;
    }

    /**
     * AD-discovered endpoints without IPs get them resolved by DNS from host and DNS name, and
     * stored back on the endpoint. Any other endpoint's list is returned as it is, possibly empty.
     */
    private List<String> getEndpointIpsAndUpdate(EndpointServer endpointServer) {
        List<String> ips = endpointServer.getIps();
        if (ips.isEmpty()) {
            final DiscoverySource ds = endpointServer.getDiscoverySource();
            if (ds != null && ds.getType() == DiscoverySourceType.AD) {
                final Set<String> resolvedIps = resolverUtil.resolveAllIps(endpointServer.getHostName(), endpointServer.getDnsName());
                final LinkedList<String> ipList = new LinkedList<>(resolvedIps);
                endpointServer.setIps(ipList);
                return ipList;
            }
        }
        return ips;
    }

    /**
     * Reloads the computer and refreshes cached values: maintenance-window properties through the
     * helper, and the low-disk flag from the endpoint's hardware state. The flag is false when
     * there is no endpoint or no hardware state. The group status is then recomputed.
     */
    @Override
    @PermitAll
    @Transactional
    public void updateCachedProperties(final PgComputer computer) {
        PgComputer attachedComputer = computerRepository.findById(computer.getId()).orElse(null);
        if (attachedComputer == null) {
            logger.error("Unexpectedly computer is not found in DB: {}", computer);
            return;
        }
        // update maintenance window status cache
        pgComputerHelper.updateMwDependentProperties(attachedComputer);

        final EndpointServer endpointServer = attachedComputer.getEndpointServer();

        Boolean isLowDiskSpace = Boolean.FALSE;
        if (endpointServer != null) {
            HardwareState hardwareState = endpointServer.getHardwareState();
            isLowDiskSpace = hardwareState != null && hardwareState.isLowDiskSpace();
        }

        // The flag is set only when it differs, so an unchanged value does not become a tracked
        // change.
        if (!isLowDiskSpace.equals(attachedComputer.getLowDiskSpaceCached())) {
            attachedComputer.setLowDiskSpaceCached(isLowDiskSpace);
        }

        attachedComputer.calculateGroupStatus();
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Set<Tag> getTags(PgComputer comp) {
        // Validate.notNull rejects a null computer; the tags are read through a repository query,
        // not from the loaded entity.
        Validate.notNull(comp);
        return computerRepository.getTagsForComputer(comp);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> getComputersByTag(Tag tag) {
        // A null tag gives an empty list instead of a query; the same holds for the id variant
        // below.
        if (tag == null) {
            return Collections.emptyList();
        }
        return computerRepository.getComputersByTag(tag);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> getComputersIdsByTag(Tag tag) {
        if (tag == null) {
            return Collections.emptyList();
        }
        return computerRepository.getComputersIdsByTag(tag);
    }

    /**
     * Marks the computer PARTIAL and resets the three cached maintenance-window flags to false.
     */
    private void updatePartiallyManagedComputer(PgComputer computer) {
        computer.setComputerManagement(ComputerManagement.PARTIAL)
                .setMaintenanceWindowRequiredCached(false)
                .setAwaitingMaintenanceWindowCached(false)
                .setMaintenanceWindowExpiredCached(false);
    }

    /**
     * Two null names count as the same; one null counts as different. Otherwise the computer's OS
     * counts as matching when isOfOsType accepts the endpoint's OS.
     */
    private boolean sameOrChildOs(OsName compOs, OsName epOs) {
        if (compOs == null && epOs == null) {
            return true;
        } else if (compOs == null || epOs == null) {
            return false;
        } else {
            return compOs.isOfOsType(epOs);
        }
    }


    /**
     * Returns the subset of the given ids that the repository finds among non-deleted computers.
     */
    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public Set<Long> validateIdsExistForNonDeletedComputers(Collection<Long> ids) {
        return computerRepository.validateIdsExistForNonDeletedComputers(ids);
    }

    /**
     * Writes an AUDIT entry saying the window was assigned or unassigned. The details list the
     * schedule name, time zone, readable schedule entries and the next time slot. The subject is
     * the endpoint description, or the computer's endpoint name if it has no endpoint. The user is
     * the logged-in user when byUser is true, else the system user.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public void logMaintenanceWindowChanged(final PgComputer computer, final boolean byUser) {
        final EndpointServer endpointServer = computer.getEndpointServer();
        final MaintenanceWindow mw = computer.getMaintenanceWindow();
        String details = null;
        if (mw != null) {
            String mwName = mw.getName() == null ? "" : mw.getName();
            String tzName = mw.getTimeZone() == null ? "" : " (" + mw.getTimeZone() + ")";
            // Example: a window "Nightly" in "UTC" starts the details with "Maintenance Schedule:
            // Nightly (UTC)" followed by "Maintenance Entries:".
            details = ("Maintenance Schedule: " + mwName + tzName + "\n") +
                    "Maintenance Entries:\n";
            List<ScheduleTime> scheduleTimes = maintenanceWindowService.getScheduleTimes(mw);
            if (!scheduleTimes.isEmpty()) {
                details += scheduleTimes.stream()
                        .map(st -> {
                            final ScheduleEntry scheduleEntry = st.getScheduleEntry();
                            return scheduleEntry == null ? null : scheduleEntry.toReadableString();
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining("\n"));
                // The next slot is formatted only when both start and end are set; otherwise "Next
                // Maintenance: " is left empty.
                final List<String> timeSlots = (mw.getNextTimeSlotStart() != null && mw.getNextTimeSlotEnd() != null)
                        ? maintenanceWindowService.convertToReadableStrings(mw.getTimeZone(), Collections.singletonList(new AbsoluteTimesPair(mw.getNextTimeSlotStart(), mw.getNextTimeSlotEnd())))
                        : null;
                details += "\nNext Maintenance: " + ((timeSlots != null && !timeSlots.isEmpty()) ? timeSlots.get(0) : "");
            } else {
                details += "Next Maintenance:";
            }
        }
        final AppUser appUser = byUser ? authorizationService.readLoggedInUser() : null;
        logService.log(LogLevel.AUDIT,
                endpointServer == null ? computer.getEndpointName() : endpointServer.getObjectDescription(),
                endpointServer == null ? null : endpointServer.getMachineId(),
                Messages.message(mw == null ? "mw.unassigned" : "mw.assigned"),
                details,
                appUser == null ? systemUserService.readSystemUser() : appUser);
    }

    /**
     * Attaches the endpoint and loads the patching readiness stored for its id; the endpoint must
     * not be null.
     */
    @PermitAll
    @Transactional
    public PgComputer setEndpointServer(final PgComputer pgComputer, final EndpointServer endpointServer) {
        pgComputer.setEndpointServer(endpointServer);
        pgComputer.setPatchingReadiness(readinessService.readOne(endpointServer.getId()));
        return pgComputer;
    }

    /**
     * WSUS computers are picked from the passed objects. Every computer is then reloaded by id;
     * ids no longer found are skipped. The default group assignment and group status are updated
     * on the reloaded copies. A PermissionException is logged and the loop moves on. WSUS groups
     * are updated afterwards with the original objects.
     */
    @Override
    @PermitAll
    @Transactional
    public void processComputerGroupChange(final List<PgComputer> changed) {
        final List<PgComputer> wsusComputers = new LinkedList<>();
        changed.stream()
                .map(c -> {
                    DiscoverySource discoverySource = c.getDiscoverySource();
                    if (discoverySource != null && DiscoverySourceType.WSUS == discoverySource.getType()) {
                        wsusComputers.add(c);
                    }
                    return computerRepository.findById(c.getId()).orElse(null);
                })
                .filter(Objects::nonNull)
                .forEach(c -> {
                    try {
                        changeDefaultGroupAssignment(c);
                        c.calculateGroupStatus();
                    } catch (PermissionException e) {
                        logger.error("Cannot process computer group change", e);
                    }
                });
        if (!wsusComputers.isEmpty()) {
            smartGroupService.updateWsusGroups(wsusComputers);
        }
    }

    /**
     * Adds the default-group attribute when the computer has no group used for patching; otherwise
     * tries to remove it.
     */
    private void changeDefaultGroupAssignment(PgComputer c) throws PermissionException {
        if (checkIfAddDefaultGroup(c)) {
            logger.info("Default group will be added to PgComputer {} by assigning EP with new attribute", c);
            addDefaultGroup(c);
        } else {
            logger.info("Default group will be removed from PgComputer {} by de-assigning EP with attribute", c);
            removeDefaultGroupIfNeeded(c);
        }
    }

    /**
     * True when the computer has no groups, or every group has a saved filter that is private or
     * not for patching. A group without a saved filter makes the result false. Example: only a
     * private group gives true; one public for-patching group gives false.
     */
    private boolean checkIfAddDefaultGroup(PgComputer pgComputer) {
        Set<ComputerGroup> groups = pgComputer.getGroups();
        return CollectionUtils.isEmpty(groups) || groups.stream()
                .allMatch(cg -> cg.getSavedFilter() != null
                        && (SavedFilterType.PRIVATE == cg.getSavedFilter().getType() || !cg.getSavedFilter().getForPatching()));
    }

    /**
     * Makes sure the default group exists, then adds a group attribute "Default for Patching" to
     * the computer's endpoint. A computer without an endpoint only logs a warning.
     */
    @Transactional
    @PermitAll
    public void addDefaultGroup(PgComputer computer) throws PermissionException {
        smartGroupService.getOrCreateDefaultGroup(null);
        updateAttributes(computer, es -> es.addAttribute(EndpointAttribute.groupAttr().setValue("Default for Patching")));
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> getEndpointServersIdsByCompIds(Collection<Long> compIds) {
        // Endpoint ids that are null are dropped, so computers without an endpoint add nothing to
        // the set.
        return computerRepository.getEndpointServersIdsByCompIds(compIds).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * WSUS-discovered computers get their group for the saved filter re-resolved and swapped when
     * it is a different entity. All other computers, and WSUS ones that needed no swap, go through
     * the default group logic. Only swapped computers are saved here.
     */
    @Transactional
    @PermitAll
    public void updateForPatchingGroups(SavedFilter savedFilter, List<PgComputer> computers) throws PermissionException {
        List<PgComputer> updatedComputers = new LinkedList<>();
        for (PgComputer computer : computers) {
            boolean reassigned = false;
            if (computer.ofWsusDiscoverySource()) {
                final ComputerGroup resolvedGroup = pgComputerHelper.resolveGroupForComputer(computer, savedFilter, true);
                final ComputerGroup existingGroup = computer.getGroup(savedFilter);
                if (!computer.isSameIdentifiable(existingGroup, resolvedGroup)) {
                    computer.removeGroup(existingGroup);
                    computer.addGroup(resolvedGroup);
                    updatedComputers.add(computer);
                    reassigned = true;
                }
            }
            if (!reassigned) {
                changeDefaultGroupAssignment(computer);
            }
        }
        persist(updatedComputers);
    }

    /**
     * Moves every group-status entry from one status to another on computers found with the from
     * status, except excluded ids, and recomputes each aggregate status. A null exclusion set
     * excludes nothing.
     */
    @Transactional
    @PermitAll
    public void updateComputerGroupStatusByStatusWithExclusion(GroupStatus from, GroupStatus to, Set<Long> exclude) {
        if (exclude == null)
            exclude = Collections.emptySet();
        List<PgComputer> computers = computerRepository.findByGroupStatus(from);
        for (final PgComputer computer : computers) {
            if (exclude.contains(computer.getId()))
                continue;
            for (final ComputerToGroupStatus computerToGroupStatus : computer.getGroupStatuses()) {
                if (computerToGroupStatus.getStatus() == from) {
                    computerToGroupStatus.setStatus(to);
                }
            }
            computer.calculateGroupStatus();
        }
    }

    /**
     * Like the variant above, but limited to the given ids; null or empty ids do nothing.
     */
    @Transactional
    @PermitAll
    public void updateComputerGroupStatusByStatus(GroupStatus from, GroupStatus to, Collection<Long> ids) {
        if (ids == null || ids.isEmpty())
            return;
        List<PgComputer> computers = computerRepository.findByGroupStatusAndIdIn(from, ids);
        for (PgComputer computer : computers) {
            for (final ComputerToGroupStatus computerToGroupStatus : computer.getGroupStatuses()) {
                if (computerToGroupStatus.getStatus() == from) {
                    computerToGroupStatus.setStatus(to);
                }
            }
            computer.calculateGroupStatus();
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    public int countComputersByGroupStatus(List<GroupStatus> groupStatuses) {
        // Counts computers whose group status is one of the given values.
        return computerRepository.countByGroupStatus(groupStatuses);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Set<Pair<Long, Long>> getEndpointIdsPaired(Set<Long> computerIds) {
        // Null or empty input gives an empty set without querying.
        if (computerIds != null && !computerIds.isEmpty()) {
            return computerRepository.getEndpointIdsPaired(computerIds);
        }
        return Collections.emptySet();
    }

    /**
     * Batch form of updateComputerFromEndpoint: matches all endpoints in one repository read
     * before updating each computer.
     */
    @Override
    @Transactional
    @PermitAll
    public void updatePgComputers(final Collection<Long> endpointIds) {
        List<EndpointServer> endpointServers = endpointServerService.readByIdIn(endpointIds);
        updateComputersFromAttachedEndpoints(endpointServers);
    }

    @Override
    @Transactional
    @PermitAll
    public void updateComputerFromEndpoint(final EndpointServer endpointServer) {
        // Re-reads the endpoint without security checks, so matching and updating use its stored
        // state, not the passed object.
        final EndpointServer persisted = endpointServerService.readNotSecured(endpointServer.getId());
        updateComputerFromAttachedEndpoint(persisted);
    }

    /**
     * Loads the window and a computer reference by id, applies the window through the helper, and
     * saves.
     */
    @Transactional
    public void setComputerMaintenanceWindow(Long computerId, Long maintenanceWindowId) {
        final MaintenanceWindow maintenanceWindow = maintenanceWindowService.getMaintenanceWindow(maintenanceWindowId);
        final PgComputer computer = computerRepository.getById(computerId);
        pgComputerHelper.setComputerMaintenanceWindow(computer, maintenanceWindow);
        computerRepository.save(computer);
    }

    /**
     * The mergeEndpointsByHostnameOnly property decides whether matching also needs an IP match.
     * Without a usable match a computer is created, with support judged from the endpoint OS
     * alone. A found computer that was soft-deleted is restored by clearing its deleted flag on
     * the entity.
     */
    @Override
    @Transactional
    @PermitAll
    public PgComputer findOrCreatePgComputer(EndpointServer endpointServer, boolean readByEp) {
        PgComputer computer = findPersistedComputer(endpointServer, branoviaProperties.getMergeEndpointsByHostnameOnly(), readByEp);
        if (computer == null) {
            computer = createPgComputer(endpointServer, pgComputerHelper.isFullySupported(null, endpointServer.getOsName()));
        } else {
            logger.info("Found matching PgComputer: {}", computer);
            if (Boolean.TRUE.equals(computer.getDeleted())) {
                logger.info("Restoring PgComputer from deleted state: {}", computer);
                computer.setDeleted(Boolean.FALSE);
            }
        }
        return computer;
    }

    /**
     * Adds the default attribute to the endpoints of computers without any group used for
     * patching. It then re-adds the attribute where default-group computers point to endpoints
     * that no longer carry it. Any exception is logged, not thrown.
     */
    @Transactional
    @PermitAll
    public void assignDefaultGroup() {
        try {
            final List<PgComputer> computersWithNoGroupsForPatching = getComputersWithNoGroupsForPatching();
            for (PgComputer c : computersWithNoGroupsForPatching) {
                addDefaultGroup(c);
            }

            endpointServerService.setDefaultGroupAttribute(findEndpointIdsWithLostDefaultGroupAttribute());
        } catch (Exception e) {
            logger.error("Cannot assign default group", e);
        }
    }

    /**
     * Returns null when no discovery source is found for the endpoint id.
     */
    @Transactional(readOnly = true)
    public DiscoverySourceType getDiscoverySourceTypeByEndpointServerId(Long id) {
        return computerRepository.getDiscoverySourceByEpId(id)
                .map(DiscoverySource::getType)
                .orElse(null);
    }

    @Transactional(readOnly = true)
    public Set<PgComputer> findAllByUids(Set<String> wsusPgComputerUids) {
        // Null or empty input gives an empty set without querying.
        if (CollectionUtils.isEmpty(wsusPgComputerUids)) {
            return Collections.emptySet();
        }
        return computerRepository.findAllByUidIn(wsusPgComputerUids);
    }

    @Override
    @Transactional
    @PermitAll
    public void updateComputersOnMaintenanceWindowUpdate(List<Long> maintenanceWindowIds) {
        if (CollectionUtils.isEmpty(maintenanceWindowIds)) {
            return;
        }

        // For each computer on one of the windows, the skip-next suspension is refreshed first,
        // then the window-dependent cached properties.
        computerRepository.findByMaintenanceWindowIds(maintenanceWindowIds)
                .forEach(computer -> {
                    updateSkipNextSuspension(computer);
                    pgComputerHelper.updateMwDependentProperties(computer);
                });
    }

    @Transactional(readOnly = true)
    public List<Long> getPgComputerIdsTargetingToPgWsusServerByWsusId(Long wsusId) {
        // Returns the ids of computers the repository links to the given WSUS server id.
        return computerRepository.getPgComputerIdsTargetingToPgWsusServerByWsusId(wsusId);
    }

    /**
     * Endpoint ids of computers in the default group, minus the endpoints that carry the default
     * group attribute. Example: computer endpoints [1, 2, 3] and attribute endpoints [2] give [1,
     * 3]. removeAll changes the list returned by the repository, so that list must be mutable.
     */
    private List<Long> findEndpointIdsWithLostDefaultGroupAttribute() {
        String qry = "{\"attName\":\"group\",\"attValue\":\"Default for Patching\"}";
        List<Long> defaultGroupEpIds = endpointServerService.readIds(new JsonQuery(new Filter(qry)));

        List<Long> defaultGroupComputerIds = computerRepository.findEndpointIdsForComputersWithDefaultGroup();
        defaultGroupComputerIds.removeAll(defaultGroupEpIds);

        return defaultGroupComputerIds;
    }

    private void updateComputerFromAttachedEndpoint(final EndpointServer endpointServer) {
        // Always tries the attached computer first (readByEp true) before any host name match.
        final PgComputer pgComputer = findPersistedComputer(endpointServer, branoviaProperties.getMergeEndpointsByHostnameOnly(), true);
        updateComputer(endpointServer, pgComputer);
    }

    private void updateComputersFromAttachedEndpoints(final List<EndpointServer> endpoints) {
        final List<Pair<EndpointServer, PgComputer>> pgComputers = findPersistedComputerAndEndpointPairs(endpoints, branoviaProperties.getMergeEndpointsByHostnameOnly());

        for ( Pair<EndpointServer,PgComputer> pair: pgComputers) {
            updateComputer(pair.getFirst(),pair.getSec());
        }

    }

    /**
     * Maps endpoint id to computer, keeping the first computer when an endpoint has several.
     * Endpoints without an attached computer fall back to the same host name and IP match as
     * findPersistedComputer. Every endpoint yields a pair; the computer may be null, which
     * updateComputer only logs.
     */
    private List<Pair<EndpointServer, PgComputer>> findPersistedComputerAndEndpointPairs(List<EndpointServer> endpoints, final boolean byHostnameOnly) {
        final Map<Long,PgComputer> mapEndpointIdComputer = readByEndpointServers(endpoints.stream().map(EndpointServer::getId).collect(Collectors.toList()))
                .stream()
                .collect(Collectors.toMap(Pair::getFirst, Pair::getSec,  (previous, replace) -> previous) ); // an endpoint may have two computers (error); only the first one is kept

        final List<Pair<EndpointServer, PgComputer>> result = new ArrayList<>();

        for (EndpointServer endpointServer : endpoints) {
            final PgComputer pgComputer = mapEndpointIdComputer.get(endpointServer.getId());
            final Pair<EndpointServer, PgComputer> pair = Pair.of(endpointServer,pgComputer);
            if ( pgComputer != null) {
                pgComputer.clearChanges();
            } else {
                // try to find by host name and, unless matching by host name only, by ips
                final List<String> ips = byHostnameOnly ? null : getEndpointIpsAndUpdate(endpointServer);
                PgComputer computer = findMatchByFullDomainNameAndIps(endpointServer.getHostName(), ips);
                if (computer != null) {
                    if (computer.getEndpointServer() == null) {
                        computer.setEndpointServer(endpointServer).clearChanges();
                    } else {
                        computer = null; // means don't update
                    }
                }
                pair.setSec(computer);
            }
            result.add(pair);
        }

        return result;
    }

    /**
     * Support is judged from the endpoint's OS and the computer, which may be null at this point.
     * A null computer is only logged; nothing is created here.
     */
    private void updateComputer(final EndpointServer endpointServer, final PgComputer pgComputer) {
        final OsName osName = endpointServer.getOsName();
        final boolean isFullySupported = pgComputerHelper.isFullySupported(pgComputer, osName);
        if (pgComputer != null) {
            updatePgComputer(pgComputer, endpointServer, isFullySupported);
        } else {
            logger.error("Computer unexpectedly not found for enpoint server: {}", endpointServer);
        }
    }

    /**
     * Makes sure the default group exists. The default attribute is removed only if the computer
     * also has some other non-private, for-patching group besides "Default for Patching". Example:
     * groups {Default for Patching, public patching group Q} lead to removal; {Default for
     * Patching} alone does not.
     */
    private void removeDefaultGroupIfNeeded(PgComputer computer) throws PermissionException {
        smartGroupService.getOrCreateDefaultGroup(null);
        boolean shouldDefaultBeRemoved = computer.getGroups().stream()
                .anyMatch(cg -> {
                    SavedFilter savedFilter = cg.getSavedFilter();
                    return savedFilter != null && SavedFilterType.PRIVATE != savedFilter.getType()
                            && savedFilter.getForPatching() && !"Default for Patching".equals(savedFilter.getName());
                });
        logger.info("Last chance to verify whether default group attribute should be removed from EP pointing to " +
                "PgComputer {}. Should? {}", computer, shouldDefaultBeRemoved);

        if (shouldDefaultBeRemoved) {
            updateAttributes(computer, es -> es.removeAttribute(EndpointAttribute.groupAttr().setValue("Default for Patching")));
        }
    }

    /**
     * Applies the change to the computer's endpoint, or only logs a warning when it has none.
     */
    private void updateAttributes(PgComputer computer, Consumer<EndpointServer> operation) {
        final EndpointServer endpointServer = computer.getEndpointServer();
        if (endpointServer != null) {
            operation.accept(endpointServer);
        } else {
            logger.warn("EndpointServer is NULL for computer: {}", computer);
        }
    }

    /**
     * A null tag list means the smart group holds filters other than tags; an empty list means it
     * holds none. Both end in an IllegalArgumentException.
     */
    private List<Tag> extractAndValidateTags(final SavedFilter smartGroup) {
        final List<Tag> tags = smartGroupService.extractTags(smartGroup);
        Validate.isTrue(tags != null, "The group holds filters other then tags");
        Validate.notEmpty(tags, "The group does not hold tags");
        return tags;
    }

    /**
     * Resolves one group per saved filter. A PermissionException is logged and that filter
     * dropped; null results are filtered out, so the set holds only resolved groups.
     */
    private Set<ComputerGroup> resolveComputerGroups(Set<SavedFilter> savedFilters, PgComputer computer, boolean create) {
        return savedFilters.stream()
                .<ComputerGroup>map(sf -> {
                    try {
                        return pgComputerHelper.resolveGroupForComputer(computer, sf, create);
                    } catch (PermissionException e) {
                        logger.error("Cannot resolve group for computer: " + computer, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Uses the first computer attached to the endpoint, or null when none is.
     */
    private PgComputer getComputer(EndpointServer endpointServer) {
        final List<PgComputer> computers = readByEndpointServer(endpointServer);
        return computers.isEmpty() ? null : computers.get(0);
    }

    /**
     * Skips the repository call when there is nothing to save.
     */
    private void persist(List<PgComputer> updatedComputers) {
        if (updatedComputers.size() > 0) {
            computerRepository.saveAll(updatedComputers);
        }
    }

}
