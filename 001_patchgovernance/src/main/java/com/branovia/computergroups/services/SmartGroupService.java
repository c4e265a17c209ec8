/*
 * Handles smart groups, which are saved filters, and their computer groups through the JPA entity
 * manager. The default for-patching group is looked up by name and created when missing. Tags-only
 * smart group queries are parsed from JSON into Tag entities, creating tags as needed. Lookups
 * that could match several rows are ordered by id and take the first. updateWsusGroups moves WSUS
 * computers from INTERNAL to WSUS computer groups, and removeWsusServersGroupAttrExcluding strips
 * the WSUS-servers attribute from endpoints outside the keep set.
 */
package com.branovia.computergroups.services;

import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointAttribute;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Smart groups (saved filters) and the computer groups that hold their computers: an INTERNAL one,
 * and a WSUS one for computers discovered through WSUS.
 */
@Service
public class SmartGroupService {

    public static final String DEFAULT_GROUP_NAME = "Default for Patching";
    /** The group attribute that puts the endpoints of WSUS servers into their smart group. */
    public static final String WSUS_SERVERS_GROUP_NAME = "WSUS Servers";

    /**
     * A static mapper is shared by all calls; it is only used to read trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Any of these field names counts as a condition on tags.
     */
    private static final Set<String> TAG_FIELDS = new HashSet<>(Arrays.asList("tagName", "tags", "tag"));

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private SystemUserService systemUserService;
    /**
     * The lazy proxy resolves the WSUS server service only at first use.
     */
    @Autowired
    @Lazy
    private PgWsusServerService wsusServerService;

    @Transactional(readOnly = true)
    public List<SavedFilter> findGroupsByIdIn(Long[] ids) {
        // A null or empty array returns at once, without running a query with an empty IN list.
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        return em.createQuery("select f from SavedFilter f where f.id in :ids order by f.id", SavedFilter.class)
                .setParameter("ids", Arrays.asList(ids)).getResultList();
    }

    /**
     * The smart group every computer without a public for-patching group falls into: a global
     * for-patching filter on the endpoints' group attribute. Created (by the creator, the system
     * user when null) when missing.
     */
    @Transactional
    public SavedFilter getOrCreateDefaultGroup(AppUser creator) {
        // Ordering by id makes the oldest group win when several share the name.
        final List<SavedFilter> found = em.createQuery(
                "select f from SavedFilter f where f.name = :name order by f.id", SavedFilter.class)
                .setParameter("name", DEFAULT_GROUP_NAME).getResultList();
        if (!found.isEmpty()) {
            return found.get(0);
        }
        final SavedFilter filter = new SavedFilter()
                .setName(DEFAULT_GROUP_NAME)
                .setType(SavedFilterType.GLOBAL)
                .setForPatching(true)
                .setStatus(GroupStatus.READY)
                .setCreator(creator == null ? systemUserService.readSystemUser() : creator)
                .setFilters(String.format("{\"attribute\":{\"$eq\":\"%s=%s\"}}", EndpointAttribute.GROUP, DEFAULT_GROUP_NAME));
        em.persist(filter);
        logger.info("Created the smart group '{}'", DEFAULT_GROUP_NAME);
        return filter;
    }

