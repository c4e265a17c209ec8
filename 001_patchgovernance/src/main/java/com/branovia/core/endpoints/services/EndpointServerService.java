package com.branovia.core.endpoints.services;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.endpoints.repositories.EndpointServerRepository;
import com.branovia.core.tags.repositories.TagRepository;
import com.branovia.event.EndpointServerTagChangeEvent;
import com.branovia.event.EventType;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.VLinkState;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads the endpoint servers the platform discovered; changes their tags and attributes. */
@Service
public class EndpointServerService {

    private final EndpointServerRepository repository;
    private final TagRepository tagRepository;
    private final QueryEngineService queryEngineService;
    private final ApplicationEventPublisher eventPublisher;

    public EndpointServerService(EndpointServerRepository repository, TagRepository tagRepository,
                                 QueryEngineService queryEngineService, ApplicationEventPublisher eventPublisher) {
        this.repository = repository;
        this.tagRepository = tagRepository;
        this.queryEngineService = queryEngineService;
        this.eventPublisher = eventPublisher;
    }

    /** The endpoint with the id, whoever asks; null when there is none. */
    @Transactional(readOnly = true)
    public EndpointServer readNotSecured(Long id) {
        return id == null ? null : repository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    public List<EndpointServer> readAll() {
        return repository.findAll();
    }

    @Transactional(readOnly = true)
    public List<EndpointServer> readByIdIn(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return repository.findAllById(ids);
    }

    /** Ids of the endpoints matching the query. */
    @Transactional(readOnly = true)
    public List<Long> readIds(JsonQuery query) {
        return queryEngineService.executeQuery(EndpointServer.class, query).getResults().stream()
                .map(EndpointServer::getId)
                .collect(Collectors.toList());
    }

    /** Ids of the endpoints no pg computer points at. */
    @Transactional(readOnly = true)
    public Set<Long> findOrphanEndpointServerIds() {
        return repository.findOrphanIds().stream().map(Number::longValue).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Ids of the endpoints that have no discovery source or one of another type. */
    @Transactional(readOnly = true)
    public List<Long> readDiscoverySourceTypeNotEqual(DiscoverySourceType type) {
        return repository.findIdsByDiscoverySourceTypeNot(type);
    }

    /** Endpoints with a connected agent whose name, DNS name, host name or an address is the value. */
    @Transactional(readOnly = true)
    public List<EndpointServer> readConnectedEndpointByNameOrDnsnameOrHostnameOrIp(String nameOrIp) {
        if (StringUtils.isBlank(nameOrIp)) {
            return Collections.emptyList();
        }
        return repository.findByStateAndNameOrDnsNameOrHostNameOrIp(nameOrIp.trim(), VLinkState.CONNECTED);
    }

    /**
     * Endpoints whose host name equals the name, or is a beginning of it, or begins with it,
     * ignoring case ("web01" matches "web01.example.com" and the other way round).
     */
    @Transactional(readOnly = true)
    public List<EndpointServer> findMatchByHostname(String hostName) {
        if (StringUtils.isBlank(hostName)) {
            return Collections.emptyList();
        }
        return repository.findByHostNamePrefixMatch(hostName.trim().toLowerCase(Locale.ROOT));
    }

    /** Like {@link #findMatchByHostname(String)}, on the DNS names. */
    @Transactional(readOnly = true)
    public List<EndpointServer> findMatchByDnsName(String dnsName) {
        if (StringUtils.isBlank(dnsName)) {
            return Collections.emptyList();
        }
        return repository.findByDnsNamePrefixMatch(dnsName.trim().toLowerCase(Locale.ROOT));
    }

    /** Puts the default patching group attribute on the endpoints. */
    @Transactional
    public void setDefaultGroupAttribute(List<Long> endpointIds) {
        for (EndpointServer endpointServer : readByIdIn(endpointIds)) {
            endpointServer.addAttribute(EndpointAttribute.groupAttr().setValue(SmartGroupService.DEFAULT_GROUP_NAME));
        }
    }

    /**
     * Adds and removes tags (by id) on the endpoints the filter selects; with replace, each
     * endpoint keeps only the added tags. Each endpoint whose tags changed is announced with an
     * EndpointServerTagChangeEvent per direction (ADD, DELETE).
     */
    @Transactional
    public void updateTags(Filter filter, boolean replace, Long[] addTagIds, Long[] removeTagIds) {
        List<Tag> toAdd = readTags(addTagIds);
        List<Tag> toRemove = readTags(removeTagIds);
        for (EndpointServer endpointServer : queryEngineService.executeQuery(EndpointServer.class, new JsonQuery(filter)).getResults()) {
            Set<Tag> tags = endpointServer.getTags();
            Set<Tag> added = new HashSet<>();
            Set<Tag> removed = new HashSet<>();
            if (replace) {
                for (Tag tag : new HashSet<>(tags)) {
                    if (!toAdd.contains(tag) && tags.remove(tag)) {
                        removed.add(tag);
                    }
                }
            }
            for (Tag tag : toRemove) {
                if (tags.remove(tag)) {
                    removed.add(tag);
                }
            }
            for (Tag tag : toAdd) {
                if (tags.add(tag)) {
                    added.add(tag);
                }
            }
            publishTagChange(endpointServer, added, EventType.ADD);
            publishTagChange(endpointServer, removed, EventType.DELETE);
        }
    }

    private List<Tag> readTags(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        return tagRepository.findAllById(Arrays.asList(ids));
    }

    private void publishTagChange(EndpointServer endpointServer, Set<Tag> tags, EventType type) {
        if (!tags.isEmpty()) {
            eventPublisher.publishEvent(new EndpointServerTagChangeEvent(this).setTags(tags).setObject(endpointServer).setType(type));
        }
    }
}
