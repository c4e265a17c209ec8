package com.branovia.pg.patchlimit.services;

import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Counts, for one computer group, the update statuses of the patches its compliance rules require
 * (failed ones as FAILED). The patches each rule requires are loaded once and can be handed on to
 * the mapper of the next group.
 */
public class PatchLimitationMapper {

    private final Collection<Long> ruleIds;
    private final Function<Long, Set<Long>> requiredPatchIdsLoader;
    private final Map<Long, Set<Long>> requiredPatchIdsByRule = new HashMap<>();
    private final Map<EndpointUpdateStatus, Integer> counters = new EnumMap<>(EndpointUpdateStatus.class);
    private Set<Long> requiredPatchIds;

    public PatchLimitationMapper(Collection<Long> ruleIds, Function<Long, Set<Long>> requiredPatchIdsLoader) {
        this.ruleIds = ruleIds;
        this.requiredPatchIdsLoader = requiredPatchIdsLoader;
    }

    /** Takes over the rule patches the previous mapper loaded already; null gives nothing. */
    public void copyData(PatchLimitationMapper previous) {
        if (previous != null) {
            previous.requiredPatchIdsByRule.forEach(requiredPatchIdsByRule::putIfAbsent);
        }
    }

    public void testStatusForRule(ComputerUpdateStatusDataDto status) {
        if (requiredPatchIds().contains(status.getUpdateId())) {
            counters.merge(status.hasFailure() ? EndpointUpdateStatus.FAILED : status.getStatus(), 1, Integer::sum);
        }
    }

    public Map<EndpointUpdateStatus, Integer> getCounters() {
        return Collections.unmodifiableMap(counters);
    }

    private Set<Long> requiredPatchIds() {
        if (requiredPatchIds == null) {
            requiredPatchIds = new HashSet<>();
            for (Long ruleId : ruleIds) {
                requiredPatchIds.addAll(requiredPatchIdsByRule.computeIfAbsent(ruleId, requiredPatchIdsLoader));
            }
        }
        return requiredPatchIds;
    }
}
