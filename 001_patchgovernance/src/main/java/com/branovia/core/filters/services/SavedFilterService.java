/*
 * Reads saved filters in three ways: by id, with optional loading of lazy associations; through
 * the query engine; or as a full list flattened to DTOs that carry only group ids. Every read runs
 * in a read-only transaction, so anything lazy must be loaded inside it.
 */
package com.branovia.core.filters.services;

import com.branovia.core.filters.repositories.SavedFilterRepository;
import com.branovia.core.filters.services.dto.SavedFilterForSmartGroupDto;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads the saved filters (smart groups). */
@Service
public class SavedFilterService {

    private final SavedFilterRepository repository;
    private final QueryEngineService queryEngineService;

    public SavedFilterService(SavedFilterRepository repository, QueryEngineService queryEngineService) {
        this.repository = repository;
        this.queryEngineService = queryEngineService;
    }

    /**
     * The saved filter with the id (null when there is none), with its computer groups and its
     * creator loaded when asked, so they can be read after the transaction.
     */
    @Transactional(readOnly = true)
    public SavedFilter read(Long id, boolean fetchGroups, boolean fetchCreator) {
        // A null id returns null without calling findById, which rejects null.
        SavedFilter savedFilter = id == null ? null : repository.findById(id).orElse(null);
        if (savedFilter != null) {
            if (fetchGroups) {
                // Hibernate.initialize loads the lazy collection now; without it, reading the
                // groups after the transaction ends throws LazyInitializationException.
                Hibernate.initialize(savedFilter.getComputerGroups());
            }
            if (fetchCreator) {
                Hibernate.initialize(savedFilter.getCreator());
            }
        }
        return savedFilter;
    }

    @Transactional(readOnly = true)
    public SearchResult<SavedFilter> search(JsonQuery query) {
        return queryEngineService.executeQuery(SavedFilter.class, query);
    }

    /** All saved filters with the ids of their computer groups. */
    @Transactional(readOnly = true)
    public List<SavedFilterForSmartGroupDto> search() {
        // The groups mapped here were already fetched by the repository's entity graph, so there
        // is no extra query per filter; a filter with no groups gets an empty id list.
        return repository.findAllByOrderByIdAsc().stream()
                .map(sf -> new SavedFilterForSmartGroupDto()
                        .setId(sf.getId())
                        .setName(sf.getName())
                        .setType(sf.getType())
                        .setComputerGroupIds(sf.getComputerGroups().stream().map(ComputerGroup::getId).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
