/*
 * Declares the saved filter fields the query engine accepts, each mapped to an entity path with a
 * type.
 */
package com.branovia.core.filters;

import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/** What saved filter (smart group) queries can filter on. */
@Component
public class SavedFilterSearchDefinition implements EntitySearchDefinition<SavedFilter> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // creatorId and groupId filter through associations (creator.id, computerGroups.id), and
        // forPatching is matched as a boolean.
        builder.addLongField("id", "id")
                .addStringField("name", "name")
                .addEnumField("type", "type", SavedFilterType.class)
                .addBooleanField("forPatching", "forPatching")
                .addEnumField("status", "status", GroupStatus.class)
                .addLongField("creatorId", "creator.id")
                .addLongField("groupId", "computerGroups.id");
    }
}
