/*
 * Lists the query keys for RemediationPlan. These cover its own id, name, status, creation time
 * and archived flag. Other keys reach through associations: the creator's username, the linked
 * autoRPRule name, and the sequencePlan ids of its sequenceRemediationPlans.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class RemediationPlanSearchDefinition implements EntitySearchDefinition<RemediationPlan> {
    /**
     * Unlike the constant of the same name in PgComputerComplianceSearchDefinition, this one is
     * the plain key id, because here the plan is the searched entity itself.
     */
    public static final String remediationPlanId = "id";

    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("createdBy", "createdBy.username")
                .addDateField("createdTime", "creationTime")
                .addStringField("autoRPRule", "autoRPRule.name")
                .addLongField("sequenceId", "sequenceRemediationPlans.sequencePlan.id")
                .addEnumField("status", "status", RemediationPlanStatus.class)
                .addLongField("sequenceId", "sequenceRemediationPlans.sequencePlan.id")
                .addBooleanField("archived", "archived");
    }
}
