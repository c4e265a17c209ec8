package com.branovia.utils;

import com.branovia.queryengine.entities.JsonQuery;

import org.springframework.stereotype.Component;

// Conditions shared by the computer searches, added to a query as mongo-style sub-queries.
@Component
public class MongoStyleCommonQueries {

    static final String NOT_DELETED = "{\"deleted\":{\"$eq\":false}}";
    static final String MANAGED_ONLY =
            "{\"managedBy\":{\"$ne\":\"" + ComputerManagement.VULNERABILITY_PARSER.name() + "\"}}";

    /**
     * Restricts the query in place to computers not deleted and, with {@code managedOnly}, to
     * computers the program manages (not those known only from a vulnerability scanner); returns
     * the same query.
     */
    public JsonQuery buildSearchComputersQuery(JsonQuery jsonQuery, boolean managedOnly) {
        if (managedOnly) {
            jsonQuery.getFilter().addSubQueries(NOT_DELETED, MANAGED_ONLY);
        } else {
            jsonQuery.getFilter().addSubQueries(NOT_DELETED);
        }
        return jsonQuery;
    }
}
