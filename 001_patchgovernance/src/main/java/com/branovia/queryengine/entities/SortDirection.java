/*
 * Sort direction of one key; the engine treats null as ascending.
 */
package com.branovia.queryengine.entities;

public enum SortDirection {
    ASCENDING,
    DESCENDING
}
