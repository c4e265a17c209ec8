/*
 * Each add method registers one query name with its property path and FieldType, then returns the
 * builder for chaining. build wraps the entity class, the definition and the collected fields into
 * an EntitySearchDef. No check happens here: a path that does not fit the entity fails only when
 * the query engine resolves it, as an IllegalStateException.
 */
package com.branovia.queryengine.searchdef;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.EntitySearchDef.FieldType;
import com.branovia.queryengine.EntitySearchDef.SearchField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the fields an EntitySearchDefinition declares: query name, dotted property path and
 * value type. A name declared twice keeps its last declaration.
 */
public class EntitySearchDefBuilder {

    private final Class<?> entityClass;
    private final EntitySearchDefinition<?> definition;
    /**
     * LinkedHashMap keeps declaration order; putting a name again replaces its field but keeps the
     * position of its first declaration.
     */
    private final Map<String, SearchField> fields = new LinkedHashMap<>();

    public EntitySearchDefBuilder(Class<?> entityClass, EntitySearchDefinition<?> definition) {
        this.entityClass = entityClass;
        this.definition = definition;
    }

    public EntitySearchDefBuilder addLongField(String name, String path) {
        return add(name, path, FieldType.LONG, null);
    }

    public EntitySearchDefBuilder addIntegerField(String name, String path) {
        return add(name, path, FieldType.INTEGER, null);
    }

    public EntitySearchDefBuilder addStringField(String name, String path) {
        return add(name, path, FieldType.STRING, null);
    }

    /**
     * Only this variant records an enum class; the engine uses it when the property itself is a
     * String, to turn the query value into the exact constant name (matched case-insensitively).
     */
    public EntitySearchDefBuilder addEnumField(String name, String path, Class<? extends Enum<?>> enumClass) {
        return add(name, path, FieldType.ENUM, enumClass);
    }

    public EntitySearchDefBuilder addDateField(String name, String path) {
        return add(name, path, FieldType.DATE, null);
    }

    public EntitySearchDefBuilder addBooleanField(String name, String path) {
        return add(name, path, FieldType.BOOLEAN, null);
    }

    /** A placeholder the query may name but that maps to no condition (transformQuery rewrites it). */
    public EntitySearchDefBuilder addDumbField(String name, String path) {
        return add(name, path, FieldType.DUMB, null);
    }

    public EntitySearchDef build() {
        return new EntitySearchDef(entityClass, definition, fields);
    }

    private EntitySearchDefBuilder add(String name, String path, FieldType type, Class<? extends Enum<?>> enumClass) {
        // The key is the query name, so a later add with the same name overwrites the earlier
        // field.
        fields.put(name, new SearchField(name, path, type, enumClass));
        return this;
    }
}
