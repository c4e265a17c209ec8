/*
 * Rewrites a JSON patch filter query so that the '$in' list under each 'os' key also holds the
 * parent OS of every listed name. Jackson parses the query into a map tree, and
 * MapUtil.findMapsWithKey finds the maps that hold an 'os' key. Each '$in' list is then extended
 * in place, and the tree is written back as JSON.
 */
package com.branovia.patchgovernance.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.os.OsName;
import com.branovia.utils.MapUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchFilterOsToParentExtender {

    private static final Logger logger = LoggerFactory.getLogger(PatchFilterOsToParentExtender.class);

    private static final String OS_KEY_NAME = "os";

    @Autowired
    private ObjectMapper objectMapper;

    public String extendWithParent(String query) {

        // Null or empty queries pass through without being parsed.
        if (query == null || query.isEmpty()) {
            return query;
        }

        return alterQueryOsWithParent(query);
    }

    private String alterQueryOsWithParent(String query) {

        try {

            final Map<String, Object> tree = objectMapper.readValue(query, new TypeReference<Map<String, Object>>() {});
            processOsWithParent(tree);

            return objectMapper.writeValueAsString(tree);

        } catch (IOException e) {

            // Malformed JSON surfaces as an unchecked IllegalStateException wrapping the
            // IOException.
            throw new IllegalStateException(e);

        }
    }

    private void processOsWithParent(Map<String, Object> tree) {

        List<Map<String, Object>> oses = MapUtil.findMapsWithKey(tree, OS_KEY_NAME, new LinkedList<Map<String, Object>>());
        for (Map<String, Object> osMap : oses) {

            // The value under 'os' must be a map; any other value fails this cast with
            // ClassCastException.
            Map<String, Object> osValue = (Map<String, Object>) osMap.get(OS_KEY_NAME);
            Object condition = osValue.get("$in");
            if (condition != null) {

                @SuppressWarnings("unchecked")
                List<String> conditionList = (List<String>) condition;

                Set<String> osParents = conditionList
                        .stream()
                        .map(this::getParentOs)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

                // Collecting into a Set first adds each parent once, even when several names share
                // it; the list is changed in place, so the serialized tree carries the additions.
                conditionList.addAll(osParents);
            }
        }
    }

    private String getParentOs(String os) {
        try {
            OsName osName = OsName.valueOf(os);
            // A name whose parent is ALL adds nothing, because the null it returns is filtered
            // out.
            if (osName.getParent() == OsName.ALL) {
                return null;
            }
            return osName.getParent().name();

        } catch (IllegalArgumentException e) {

            // Names that are not OsName constants are logged and skipped, so they do not fail the
            // whole query.
            logger.warn("Os name {} is not supported", os);
            return null;
        }
    }
}
