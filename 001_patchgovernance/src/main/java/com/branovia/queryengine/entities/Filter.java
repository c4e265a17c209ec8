package com.branovia.queryengine.entities;

import com.branovia.queryengine.InvalidQueryException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A Mongo-style JSON filter: the main query plus sub-queries that each narrow it further.
 */
@EqualsAndHashCode
@ToString
public class Filter {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern EMPTY_QUERY = Pattern.compile("\\s*(\\{\\s*})?\\s*");
    private static final String AND = "$and";

    private String mainQuery;
    private final List<String> subQueries = new ArrayList<>();

    public Filter(String query) {
        this.mainQuery = query;
    }

    public Filter addSubQueries(String... queries) {
        if (queries != null) {
            for (String query : queries) {
                if (query != null)
                    subQueries.add(query);
            }
        }
        return this;
    }

    /**
     * The main query and the sub-queries as one query. Empty parts ({} or blank) drop out; a
     * single remaining part comes back as written, several are joined in one $and whose items are
     * the parts, with a part's own top-level $and list spliced in. With no part, "{}".
     */
    public String getQuery() {
        return toQuery(UnaryOperator.identity());
    }

    /**
     * Like getQuery, with every part first passed through the given rewrite.
     */
    public String toQuery(UnaryOperator<String> rewrite) {
        List<String> parts = new ArrayList<>();
        for (String part : allParts()) {
            String rewritten = rewrite.apply(part);
            if (!isEmpty(rewritten))
                parts.add(rewritten);
        }
        if (parts.isEmpty())
            return "{}";
        if (parts.size() == 1)
            return parts.get(0);

        ObjectNode combined = MAPPER.createObjectNode();
        ArrayNode items = combined.putArray(AND);
        for (String part : parts) {
            JsonNode node = parse(part);
            JsonNode and = node.size() == 1 ? node.get(AND) : null;
            if (and != null && and.isArray())
                and.forEach(items::add);
            else
                items.add(node);
        }
        try {
            return MAPPER.writeValueAsString(combined);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rewrites the main query and every sub-query in place. */
    public void transform(UnaryOperator<String> rewrite) {
        mainQuery = mainQuery == null ? null : rewrite.apply(mainQuery);
        subQueries.replaceAll(q -> q == null ? null : rewrite.apply(q));
    }

    private List<String> allParts() {
        List<String> parts = new ArrayList<>(subQueries.size() + 1);
        if (mainQuery != null)
            parts.add(mainQuery);
        parts.addAll(subQueries);
        return Collections.unmodifiableList(parts);
    }

    private static boolean isEmpty(String query) {
        return query == null || EMPTY_QUERY.matcher(query).matches();
    }

    private static JsonNode parse(String query) {
        try {
            JsonNode node = MAPPER.readTree(query);
            if (node == null || !node.isObject())
                throw new InvalidQueryException("A query must be a JSON object: " + query);
            return node;
        } catch (JsonProcessingException e) {
            throw new InvalidQueryException("Invalid JSON query: " + query, e);
        }
    }
}
