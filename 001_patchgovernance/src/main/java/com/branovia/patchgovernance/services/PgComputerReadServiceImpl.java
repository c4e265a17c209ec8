/*
 * Reads PgComputer entities and their ids through PgComputerRepository, by id, group, endpoint
 * server or maintenance window. Most methods return an empty list, an empty set, zero or false for
 * a null or empty input collection without querying. Group-based id queries pass group ids rather
 * than entities. getComputer can force chosen child collections to load before it returns.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.repositories.PgComputerRepository;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PgComputerReadServiceImpl implements PgComputerReadService {
    @Autowired
    private PgComputerRepository computerRepository;

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public PgComputer readById(Long id) {
        // Null when no computer has this id.
        return computerRepository.findById(id).orElse(null);
    }

    @Override
    public List<PgComputer> readByIds(Collection<Long> ids) {
        // CollectionUtils.isEmpty treats null as empty, so a null id collection also gives an
        // empty list.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        return computerRepository.findAllById(ids);
    }

    @Override
    @Measure
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> getComputersByGroups(Collection<ComputerGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        // Returns whole entities, whereas getComputerIdsByGroups returns only distinct ids.
        return computerRepository.findByGroupIn(groups);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Long> getComputerIdsByGroups(Collection<ComputerGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        // Each id the query returns is converted to a Long with JpaUtil.castToLong.
        return computerRepository.findDistinctIdsByGroupIn(groups.stream().map(ComputerGroup::getId).collect(Collectors.toList()))
                .stream().map(JpaUtil::castToLong)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> getEndpointIdsByGroups(Collection<ComputerGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptySet();
        }
        return computerRepository.findDistinctEndpointIdsByGroupIn(groups.stream().map(ComputerGroup::getId).collect(Collectors.toList()));
    }

    @Override
    public Set<Long> readIdsByEndpointServerIds(Collection<Long> endpointServerIds) {
        if (CollectionUtils.isEmpty(endpointServerIds)) {
            return Collections.emptySet();
        }

        return this.computerRepository.findIdsByEndpointServerIds(endpointServerIds);
    }

    /**
     * maintenanceWindow is dereferenced only after the empty check, so a null window passes only
     * when groups is empty.
     */
    public List<Long> getComputerIdsByGroupsAndMaintenanceWindowNot(Collection<ComputerGroup> groups, MaintenanceWindow maintenanceWindow) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        return computerRepository.findDistinctIdsByGroupInAndMaintenanceWindowIdNot(groups.stream().map(ComputerGroup::getId).collect(Collectors.toList()), maintenanceWindow.getId())
                .stream().map(JpaUtil::castToLong)
                .collect(Collectors.toList());
    }
    
    @Transactional(readOnly = true)
	@PermitAll
    public long countComputersByGroups(Collection<ComputerGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return 0L;
        }
        return computerRepository.countByGroupIn(groups);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputerGroupInfoRepositoryDto> getComputersGroupInfoByGroupIds(List<Long> groupIds) {
        // Unlike the other group queries, this one has no empty check and hands groupIds straight
        // to the repository.
        return computerRepository.findAllGroupInfoByGroupIds(groupIds);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public PgComputer getComputer(Long id, FetchComputerComponentsCfg f) {
        // A missing computer gives null, and bringData then does nothing.
        PgComputer computer = computerRepository.findById(id).orElse(null);
        bringData(computer, f);
        return computer;
    }

    public boolean hasAnyWsusComputersInGroups(List<ComputerGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return false;
        }
        // The WSUS discovery source type is passed as its enum name string.
        return computerRepository.existsByGroupIdsAndDiscoverySourceType(
                groups.stream().map(ComputerGroup::getId).collect(Collectors.toList()),
                DiscoverySourceType.WSUS.name());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<PgComputer> findByGroupInAndMaintenanceWindowNotAndIdNotIn(Set<ComputerGroup> groups,
            MaintenanceWindow maintenanceWindow, List<Long> computerIdsNotChange) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        // Only groups is checked for emptiness; computerIdsNotChange is passed through as it is.
        return computerRepository.findByGroupInAndMaintenanceWindowNotAndIdNotIn(groups, maintenanceWindow, computerIdsNotChange);
    }

    /**
     * Calling size() on each requested collection makes it load while getComputer's read-only
     * transaction is still open, so callers can use it afterwards. A null config or a null
     * computer skips this.
     */
    private void bringData(PgComputer computer, FetchComputerComponentsCfg f) {
        if (f == null || computer == null) {
            return;
        }

        if (f.parser) {
            computer.getParsers().size();
        }
        if (f.updateStatuses) {
            computer.getUpdateStatuses().size();
        }
    }
}
