/*
 * Declares reads of computer groups and saved filters, group lookups limited to the user's scope,
 * mappings from group and filter ids to endpoint ids, and per-group counts of endpoint update
 * statuses.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.pg.patchlimit.services.PatchLimitationMapper;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public interface ComputerGroupsService {

    SavedFilter readSavedFilter(Long id, boolean fetchGroups);
    List<ComputerGroup> read(Collection<Long> ids);
    /**
     * Gives a count per group and per EndpointUpdateStatus. The function returns a
     * PatchLimitationMapper for a Long key, so the caller decides how mappers are built or reused.
     */
    Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> calculateGroupCountersForUpdates(Collection<UpdatePatch> updates, Function<Long, PatchLimitationMapper> patchLimMapperSupplier, Collection<ComputerGroup> groups);
    Set<Long> validateIdsExist(Collection<Long> ids);
    List<ComputerGroup> getComputerGroups(RemediationPlan remediationPlan);
    Set<ComputerGroup> readGroupsByUserScope();
    Set<Long> readGroupsIdsByUserScope();
    Set<Long> getEndpointIdsByGroupIds(Collection<Long> groupIds);
    Set<Long> getEmptyGroupsFiltersByFiltersIds(Collection<Long> filtersIds);
}
