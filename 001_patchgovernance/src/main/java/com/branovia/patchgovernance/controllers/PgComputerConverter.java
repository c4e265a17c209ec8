/*
 * Converts a PgComputer into a PgComputerDto, taking the host name, IPs and tags from the linked
 * endpoint server when there is one, and the computer's own address and domain name otherwise. The
 * group statuses are filtered against the caller's UserEndpointsScope, so the DTO lists only the
 * groups that scope allows.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.patchgovernance.dtos.PgComputerDto;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PgComputerConverter {

    public PgComputerDto toDto(PgComputer pgComputer, UserEndpointsScope groupScope) {
        Set<ComputerToGroupStatus> groups = pgComputer.getGroupStatuses();
        EndpointServer endpointServer = pgComputer.getEndpointServer();
        String ip, hostName;
        // tagNames stays null, not empty, when there is no endpoint server or the server has no
        // tag set.
        List<String> tagNames = null;
        if(endpointServer != null) {
            List<String> ips = endpointServer.getIps();
            ip = ips == null? null : StringUtils.join(ips, ",");
            hostName = endpointServer.getHostName();
            Set<Tag> tags = endpointServer.getTags();
            if(tags != null) {
                tagNames = tags.stream().map(Tag::getName).collect(Collectors.toList());
            }
        }
        else {
            // Without a server, no tags are set, and the ip and host name come from the computer
            // record itself.
            ip = pgComputer.getIpAddress();
            hostName = pgComputer.getFullDomainName();
        }
        PgComputerDto computerDto = new PgComputerDto()
                        .setId(pgComputer.getId())
                        .setName(pgComputer.getEndpointName())
                        .setHostname(hostName)
                        .setIp(ip)
                        .setOs(pgComputer.getOsName().getName())
                        .setManagedBy(pgComputer.getComputerManagement())
                        .setTagNames(tagNames)
                        .setGroupStatus(pgComputer.getGroupStatus());

        // Each group status maps to a GroupDto or to null, and the nulls are removed below. Groups
        // with no saved filter are always dropped.
        computerDto.setGroups(groups.stream().map(cgs -> {
                            ComputerGroup group = cgs.getGroup();
                            SavedFilter savedFilter = group.getSavedFilter();
                            if (savedFilter == null) {
                                return null;
                            }
                            // Only groups visible within the user's scope are included
                            if(groupScope.managesSmartGroups() && savedFilter.getType() == SavedFilterType.GLOBAL
                                    || groupScope.getUserId() == savedFilter.getCreator().getId()
                                    || groupScope.getSavedFilters().contains(savedFilter.getId())
                            ){
                                // This is reached when any of three conditions holds: the scope
                                // manages smart groups and the filter is GLOBAL, the filter
                                // creator's id compares equal (==) to the scope's user id, or the
                                // scope's saved filters contain the filter id. managed is true
                                // only for WSUS-sourced groups, and origin is the source enum's
                                // name.
                                return  new PgComputerDto.GroupDto()
                                        .setId(group.getId())
                                        .setName(savedFilter.getName())
                                        .setManaged(ComputerGroupSource.WSUS == group.getSource())
                                        .setOrigin(group.getSource().name())
                                        .setStatus(cgs.getStatus());
                            }
                            // A group outside the user's scope is returned as null here, so it is
                            // dropped from the list rather than failing the conversion.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
        );

        return computerDto;
    }
}
