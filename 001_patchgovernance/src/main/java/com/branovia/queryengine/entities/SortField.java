package com.branovia.queryengine.entities;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One sort key of a query: a search field name and its direction.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class SortField {
    private final String fieldName;
    private final SortDirection direction;
}
