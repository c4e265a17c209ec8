package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A search request for the query engine: the filter, the sort keys, and the page as offset and
 * limit (a limit of zero or less means no limit).
 */
@Getter
@EqualsAndHashCode
@ToString
public class JsonQuery {

    private static final JsonQuery NONE = new JsonQuery(new Filter("{}"), true);

    private final Filter filter;
    @Setter
    @Accessors(chain = true)
    private int offset;
    @Setter
    @Accessors(chain = true)
    private int limit = -1;
    @Setter
    @Accessors(chain = true)
    private List<SortField> sortFields = new ArrayList<>();
    /** Only NONE has it: a query that matches nothing. */
    private final boolean none;

    public JsonQuery(Filter filter) {
        this(filter, false);
    }

    private JsonQuery(Filter filter, boolean none) {
        this.filter = filter == null ? new Filter("{}") : filter;
        this.none = none;
    }

    /** The one query that matches nothing; callers compare against it by identity. */
    public static JsonQuery none() {
        return NONE;
    }

    /** A new query that matches everything, unsorted and unpaged. */
    public static JsonQuery all() {
        return new JsonQuery(new Filter("{}"));
    }
}
