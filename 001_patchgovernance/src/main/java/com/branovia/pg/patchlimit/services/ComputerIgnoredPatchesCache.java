package com.branovia.pg.patchlimit.services;

import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether a patch is ignored on a computer: a patch compliance rule applies to one of the
 * computer's smart groups and none of the applying rules requires the patch. Within one pass over
 * a computer's statuses (setLockBySavedFilters ... clear, on the same thread) the smart groups are
 * fixed and the required patches are read once.
 */
@Component
public class ComputerIgnoredPatchesCache {

    @Autowired
    private PatchLimitationRulesService rulesService;

    private final ThreadLocal<Set<Long>> lockedSavedFilterIds = new ThreadLocal<>();
    private final ThreadLocal<Map<Set<Long>, Optional<Set<Long>>>> requiredBySavedFilters =
            ThreadLocal.withInitial(HashMap::new);

    /** Fixes the smart groups used for the following checks on this thread until clear(). */
    public void setLockBySavedFilters(Collection<SavedFilter> savedFilters) {
        lockedSavedFilterIds.set(savedFilterIds(savedFilters));
    }

    public void clear() {
        lockedSavedFilterIds.remove();
        requiredBySavedFilters.remove();
    }

    public boolean isPatchIgnored(PgComputer computer, UpdatePatch patch) {
        Set<Long> savedFilterIds = lockedSavedFilterIds.get();
        if (savedFilterIds == null) {
            savedFilterIds = savedFilterIds(computer.getGroups().stream().map(ComputerGroup::getSavedFilter)
                    .collect(Collectors.toList()));
        }
        final Optional<Set<Long>> required = requiredBySavedFilters.get().computeIfAbsent(savedFilterIds,
                ids -> Optional.ofNullable(rulesService.findRequiredPatchIds(ids)));
        return required.isPresent() && !required.get().contains(patch.getId());
    }

    /** The status an ignored patch gets instead: MISSING becomes IGNORED_MISSING, the rest stay. */
    public EndpointUpdateStatus getIgnoredCounterpart(EndpointUpdateStatus status) {
        return status == EndpointUpdateStatus.MISSING ? EndpointUpdateStatus.IGNORED_MISSING : status;
    }

    /** Sets the status, or its ignored counterpart when the patch is ignored on the computer. */
    public ComputerUpdateStatus setStatusConsideringIgnored(ComputerUpdateStatus updateStatus, EndpointUpdateStatus status) {
        return updateStatus.setStatus(isPatchIgnored(updateStatus.getComputer(), updateStatus.getUpdate())
                ? getIgnoredCounterpart(status) : status);
    }

    private static Set<Long> savedFilterIds(Collection<SavedFilter> savedFilters) {
        return savedFilters.stream().filter(Objects::nonNull).map(SavedFilter::getId).collect(Collectors.toSet());
    }
}
