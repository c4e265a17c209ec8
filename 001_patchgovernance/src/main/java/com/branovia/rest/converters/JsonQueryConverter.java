/*
 * Turns a route's filter string and optional paging into a JsonQuery. The filter string and any
 * sub-queries go into its Filter. The page number and size become offset and limit, and the sort
 * string becomes an ordered list of sort fields.
 */
package com.branovia.rest.converters;

import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Builds a JsonQuery from a route's query parameter and its paging: offset = page * size,
 * limit = size (zero or less: no limit), sort "a:asc,b:desc" into sort fields (ascending unless
 * "desc").
 */
@Component
public class JsonQueryConverter {

    public JsonQuery toJsonQuery(String query) {
        return new JsonQuery(new Filter(query));
    }

    public JsonQuery toJsonQuery(PageRequestDto pageRequest, String query, String... subQueries) {
        JsonQuery jsonQuery = toJsonQuery(query);
        jsonQuery.getFilter().addSubQueries(subQueries);
        // Without paging, no limit, offset or sort is set.
        if (pageRequest == null)
            return jsonQuery;

        int size = pageRequest.getSize();
        // Page 2 with size 20 gives limit 20 and offset 40, and a negative page counts as page 0;
        // a size of zero or less leaves limit and offset unset, but the sort still applies.
        if (size > 0)
            jsonQuery.setLimit(size).setOffset(Math.max(pageRequest.getPage(), 0) * size);
        return jsonQuery.setSortFields(toSortFields(pageRequest.getSort()));
    }

    private static List<SortField> toSortFields(String sort) {
        List<SortField> sortFields = new ArrayList<>();
        if (sort == null)
            return sortFields;
        // Splits on commas, then on a colon, skipping items with no name, as in "a,,b" or ":desc";
        // any direction other than desc, ignoring case, is ascending, so "name:DESC, id" gives
        // name descending then id ascending.
        for (String item : sort.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts[0].trim().isEmpty())
                continue;
            boolean descending = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim());
            sortFields.add(new SortField(parts[0].trim(), descending ? SortDirection.DESCENDING : SortDirection.ASCENDING));
        }
        return sortFields;
    }
}
