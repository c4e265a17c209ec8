/*
 * Declares the searchable fields of PatchFilter for the query engine. Besides its own id, name,
 * description and filters, a filter can be found by the first name, last name or email in its
 * modifiedBy association, each exposed as a separate string key.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class PatchFilterSearchDefinition implements EntitySearchDefinition<PatchFilter> {
    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("description", "description")
                .addStringField("filters", "filters")
                .addStringField("modifiedByFirstName", "modifiedBy.firstName")
                .addStringField("modifiedByLastName", "modifiedBy.lastName")
                .addStringField("modifiedByEmail", "modifiedBy.email");
    }
}
