package com.branovia.dtos;

import com.branovia.queryengine.entities.FieldFacet;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One page of a list route: its rows, the total number of matches and any facets.
 */
@Data
@Accessors(chain = true)
public class PageDto<T> {
    private List<T> content = new ArrayList<>();
    private long total;
    private List<FieldFacet> fieldFacets = new ArrayList<>();
}
