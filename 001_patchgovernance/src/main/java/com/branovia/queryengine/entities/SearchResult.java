/*
 * Holds one page of matches with the overall match count and per-field facets; the constructor
 * turns a null results or facets list into an empty one, so the getters never return null.
 */
package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * One page of query results with the total number of matches and optional facets.
 */
@Getter
public class SearchResult<T> {

    private final List<T> results;
    private final long total;
    private final List<FieldFacet> fieldFacets;

    public SearchResult(List<T> results, long total) {
        this(results, total, Collections.emptyList());
    }

    public SearchResult(List<T> results, long total, List<FieldFacet> fieldFacets) {
        this.results = results == null ? new ArrayList<>() : results;
        this.total = total;
        this.fieldFacets = fieldFacets == null ? Collections.emptyList() : fieldFacets;
    }

    /**
     * A result with no rows, total 0 and no facets; executeQuery returns it when the query reports
     * isNone, without touching the database.
     */
    public static <T> SearchResult<T> empty() {
        return new SearchResult<>(new ArrayList<>(), 0L);
    }
}
