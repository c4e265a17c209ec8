/*
 * Declares the data-access contract for patch-governance computers: Spring Data JPA builds each
 * method from its JPQL or native SQL query, or from its method name, with the extra methods of
 * PgComputerCustomRepository merged in. Most queries narrow computers by discovery source,
 * endpoint server, group membership, maintenance window, tag or compliance counts, and return
 * entities, ids, Pair objects or raw Object[] rows for callers to unpack. Several method pairs
 * split one population into two parts, for example computers whose endpoint server shares their
 * discovery source versus those whose endpoint server reports a different one. The two delete
 * methods change data in bulk and need a running transaction.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.DiscoverySource;
import com.branovia.model.GroupStatus;
import com.branovia.model.Tag;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PgComputerRepository extends JpaRepository<PgComputer, Long>, PgComputerCustomRepository {
    /**
     * Derived query on uid; it returns a list because nothing here makes uid unique.
     */
    List<PgComputer> findByUid(String uid);

    /**
     * The fetch joins load the endpoint server and both discovery sources in the same select, so a
     * caller can read them after the session closes without further lazy loads. The Set return
     * drops the duplicate entity rows that fetch joins can produce.
     */
    @Query("select c from PgComputer c left join fetch c.endpointServer e left join fetch c.discoverySource ds1 left join fetch e.discoverySource ds2 where c.uid in (:uids)")
    Set<PgComputer> findAllByUidIn(@Param("uids") Set<String> uids);

    /**
     * Returns only id pairs for computers of the given source that are kept with the source: the
     * computer has no endpoint server, or its server has no source, or its server has the same
     * source, and the uid is not in the list. A null endpoint gives a null second id in the DTO.
     */
    @Query("select new com.branovia.rest.dtos.PgComputerBaseDto(c.id, e.id) from PgComputer c left join c.endpointServer e where c.discoverySource = :discoverySource and (c.endpointServer is null or e.discoverySource is null or e.discoverySource = :discoverySource) and c.uid not in (:uids)")
    List<PgComputerBaseDto> findOrphanOrByNullOrDiscoverySourceAndUidNotIn(@Param("discoverySource") DiscoverySource discoverySource, @Param("uids") Collection<String> uids);

    /**
     * This is the complement of the query above within one source: the endpoint server exists and
     * reports a different, non-null source. Entities come back with the server and its source
     * fetched, so callers can inspect the foreign source directly.
     */
    @Query("select c from PgComputer c join fetch c.endpointServer e join fetch e.discoverySource ds where c.discoverySource = :discoverySource and e.discoverySource is not null and ds <> :discoverySource and c.uid not in (:uids)")
    List<PgComputer> findByDsAndEpNotThatDiscoverySourceAndUidNotIn(@Param("discoverySource") DiscoverySource discoverySource, @Param("uids") Collection<String> uids);

    /**
     * Same selection as the uid-filtered variant above, without the uid exclusion; it reaches the
     * server's source through an explicit left join rather than a path.
     */
    @Query("select new com.branovia.rest.dtos.PgComputerBaseDto(c.id, e.id) from PgComputer c left join c.endpointServer e left join e.discoverySource ds where c.discoverySource = :discoverySource and (c.endpointServer is null or e.discoverySource is null or ds = :discoverySource)")
    List<PgComputerBaseDto> findIdsOrphanOrByNullOrDiscoverySource(@Param("discoverySource") DiscoverySource discoverySource);

    /**
     * Counterpart to the previous query: computers of this source whose endpoint server belongs to
     * another source, with no uid filter.
     */
    @Query("select c from PgComputer c join fetch c.endpointServer e join fetch e.discoverySource ds where c.discoverySource = :discoverySource and e.discoverySource is not null and ds <> :discoverySource")
    List<PgComputer> findByDsAndEpNotThatDiscoverySource(@Param("discoverySource") DiscoverySource discoverySource);

    @Query("SELECT computer FROM PgComputer computer WHERE computer.endpointServer.id = ?1")
    List<PgComputer> findByEndpointServerId(Long id);

    /**
     * Each Pair carries the endpoint server id beside the computer, so a caller can group results
     * per server without touching the lazy association.
     */
    @Query("SELECT new com.branovia.utils.Pair(c.endpointServer.id, c) FROM PgComputer c WHERE c.endpointServer.id in ?1")
    List<Pair<Long, PgComputer>> findByEndpointServerIds(List<Long> ids);

    @Query("SELECT computer.id FROM PgComputer computer WHERE computer.endpointServer.id IN ?1")
    Set<Long> findIdsByEndpointServerIds(Collection<Long> endpointServerIds);

    /**
     * The join to the group links gives one row per matching link, so distinct keeps each computer
     * once; computers without an endpoint server are left out.
     */
    @Query("SELECT distinct computer FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.group = ?1")
    List<PgComputer> findByGroup(ComputerGroup computerGroup);

    /**
     * Counts distinct computers for the same reason: a computer linked twice to the group counts
     * once.
     */
    @Query("SELECT count(distinct computer) FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.group = ?1")
    int countByGroup(ComputerGroup computerGroup);

    @Query("SELECT distinct computer FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.group in ?1")
    List<PgComputer> findByGroupIn(Collection<ComputerGroup> computerGroup);

    /**
     * When mw is null the first disjunct is true, so the window test is skipped and only the group
     * and id filters apply.
     */
    @Query("SELECT distinct computer FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.group in :groups and (:mw IS NULL OR computer.maintenanceWindow <> :mw) and computer.id not in :computerIds")
    List<PgComputer> findByGroupInAndMaintenanceWindowNotAndIdNotIn(@Param("groups") Collection<ComputerGroup> groups, @Param("mw")MaintenanceWindow mw, @Param("computerIds") List<Long> computerIds);

    /**
     * distinct collapses the extra rows produced when a computer belongs to several of the listed
     * groups; the group condition keeps only computers with at least one matching link.
     */
    @Query(nativeQuery = true, value = "SELECT distinct c.id from pg_computer c " +
            "LEFT JOIN pg_computer_to_group cgs on cgs.computer_id = c.id " +
            "where c.endpoint_server_id IS NOT NULL and cgs.group_id in (?1)")
    List<BigInteger> findDistinctIdsByGroupIn(Collection<Long> groupIds);

    @Query(nativeQuery = true, value = "Select distinct c.endpoint_server_id from pg_computer c " +
            "LEFT JOIN pg_computer_to_group cgs on cgs.computer_id = c.id " +
            "where c.endpoint_server_id IS NOT NULL and cgs.group_id in ?1")
    Set<Long> findDistinctEndpointIdsByGroupIn(Collection<Long> groupIds);

    /**
     * The explicit null check keeps computers with no window, since a SQL <> comparison against a
     * null column yields unknown and would drop them. Example: window id 5 given, computers with
     * windows null, 5 and 7 return null and 7.
     */
    @Query(nativeQuery = true, value = "Select distinct c.id from pg_computer c " +
            "LEFT JOIN pg_computer_to_group cgs on cgs.computer_id = c.id " +
            "where c.endpoint_server_id IS NOT NULL and cgs.group_id in (?1) and (c.maintenance_window_id is null OR c.maintenance_window_id <> ?2)")
    List<BigInteger> findDistinctIdsByGroupInAndMaintenanceWindowIdNot(Collection<Long> groupIds ,Long maintenanceWindowId);

    /**
     * No distinct here: a computer in two of the listed groups yields two rows. The column aliases
     * are the names the projection type is matched against, and soft-deleted computers are
     * excluded.
     */
    @Query(nativeQuery = true, value = "SELECT c.group_status as groupStatus, c.id as computerId, c.endpoint_server_id as endpointServerId " +
            "FROM pg_computer c LEFT JOIN pg_computer_to_group cg on c.id = cg.computer_id " +
            "where cg.group_id in (?1) and c.deleted = false")
    List<PgComputerGroupInfoRepositoryDto> findAllGroupInfoByGroupIds(List<Long> groupIds);

    /**
     * The inner joins to group and saved filter are nested inside the left join, so a link whose
     * group has no saved filter disappears and its computer counts as having no group. PostgreSQL
     * aggregates decide the rest: bool_or is false only if no filter is for patching, and
     * string_agg concatenates filter types. Example: types PRIVATE and GLOBAL give
     * "PRIVATEGLOBAL", which contains GLOBAL, so that computer passes only if none of its filters
     * is for patching.
     */
    @Query(nativeQuery = true, value = "SELECT c1.* FROM " +
            "(SELECT c.id as computer_id FROM pg_computer c " +
            "LEFT JOIN pg_computer_to_group cg " +
            "JOIN pg_computer_group g ON cg.group_id = g.id " +
            "JOIN saved_filters sf ON g.saved_filter_id = sf.id " +
            "ON c.id = cg.computer_id " +
            "GROUP BY c.id, cg.computer_id " +
            "HAVING cg.computer_id IS NULL " +
            "OR bool_or(sf.for_patching) = false " +
            "OR string_agg(sf.\"type\",'') NOT LIKE '%GLOBAL%') pcg " +
            "JOIN pg_computer c1 ON pcg.computer_id = c1.id")
    List<PgComputer> findByEmptyGroupsOrOnlyPrivateOrNotForPatching();

    /**
     * Each Object[] row is computer id, endpoint server id, saved filter id, one row per group
     * link that has a saved filter; computers without such a link produce no row.
     */
    @Query(nativeQuery = true, value = "SELECT c.id, c.endpoint_server_id, sf.id as savedFilterId " +
            "from pg_computer c " +
            "LEFT JOIN pg_computer_to_group cgs on cgs.computer_id = c.id " +
            "JOIN pg_computer_group g ON cgs.group_id = g.id " +
            "JOIN saved_filters sf ON g.saved_filter_id = sf.id " +
            "where c.endpoint_server_id in (?1)")
    List<Object[]> findComputerIdsAndSavedFiltersByEndpointServerIds(List<Long> ids);


    /**
     * EXISTS makes the database stop at the first match and returns a single boolean. The type
     * argument is compared as text with the discovery source's endpoint_type column.
     */
    @Query(nativeQuery = true, value = "SELECT EXISTS (Select 1 from pg_computer c " +
            "LEFT JOIN pg_computer_to_group cgs on cgs.computer_id = c.id " +
            "LEFT JOIN discovery_source ds on c.discovery_source_id = ds.id " +
            "where c.endpoint_server_id IS NOT NULL and cgs.group_id in ?1 and ds.endpoint_type = ?2)")
    boolean existsByGroupIdsAndDiscoverySourceType(Collection<Long> groupIdsList, String type);

    @Query("SELECT count(distinct computer) FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.group in ?1")
    int countByGroupIn(Collection<ComputerGroup> computerGroup);

    /**
     * Computers with no discovery source are included through the IS NULL branch. No distinct is
     * applied, so an endpoint id repeats once per computer.
     */
    @Query(nativeQuery = true, value = "SELECT c.endpoint_server_id FROM pg_computer c " +
            "LEFT OUTER JOIN discovery_source ds ON c.discovery_source_id = ds.id " +
            "WHERE c.endpoint_server_id IS NOT NULL AND (c.discovery_source_id IS NULL " +
            "OR ds.endpoint_type <> ?1)")
    List<Long> findEndpointIdsDiscoverySourceTypeNot(String endpointType);

    /**
     * The argument is used as a SQL LIKE pattern against the lower-cased name, so wildcards must
     * be supplied by the caller and uppercase letters in it never match; "%srv%" finds any name
     * containing srv.
     */
    @Query("select pc from PgComputer pc where lower(pc.fullDomainName) like ?1")
    List<PgComputer> findByFullDomainNameLike(String regex);

    /**
     * Only computers attached to an endpoint server are counted.
     */
    @Query("SELECT count(cmp) FROM PgComputer cmp WHERE cmp.endpointServer IS NOT NULL AND cmp.osName IN ?1")
    int countByOsNameIn(Collection<OsName> osNames);

    /**
     * Computers in the window but without an endpoint server are excluded, matching the count
     * below.
     */
    @Query("SELECT cmp FROM PgComputer cmp WHERE cmp.maintenanceWindow.id = ?1 AND cmp.endpointServer IS NOT NULL")
    List<PgComputer> findByMaintenanceWindowId(Long id);

    @Query("SELECT count(cmp) FROM PgComputer cmp WHERE cmp.maintenanceWindow.id = ?1 AND cmp.endpointServer IS NOT NULL")
    int countComputersByMaintenanceWindow(Long id);

    /**
     * Each Object[] row is osName, osFamily, distinct count. UNKNOWN names are dropped, and
     * counting distinct computers offsets the extra rows from the group join. The overloads below
     * differ only in whether the family and the group filters are applied.
     */
    @Query("SELECT comp.osName, comp.osFamily, count(distinct comp) from PgComputer comp join comp.groups grp where comp.osName <> com.branovia.os.OsName.UNKNOWN and comp.osFamily = ?1 and grp.group in ?2 group by comp.osName, comp.osFamily order by comp.osName")
    List<Object[]> getComplianceSummary(OsFamily os, Collection<ComputerGroup> computerGroups);

    @Query("SELECT comp.osName, comp.osFamily, count(distinct comp) from PgComputer comp join comp.groups grp where comp.osName <> com.branovia.os.OsName.UNKNOWN and grp.group in ?1 group by comp.osName, comp.osFamily order by comp.osName")
    List<Object[]> getComplianceSummary(Collection<ComputerGroup> computerGroups);

    @Query("SELECT comp.osName, comp.osFamily, count(distinct comp) from PgComputer comp where comp.osName <> com.branovia.os.OsName.UNKNOWN and comp.osFamily = ?1 group by comp.osName, comp.osFamily order by comp.osName")
    List<Object[]> getComplianceSummary(OsFamily osFamily);

    /**
     * Same shape with no family or group filter; the total alias does not change the Object[]
     * layout.
     */
    @Query("SELECT comp.osName, comp.osFamily, count(distinct comp) as total from PgComputer comp where comp.osName <> com.branovia.os.OsName.UNKNOWN group by comp.osName, comp.osFamily order by comp.osName")
    List<Object[]> getComplianceSummary();

    /**
     * Rows are osName and count only. A computer counts as in progress when any of its workflow
     * execution states has no result status yet; distinct keeps a computer with several such
     * states to one.
     */
    @Query("SELECT comp.osName, count(distinct comp) from PgComputer comp join comp.groups grp join WorkFlowExecutionState wfState on wfState.computer=comp where wfState.resultStatus is null and comp.osFamily = ?1 and grp.group in ?2 group by comp.osName")
    List<Object[]> getComplianceSummaryForInProgress(OsFamily os, Collection<ComputerGroup> computerGroups);

    @Query("SELECT comp.osName, count(distinct comp) from PgComputer comp join comp.groups grp join WorkFlowExecutionState wfState on wfState.computer=comp where wfState.resultStatus is null and grp.group in ?1 group by comp.osName")
    List<Object[]> getComplianceSummaryForInProgress(Collection<ComputerGroup> computerGroups);

    @Query("SELECT comp.osName, count(distinct comp) from PgComputer comp join WorkFlowExecutionState wfState on wfState.computer=comp where wfState.resultStatus is null and comp.osFamily = ?1 group by comp.osName")
    List<Object[]> getComplianceSummaryForInProgress(OsFamily osFamily);

    @Query("SELECT comp.osName, count(distinct comp) from PgComputer comp join WorkFlowExecutionState wfState on wfState.computer=comp where wfState.resultStatus is null group by comp.osName")
    List<Object[]> getComplianceSummaryForInProgress();

    /**
     * Selects live computers without an endpoint server, except those managed as
     * VULNERABILITY_PARSER.
     */
    @Query("SELECT comp FROM PgComputer comp WHERE comp.endpointServer IS NULL AND comp.deleted = false AND comp.computerManagement <> com.branovia.utils.ComputerManagement.VULNERABILITY_PARSER")
    List<PgComputer> getEndpointNullNotDeletedManaged();

    /**
     * Bulk JPQL delete: it runs directly in the database, skips entity callbacks and cascades, and
     * returns the number of rows removed. Only soft-deleted computers without an endpoint server
     * whose last sync is before the cutoff are hit.
     */
    @Modifying
    @Query("DELETE FROM PgComputer comp WHERE comp.endpointServer IS NULL AND comp.deleted = true AND comp.lastSyncTime < ?1")
    int permanentlyDeleteDeletedWithLastSyncTimeOlderThen(Date lastSyncTime);

    /**
     * Removes every computer of the given management type that has no parser left; as a bulk
     * statement it bypasses loaded entities, which may then be out of date.
     */
    @Query("delete from PgComputer c where c.computerManagement = ?1 and c.parsers is empty")
    @Modifying
    void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement);

    List<PgComputer> findAllByDeletedFalse();

    /**
     * Native query returning ids of live computers that have no row at all in
     * pg_computer_compliance.
     */
    @Query(nativeQuery = true, value = "select pc.id from pg_computer pc where pc.deleted=false and pc.id not in (select distinct pcc.computer_id from pg_computer_compliance pcc)")
    List<Long> readAllWithoutCompliance();

    /**
     * Derived Containing query: the value is matched as a substring of the address.
     */
    List<PgComputer> findByIpAddressContaining(String ipAddress);

    List<PgComputer> findByMaintenanceWindowIsNull();

    /**
     * The in-list holds a single parser here, so this acts as membership of that parser in the
     * computer's parsers.
     */
    @Query("select pc from PgComputer pc join pc.parsers prs WHERE prs in ?1")
    List<PgComputer> getComputersByParser(PgVulnerabilityParser parser);

    /**
     * Relevant means the ALL-type compliance row has any nonzero installed, not-installed or
     * failed count; only MANAGED computers of the family in the given groups qualify. Example:
     * installed 3, others 0 is relevant.
     */
    @Query("select distinct cc.computer from ComputerCompliance cc join cc.computer cmp join cmp.groups grp where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cmp.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cmp.osFamily = ?1 and grp.group.id in ?2 and " +
            " (cc.installedCount <> 0 or cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    List<PgComputer> getManagedRelevantByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds);

    /**
     * Applicable is narrower than relevant: only not-installed or failed counts matter, so
     * installed 3 with the others 0 is relevant but not applicable. The HashSet removes ids
     * repeated by the group join.
     */
    @Query("select cc.computer.id from ComputerCompliance cc join cc.computer cmp join cmp.groups grp where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cmp.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cmp.osFamily = ?1 and grp.group.id in ?2 and " +
            " (cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    HashSet<Long> getManagedApplicableByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds);

    /**
     * Same relevance test as the family-filtered version, across all OS families.
     */
    @Query("select distinct cc.computer from ComputerCompliance cc join cc.computer cmp join cmp.groups grp where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cmp.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and grp.group.id in ?1 and " +
            " (cc.installedCount <> 0 or cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    List<PgComputer> getManagedRelevantByGroupsIds(Collection<Long> groupsIds);

    @Query("select cc.computer.id from ComputerCompliance cc join cc.computer cmp join cmp.groups grp where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cmp.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and grp.group.id in ?1 and " +
            " (cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    HashSet<Long> getManagedApplicableByGroupsIds(Collection<Long> groupsIds);

    /**
     * No group join here, so each ALL-type compliance row maps to its computer directly, filtered
     * by family.
     */
    @Query("select cc.computer from ComputerCompliance cc where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cc.computer.osFamily = ?1 and " +
            " (cc.installedCount <> 0 or cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    List<PgComputer> getManagedRelevantByOsFamily(OsFamily osFamily);

    @Query("select cc.computer.id from ComputerCompliance cc where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cc.computer.osFamily = ?1 and " +
            " (cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    HashSet<Long> getManagedApplicableByOsFamily(OsFamily osFamily);

    /**
     * Broadest relevant set: every MANAGED computer whose ALL-type compliance row has any nonzero
     * count.
     */
    @Query("select cc.computer from ComputerCompliance cc where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and " +
            " (cc.installedCount <> 0 or cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    List<PgComputer> getAllManagedRelevant();

    @Query("select cc.computer.id from ComputerCompliance cc where cc.type = com.branovia.patchgovernance.entities.ComputerComplianceType.ALL and cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and " +
            " (cc.notInstalledCount <> 0 or cc.failedCount <> 0)")
    HashSet<Long> getAllManagedApplicable();

    /**
     * Compliance rows are tied to the remediation plan's status for the same update. Besides the
     * count test, a computer also qualifies when an update it has installed is approved for
     * removal under that plan.
     */
    @Query("select distinct cc.computer from ComputerCompliance cc join cc.updateStatuses cus join RemediationPlanUpdateStatus rpus on cc.remediationPlan.id=rpus.remediationPlan.id and cus.update=rpus.updatePatch where cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cc.remediationPlan.id in ?1 and " +
            " (cc.installedCount <> 0 or cc.notInstalledCount <> 0 or cc.failedCount <> 0 or (cus.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED and rpus.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE))")
    List<PgComputer> getAllManagedRelevantByRpIds(Collection<Long> remediationPlanIds);

    /**
     * Applicable by plan: not-installed or failed counts, or an installed update approved for
     * removal. Installed counts alone do not qualify here.
     */
    @Query("select distinct cc.computer.id from ComputerCompliance cc join cc.updateStatuses cus join RemediationPlanUpdateStatus rpus on cc.remediationPlan.id=rpus.remediationPlan.id and cus.update=rpus.updatePatch where cc.computer.computerManagement = com.branovia.utils.ComputerManagement.MANAGED and cc.remediationPlan.id in ?1 and " +
            " (cc.notInstalledCount <> 0 or cc.failedCount <> 0 or (cus.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED and rpus.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE))")
    HashSet<Long> getAllManagedApplicableByRpIds(Collection<Long> remediationPlanIds);

    /**
     * A computer qualifies if any of its update statuses refers to one of the given patches.
     */
    @Query("select distinct c from PgComputer c join c.groups grp join c.updateStatuses cus where grp.group.id in ?1 and cus.update in ?2")
    List<PgComputer> getManagedRelevantByGroupsAndPatches(Collection<Long> groupsIds, List<UpdatePatch> patches);

    /**
     * An update is actionable either when installed and approved for removal, or when missing and
     * approved for install, unapproved or without approval. Example: MISSING with null approval
     * counts, while MISSING with APPROVED_REMOVE does not.
     */
    @Query("select distinct c.id from PgComputer c join c.groups grp join c.updateStatuses cus join RemediationPlanUpdateStatus rpus on cus.update=rpus.updatePatch where rpus.remediationPlan.id in ?1 and grp.group.id in ?2 and cus.update in ?3 and " +
            "((cus.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED and rpus.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE) or " +
            "(cus.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING and (rpus.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_INSTALL or rpus.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.UNAPPROVED or rpus.approvalStatus is null)))")
    HashSet<Long> getManagedApplicableByRpsGroupsAndPatches(Collection<Long> remediationPlansIds, Collection<Long> groupsIds, List<UpdatePatch> updatePatches);

    /**
     * Cross join with MEMBER OF: tags come from the computer's endpoint server, so a computer
     * without a server has no tags here.
     */
    @Query("SELECT tag FROM PgComputer comp,  EndpointServer server, Tag tag WHERE comp.endpointServer = server and tag MEMBER OF server.tags and comp = ?1")
    Set<Tag> getTagsForComputer(PgComputer computer);

    @Query("SELECT comp FROM PgComputer comp,  EndpointServer server, Tag tag WHERE comp.endpointServer = server and tag MEMBER OF server.tags and tag = ?1")
    List<PgComputer> getComputersByTag(Tag tag);

    @Query("SELECT comp.id FROM PgComputer comp,  EndpointServer server, Tag tag WHERE comp.endpointServer = server and tag MEMBER OF server.tags and tag = ?1")
    List<Long> getComputersIdsByTag(Tag tag);

    /**
     * Returns the subset of the given ids that exist and are not deleted; a caller finds invalid
     * ids by comparing it with the input.
     */
    @Query ("select distinct pc.id from PgComputer pc where pc.id in ?1 and pc.deleted = false")
    Set<Long> validateIdsExistForNonDeletedComputers(Collection<Long> ids);

    List<PgComputer> findPgComputersByIdIn(Collection<Long> ids);

    /**
     * Native distinct over endpoint ids; a computer without an endpoint server contributes a null
     * entry.
     */
    @Query(nativeQuery = true, value = "select distinct pc.endpoint_server_id from pg_computer pc where pc.id in ?1")
    Set<Long> getEndpointServersIdsByCompIds(Collection<Long> compIds);

    /**
     * The status tested belongs to the computer-group link, not to the computer itself.
     */
    @Query("SELECT distinct computer FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.status = ?1")
    List<PgComputer> findByGroupStatus(GroupStatus status);

    @Query("SELECT distinct computer FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.status = ?1 AND computer.id IN ?2")
    List<PgComputer> findByGroupStatusAndIdIn(GroupStatus status, Collection<Long> computerIds);

    @Query("SELECT count(distinct computer) FROM PgComputer computer join computer.groups grp WHERE computer.endpointServer IS NOT NULL AND grp.status in ?1")
    int countByGroupStatus(List<GroupStatus> statuses);

    /**
     * Each Pair is computer id then endpoint server id; the path through endpointServer acts as an
     * inner join, so computers without one are absent.
     */
    @Query("SELECT new com.branovia.utils.Pair(c.id, c.endpointServer.id) FROM PgComputer c WHERE c.id in ?1")
    Set<Pair<Long, Long>> getEndpointIdsPaired(Set<Long> computerIds);

    /**
     * Matches the group by its exact name 'Default for Patching'; renaming the group changes the
     * result.
     */
    @Query("SELECT DISTINCT c.endpointServer.id FROM PgComputer c JOIN c.groups grp WHERE grp.group.name = 'Default for Patching'")
    List<Long> findEndpointIdsForComputersWithDefaultGroup();

    /**
     * Single-result Optional: empty when no computer points to the endpoint, while two or more
     * matches make the call fail instead of picking one.
     */
    @Query("select pc.discoverySource from PgComputer pc where pc.endpointServer != null and pc.endpointServer.id = :id")
    Optional<DiscoverySource> getDiscoverySourceByEpId(@Param("id") Long id);

    /**
     * Fetch join loads each computer's window in the same select; computers with no window are
     * excluded by the inner join.
     */
    @Query("select pc from PgComputer pc join fetch pc.maintenanceWindow mw where mw.id in (:mwIds)")
    List<PgComputer> findByMaintenanceWindowIds(@Param("mwIds") List<Long> mwIds);

    /**
     * The subquery resolves the WSUS server's uid from its id, then matches computers whose
     * wsusUid equals it.
     */
    @Query("select pc.id from PgComputer pc where pc.wsusUid = (select pw.uid from PgWsusServer pw where pw.id = :wsusId)")
    List<Long> getPgComputerIdsTargetingToPgWsusServerByWsusId(@Param("wsusId") Long wsusId);
}
