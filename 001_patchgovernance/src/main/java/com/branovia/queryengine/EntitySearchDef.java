/*
 * Holds one entity's search fields by name in an unmodifiable copy that keeps the given map's
 * order; a null name gives false or null without touching the map.
 */
package com.branovia.queryengine;

import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Value;

/**
 * The search fields of one entity, built from its EntitySearchDefinition; test(name) tells whether
 * a field exists.
 */
@Getter
public class EntitySearchDef implements Predicate<String> {

    public enum FieldType { LONG, INTEGER, STRING, ENUM, DATE, BOOLEAN, DUMB }

    /**
     * Immutable value whose getters, equals and hashCode are generated by Lombok.
     */
    @Value
    public static class SearchField {
        String name;
        String path;
        FieldType type;
        Class<? extends Enum<?>> enumClass;
    }

    private final Class<?> entityClass;
    private final EntitySearchDefinition<?> definition;
    private final Map<String, SearchField> fields;

    public EntitySearchDef(Class<?> entityClass, EntitySearchDefinition<?> definition, Map<String, SearchField> fields) {
        this.entityClass = entityClass;
        this.definition = definition;
        // Copied so later changes to the caller's map do not reach this definition, then wrapped
        // read-only; LinkedHashMap keeps the caller's iteration order.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    @Override
    public boolean test(String fieldName) {
        return fieldName != null && fields.containsKey(fieldName);
    }

    public SearchField getField(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName);
    }
}
