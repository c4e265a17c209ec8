/*
 * Holds one field's facet: its name and a list of value-count pairs in the order added.
 */
package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Counts of the matching rows per value of one field.
 */
@Getter
@Setter
public class FieldFacet {

    private String name;
    private final List<FacetValue> values = new ArrayList<>();

    /**
     * Appends rather than merges, so adding the same value twice gives two entries; returns this
     * for chaining.
     */
    public FieldFacet addValue(Object value, long count) {
        values.add(new FacetValue(value, count));
        return this;
    }

    @Getter
    @AllArgsConstructor
    public static class FacetValue {
        private final Object value;
        private final long count;
    }
}
