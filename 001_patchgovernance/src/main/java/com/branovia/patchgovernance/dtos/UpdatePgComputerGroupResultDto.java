/*
 * Builds the assign-groups response from an UpdatePgComputerGroupResult. The group and
 * skipped-computer collections become name lists and the updated collection becomes its size, with
 * any null collection treated as empty.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

// Response of assigning groups: the groups, the computers skipped for an active workflow, the number updated.
@Getter
public class UpdatePgComputerGroupResultDto {
    private final List<String> groupNames;
    private final List<String> activeNames;
    private final int updatedCnt;

    public UpdatePgComputerGroupResultDto(UpdatePgComputerGroupResult result) {
        // Group names come from ComputerGroup.getName, in the collection's iteration order.
        this.groupNames = names(result.getComputerGroup(), ComputerGroup::getName);
        this.activeNames = names(result.getFromActiveWorkflow(), PgComputer::getEndpointName);
        // A null updated collection counts as 0 instead of throwing.
        this.updatedCnt = result.getUpdated() == null ? 0 : result.getUpdated().size();
    }

    /**
     * Maps each item through name into a new list. A null collection gives the immutable
     * Collections.emptyList() instead.
     */
    private static <T> List<String> names(Collection<T> items, Function<T, String> name) {
        return items == null ? Collections.emptyList() : items.stream().map(name).collect(Collectors.toList());
    }
}
