package com.branovia.core.filters.repositories;

import com.branovia.model.SavedFilter;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SavedFilterRepository extends JpaRepository<SavedFilter, Long> {

    /**
     * The entity graph loads computerGroups in the same query, so the groups can be read outside
     * the transaction; results are sorted by ascending id.
     */
    @EntityGraph(attributePaths = "computerGroups")
    List<SavedFilter> findAllByOrderByIdAsc();
}
