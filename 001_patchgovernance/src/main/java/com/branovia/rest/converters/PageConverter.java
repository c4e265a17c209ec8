/*
 * Builds the paged response of a list route from a search result. toDto maps each row with the
 * caller's function through getContent, then hands the rows to toDtoWithContent, which adds the
 * result's total and field facets.
 */
package com.branovia.rest.converters;

import com.branovia.dtos.PageDto;
import com.branovia.queryengine.entities.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * Turns search results into the PageDto of a list route.
 */
@Component
public class PageConverter {

    public <T, D> PageDto<D> toDto(SearchResult<T> searchResult, Function<? super T, ? extends D> converter) {
        return toDtoWithContent(searchResult, getContent(searchResult.getResults(), converter));
    }

    /** The total and facets of the search result with the given rows as content. */
    public <D> PageDto<D> toDtoWithContent(SearchResult<?> searchResult, List<D> content) {
        // A null content becomes an empty list. The facets are copied into a new list, so later
        // changes to the page's list do not touch the search result.
        return new PageDto<D>()
                .setContent(content == null ? new ArrayList<>() : content)
                .setTotal(searchResult.getTotal())
                .setFieldFacets(new ArrayList<>(searchResult.getFieldFacets()));
    }

    public <T, D> List<D> getContent(Collection<? extends T> entities, Function<? super T, ? extends D> converter) {
        // The list is sized to the input. A null collection gives an empty list and the converter
        // is never called.
        List<D> content = new ArrayList<>(entities == null ? 0 : entities.size());
        if (entities != null) {
            for (T entity : entities)
                content.add(converter.apply(entity));
        }
        return content;
    }
}
