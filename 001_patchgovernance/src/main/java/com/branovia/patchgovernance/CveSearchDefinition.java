/*
 * Exposes CVE entities to the query engine with two keys: name matches the CVE name, and patchId
 * filters by the id of the linked update through the update.id path.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.CVE;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class CveSearchDefinition implements EntitySearchDefinition<CVE> {
    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addStringField("name", "name")
                .addLongField("patchId", "update.id");
    }
}