    /**
     * The tags a tags-only smart group selects (missing tags are created), or null when its query
     * has conditions on other fields.
     */
    @Transactional
    public List<Tag> extractTags(SavedFilter smartGroup) {
        final String filters = smartGroup.getFilters();
        // An empty query yields an empty list, which is not null, so it still counts as tags-only.
        if (filters == null || filters.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // Insertion order is kept and duplicates are dropped. The number 5 and the string "5" stay
        // distinct, because one is looked up as an id and the other as a name.
        final Set<Object> values = new LinkedHashSet<>();
        try {
            if (!collectTagValues(MAPPER.readTree(filters), values)) {
                return null;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("The query of smart group '" + smartGroup.getName() + "' is not JSON", e);
        }
        final List<Tag> tags = new ArrayList<>();
        for (Object value : values) {
            // Numbers are tag ids, and an unknown id is silently skipped.
            if (value instanceof Long) {
                final Tag tag = em.find(Tag.class, value);
                if (tag != null) {
                    tags.add(tag);
                }
            } else {
                // Strings are tag names. The first match by id is used; a missing name becomes a
                // new tag with USER source.
                final List<Tag> byName = em.createQuery("select t from Tag t where t.name = :name order by t.id", Tag.class)
                        .setParameter("name", value).getResultList();
                if (byName.isEmpty()) {
                    final Tag tag = new Tag().setName((String) value).setSource(TagSource.USER);
                    em.persist(tag);
                    tags.add(tag);
                } else {
                    tags.add(byName.get(0));
                }
            }
        }
        return tags;
    }

    /** False when the node has a condition on a field other than tags. */
    private static boolean collectTagValues(JsonNode node, Set<Object> values) {
        // A node that is not an object has no fields, so it passes as true. For example,
        // {"$or":[{"tags":{"$in":[3,"prod"]}},{"tag":"db"}]} collects 3, "prod" and "db", while
        // {"tags":{"$eq":1},"os":"win"} returns false.
        final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            final Map.Entry<String, JsonNode> field = fields.next();
            final String name = field.getKey();
            final JsonNode value = field.getValue();
            if ("$and".equals(name) || "$or".equals(name)) {
                for (JsonNode part : value) {
                    // One non-tag condition anywhere in an $and or $or part makes the whole query
                    // non-tags-only.
                    if (!collectTagValues(part, values)) {
                        return false;
                    }
                }
            } else if (TAG_FIELDS.contains(name)) {
                if (value.isObject()) {
                    final JsonNode eq = value.get("$eq");
                    final JsonNode in = value.get("$in");
                    // An operator object with neither $eq nor $in, such as $ne, cannot be turned
                    // into a tag list.
                    if (eq == null && in == null) {
                        return false;
                    }
                    addValue(eq, values);
                    if (in != null) {
                        in.forEach(v -> addValue(v, values));
                    }
                } else {
                    // A bare value such as "tag":"db" counts as an equality.
                    addValue(value, values);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private static void addValue(JsonNode value, Set<Object> values) {
        if (value == null || value.isNull()) {
            return;
        }
        // Numbers are stored as Long ids and everything else as text names.
        values.add(value.isNumber() ? value.asLong() : value.asText());
    }

    @Transactional
    public ComputerGroup loadOrCreateInternalGroupFor(SavedFilter smartGroup, boolean createIfNotExists) {
        return loadOrCreateGroup(smartGroup, ComputerGroupSource.INTERNAL, createIfNotExists);
    }

    @Transactional
    public ComputerGroup loadOrCreateWsusGroupFor(SavedFilter smartGroup, boolean createIfNotExists) {
        return loadOrCreateGroup(smartGroup, ComputerGroupSource.WSUS, createIfNotExists);
    }

    /**
     * Returns the oldest group of the source by id. When none exists and create is false, it
     * returns null.
     */
    private ComputerGroup loadOrCreateGroup(SavedFilter smartGroup, ComputerGroupSource source, boolean create) {
        final List<ComputerGroup> found = em.createQuery(
                "select g from ComputerGroup g where g.savedFilter = :filter and g.source = :source order by g.id",
                ComputerGroup.class)
                .setParameter("filter", smartGroup).setParameter("source", source).getResultList();
        if (!found.isEmpty()) {
            return found.get(0);
        }
        if (!create) {
            return null;
        }
        final ComputerGroup group = new ComputerGroup()
                .setName(smartGroup.getName())
                .setSource(source)
                .setStatus(GroupStatus.READY)
                .setSavedFilter(smartGroup);
        em.persist(group);
        // Adding the group to the in-memory collection lets later code in the same transaction see
        // it without a reload.
        smartGroup.getComputerGroups().add(group);
        logger.info("Created {} computer group for smart group '{}'", source, smartGroup.getName());
        return group;
    }

    /**
     * Moves WSUS-discovered computers from the INTERNAL groups of their for-patching smart groups
     * to the WSUS groups of the same smart groups (created when missing).
     */
    @Transactional
    public void updateWsusGroups(Collection<PgComputer> wsusComputers) {
        final Map<Long, ComputerGroup> wsusGroups = new HashMap<>();
        for (PgComputer computer : wsusComputers) {
            // Detached computers are re-read by id, and ones no longer in the database are
            // skipped.
            final PgComputer managed = em.contains(computer) ? computer : em.find(PgComputer.class, computer.getId());
            if (managed == null) {
                continue;
            }
            // The loop runs over a copy because removeGroup and addGroup change the computer's
            // group collection.
            for (ComputerGroup group : new ArrayList<>(managed.getGroups())) {
                final SavedFilter filter = group.getSavedFilter();
                // Only INTERNAL groups of for-patching filters move; a null forPatching flag
                // counts as false.
                if (group.getSource() == ComputerGroupSource.INTERNAL && filter != null
                        && Boolean.TRUE.equals(filter.getForPatching())) {
                    // The map caches one WSUS group per smart group id, so the group is looked up
                    // or created once per call even across many computers.
                    final ComputerGroup wsusGroup = wsusGroups.computeIfAbsent(filter.getId(), id -> loadOrCreateWsusGroupFor(filter, true));
                    managed.removeGroup(group);
                    managed.addGroup(wsusGroup);
                    logger.info("Computer {} moved to WSUS group of smart group '{}'", managed, filter.getName());
                }
            }
        }
    }

    /**
     * Takes the WSUS-servers group attribute off the endpoints that are no longer WSUS servers,
     * except the given endpoint ids.
     */
    @Transactional
    public void removeWsusServersGroupAttrExcluding(Set<Long> excludedEndpointIds) {
        final EndpointAttribute attribute = EndpointAttribute.groupAttr().setValue(WSUS_SERVERS_GROUP_NAME);
        // The caller's set is copied before the ids of all current WSUS server endpoints are added
        // to it.
        final Set<Long> keep = new HashSet<>(excludedEndpointIds);
        keep.addAll(wsusServerService.getAllEndpointServerIds());
        // Distinct is needed because the join over attributes can return one endpoint several
        // times.
        final List<EndpointServer> endpoints = em.createQuery(
                "select distinct e from EndpointServer e join e.attributes a where a.name = :name and a.value = :value",
                EndpointServer.class)
                .setParameter("name", attribute.getName()).setParameter("value", attribute.getValue())
                .getResultList();
        for (EndpointServer endpoint : endpoints) {
            // Kept endpoints are never touched, and the log line is written only when an attribute
            // was actually removed.
            if (!keep.contains(endpoint.getId()) && endpoint.removeAttribute(attribute)) {
                logger.info("Endpoint {} is no longer a WSUS server: group attribute removed", endpoint.getName());
            }
        }
    }
}
