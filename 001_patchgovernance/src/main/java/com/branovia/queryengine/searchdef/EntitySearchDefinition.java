package com.branovia.queryengine.searchdef;

/**
 * Declares the search fields of entity T for the query engine; implementations are Spring beans.
 */
public interface EntitySearchDefinition<T> {

    void define(EntitySearchDefBuilder builder);

    /** Whether values given for this field must be checked against stored data before use. */
    default boolean needValidation(String key) {
        return false;
    }

    /** Rewrites a raw JSON query before it runs, e.g. to turn placeholder fields into real ones. */
    default String transformQuery(String query) {
        return query;
    }
}
