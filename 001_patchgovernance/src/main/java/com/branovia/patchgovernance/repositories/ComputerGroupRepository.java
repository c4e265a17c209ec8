/*
 * Spring Data repository for computer groups. It offers lookups by name, uid, source, status and
 * saved filter, and native queries over the computer-to-group link table and the saved_filters
 * table.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ComputerGroupRepository extends JpaRepository<ComputerGroup, Long> {
    /**
     * Returns a single group, so a name shared by several groups makes the call fail.
     */
    ComputerGroup findByName(String name);
    ComputerGroup findByUid(String uid);
    Set<ComputerGroup> findBySource(ComputerGroupSource source);
    /**
     * Selects groups that have no saved filter.
     */
    List<ComputerGroup> findComputerGroupsBySavedFilterNull();
    List<ComputerGroup> findByUidIn(Collection<String> uid);
    ComputerGroup findByNameAndSource(String name, ComputerGroupSource source);

    /**
     * Case-insensitive exact match on the name; % and _ are compared as ordinary characters.
     */
    @Query("select cgr from ComputerGroup cgr where lower(cgr.name) = lower(?1)")
    List<ComputerGroup> findByExactNameIgnoreCase(String name);

    /**
     * The argument is placed inside LIKE without escaping, so % and _ in it act as wildcards;
     * "a_b" also matches "axb".
     */
    @Query("select cgr from ComputerGroup cgr where lower(cgr.name) like concat('%', lower(?1), '%')")
    List<ComputerGroup> findByNameSubstringIgnoreCase(String name);

    /**
     * Returns only those of the given ids that exist, so any id missing from the result has no
     * group.
     */
    @Query("select distinct cgr.id from ComputerGroup cgr where cgr.id in ?1")
    Set<Long> validateIdsExist(Collection<Long> groupIds);

    List<ComputerGroup> findComputerGroupsByIdIn(Collection<Long> groupIds);

    @Query(value = "select * from pg_computer_group pcg where pcg.saved_filter_id in ?1", nativeQuery = true)
    Set<ComputerGroup> findGroupsByFilterIds(Collection<Long> filterIds);

    @Query(value = "select distinct pcg.id from pg_computer_group pcg where pcg.saved_filter_id in ?1", nativeQuery = true)
    Set<Long> findGroupsIdsByFilterIds(Collection<Long> filterIds);

    /**
     * Has no null filter, so computers without an endpoint server can add a null to the set.
     */
    @Query(value = "select distinct pc.endpoint_server_id from pg_computer pc inner join pg_computer_to_group pctg on pctg.computer_id = pc.id where pctg.group_id in ?1", nativeQuery = true)
    Set<Long> getEndpointIdsByGroupIds(Collection<Long> groupIds);

    /**
     * Keeps a given filter id only if no group using that filter has any computer linked to it.
     */
    @Query(nativeQuery = true, value = "SELECT DISTINCT pcg.saved_filter_id FROM pg_computer_group pcg WHERE pcg.saved_filter_id IN ?1 " +
            "AND NOT EXISTS (SELECT 1 FROM pg_computer_group pcg2 JOIN pg_computer_to_group pctg ON pcg2.id = pctg.group_id " +
            "WHERE pcg2.saved_filter_id = pcg.saved_filter_id);")
    Set<Long> getEmptyGroupsFiltersByFiltersIds(Collection<Long> filtersIds);

    Set<ComputerGroup> findByStatus(GroupStatus imported);

    int countByStatusIn(List<GroupStatus> status);
    
    @Query(value = "select distinct pcg.id from pg_computer_group pcg", nativeQuery = true)
    Set<Long> findDistinctIds();

    /**
     * The left join also yields groups whose saved_filter_id is null, as well as groups that point
     * to a filter row that no longer exists.
     */
    @Query(value = "select * from pg_computer_group g left outer join saved_filters sff on g.saved_filter_id=sff.id where sff.id is null;", nativeQuery = true)
    Set<ComputerGroup> findDisconnectedGroups();  
}
