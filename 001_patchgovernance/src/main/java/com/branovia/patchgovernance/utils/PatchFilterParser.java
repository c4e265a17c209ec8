/*
 * Parses the JSON text of a patch filter into a map from (field, operator) key pairs to the listed
 * values, and collects an error for each field name the update-patch search definition does not
 * accept. parse reads the tree with Jackson, then parseNode and parseSimpleNode recurse through
 * it, sharing one error set and one value map, and addFieldsValues is where values are stored. The
 * resulting map is written back onto the PatchFilter, where PatchFilterValidator later reads it.
 * init must have run before parse, because field names are tested against the definition it looks
 * up.
 */
package com.branovia.patchgovernance.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.ModelSearchDef;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchFilterParser {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ModelSearchDef modelSearchDef;

    private EntitySearchDef patchSearchDef;

    @PostConstruct
    private void init() {
        // Runs once after injection; the definition found under the UpdatePatch class name is what
        // parseSimpleNode tests each field name against.
        patchSearchDef = modelSearchDef.get(UpdatePatch.class.getName());
    }

    /**
     * Returns an empty set for a null filter or null/empty filter text, leaving the filter's field
     * values untouched in those cases. Malformed JSON yields a single error with an empty filter
     * name and replaces the field values with a one-entry map holding the same message.
     */
    public Set<PatchFilterError> parse(PatchFilter patchFilter) {
        if (patchFilter == null) {
            return Collections.emptySet();
        }
        String query = patchFilter.getFilters();
        if (query == null || query.isEmpty()) {
            return Collections.emptySet();
        }
        JsonNode jsonNode;
        try {
            jsonNode = objectMapper.readTree(query);
        } catch (IOException e) {
            // The exception text is appended only when present, so a null message leaves just the
            // prefix.
            String msg = "Cannot validate patch filter" + (e.getMessage() == null ? "" : ": " + e.getMessage());
            patchFilter.setFieldsValues(
                Collections.singletonMap(new Pair<>("", ""),
                Collections.singletonList(msg)));
            logger.error("Cannot validate patch filter {}", patchFilter, e);
            Set<PatchFilterError> errors = new HashSet<>();
            errors.add(new PatchFilterError()
                .setFilterName("")
                .setError(msg));
            return errors;
        }
        Map<Pair<String, String>, List<Object>> fieldsValues = new HashMap<>();
        Set<PatchFilterError> errors = new HashSet<>();
        // Parsing starts with a null key: values are recorded only once a supported field name has
        // set a key above them, so top-level operators such as "$and" only pass through to their
        // children.
        parseNode(jsonNode, errors, fieldsValues, null); // list field values
        patchFilter.setFieldsValues(fieldsValues);
        return errors;
    }

    /**
     * Arrays are flattened: each element is parsed with the same key, so {"$in":["a","b"]} records
     * both "a" and "b" under one key, in order.
     */
    private void parseNode(JsonNode jsonNode,
                           Set<PatchFilterError> errors,
                           Map<Pair<String, String>, List<Object>> fieldsValues,
                           final Pair<String, String> fieldKey) {
        if (jsonNode.isArray()) {
            for (int i = 0; i < jsonNode.size(); i++) {
                JsonNode jn = jsonNode.get(i);
                parseNode(jn, errors, fieldsValues, fieldKey);
            }
        }
        else {
            parseSimpleNode(jsonNode, errors, fieldsValues, fieldKey);
        }
    }

    /**
     * Walks an object's fields; a node without fields (a scalar or an empty object) is stored as a
     * value instead. Trace for {"severity":{"$in":["High","Low"]}}: "severity" is supported, so
     * its object is parsed with key (severity, null); "$in" then re-keys via setSec and the
     * array's two text nodes are stored under that key.
     */
    private void parseSimpleNode(JsonNode jsonNode,
                                 Set<PatchFilterError> errors,
                                 Map<Pair<String, String>, List<Object>> fieldsValues,
                                 final Pair<String, String> fieldKey) {
        Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
        boolean hasNext = fields.hasNext();
        if (hasNext) {
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                if (key.startsWith("$")) {
                    // An operator keeps the current field name and puts the operator in the key's
                    // second part; with no current field the key stays null, so nothing below is
                    // stored until a field name appears deeper.
                    parseNode(field.getValue(), errors, fieldsValues, (fieldKey == null) ? null : fieldKey.setSec(key));
                    continue;
                }
                if (patchSearchDef.test(key)) {
                    // A supported field starts a fresh key with no operator yet, dropping any
                    // outer key.
                    parseSimpleNode(field.getValue(), errors, fieldsValues, new Pair<>(key, null));
                    continue;
                }
                errors.add(new PatchFilterError()
                    .setFilterName(key)
                    .setError("Unsupported search field '" + key + "'"));
                // An unknown field is reported and not descended into, and the loop goes on, so
                // one bad name does not hide errors in the remaining fields.
                addFieldsValues(jsonNode, fieldsValues, fieldKey);
            }
        }
        else {
            addFieldsValues(jsonNode, fieldsValues, fieldKey);
        }
    }

    private void addFieldsValues(JsonNode jsonNode,
                                 Map<Pair<String, String>, List<Object>> fieldsValues,
                                 Pair<String, String> fieldKey) {
        if (fieldKey != null) {
            List<Object> values = fieldsValues
                .computeIfAbsent(fieldKey, k -> new LinkedList<>());
            // Values are stored as text via asText, so a JSON number 5 arrives as the string "5",
            // while JSON null is kept as a Java null. Duplicates are kept, since the list is never
            // deduplicated.
            values.add(jsonNode.isNull() ? null : jsonNode.asText());
        }
    }
}
