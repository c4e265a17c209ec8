/*
 * Registers, as a Spring component, the searchable fields of AutoRPRule for the query engine. Each
 * builder call pairs a query key with a dotted entity path and a value type. Several keys reach
 * through associations: patchFilter reads patchFilter.filters, the modifiedBy keys read the user's
 * name and email, and nextSlotStart reads scheduleEntry.nextSlotStart.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class AutoRPRuleSearchDefinition implements EntitySearchDefinition<AutoRPRule> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("patchFilter", "patchFilter.filters")
                .addStringField("modifiedByFirstName", "modifiedBy.firstName")
                .addStringField("modifiedByLastName", "modifiedBy.lastName")
                .addStringField("modifiedByEmail", "modifiedBy.email")
                .addBooleanField("createNow", "createNow")
                .addBooleanField("autoActivate", "autoActivate")
                .addDateField("nextSlotStart", "scheduleEntry.nextSlotStart");
    }
}
