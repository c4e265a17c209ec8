/*
 * Declares reads of PgComputer records by id, by groups and by endpoint server ids, returning
 * entities, ids or a count.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PgComputerReadService {

    PgComputer readById(Long id);
    List<PgComputer> readByIds(Collection<Long> ids);
    List<PgComputer> getComputersByGroups(Collection<ComputerGroup> groups);
    List<Long> getComputerIdsByGroups(Collection<ComputerGroup> groups);
    Set<Long> getEndpointIdsByGroups(Collection<ComputerGroup> groups);
    Set<Long> readIdsByEndpointServerIds(Collection<Long> endpointServerIds);
    /**
     * The parser and updateStatuses flags of FetchComputerComponentsCfg choose which lazy
     * associations this read loads.
     */
    PgComputer getComputer(Long id, FetchComputerComponentsCfg f);
    long countComputersByGroups(Collection<ComputerGroup> groups);
}
