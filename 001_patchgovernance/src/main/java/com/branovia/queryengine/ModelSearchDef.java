/*
 * Builds, at construction, the search definition of every entity from the EntitySearchDefinition
 * beans injected as a list: each bean's generic type argument names its entity, the bean fills an
 * EntitySearchDefBuilder through define, and the built result is stored under the entity's class
 * name.
 */
package com.branovia.queryengine;

import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Registry of the search definitions of all entities, keyed by entity class name.
 */
@Component
public class ModelSearchDef {

    private final Map<String, EntitySearchDef> byEntityName = new HashMap<>();

    public ModelSearchDef(List<EntitySearchDefinition<?>> definitions) {
        for (EntitySearchDefinition<?> definition : definitions) {
            // getUserClass strips a CGLIB proxy subclass so the generic argument of the real class
            // is read; an unresolved type argument gives null and fails below.
            Class<?> entityClass = ResolvableType.forClass(ClassUtils.getUserClass(definition))
                    .as(EntitySearchDefinition.class).resolveGeneric(0);
            if (entityClass == null)
                throw new IllegalStateException("Cannot resolve the entity of search definition " + definition.getClass().getName());
            EntitySearchDefBuilder builder = new EntitySearchDefBuilder(entityClass, definition);
            definition.define(builder);
            // A second definition for the same entity fails construction instead of silently
            // replacing the first.
            if (byEntityName.put(entityClass.getName(), builder.build()) != null)
                throw new IllegalStateException("More than one search definition for " + entityClass.getName());
        }
    }

    /**
     * The definition of the given entity; an entity without one is rejected.
     */
    public EntitySearchDef get(String entityClassName) {
        EntitySearchDef def = byEntityName.get(entityClassName);
        if (def == null)
            throw new IllegalArgumentException("No search definition for entity " + entityClassName);
        return def;
    }
}
