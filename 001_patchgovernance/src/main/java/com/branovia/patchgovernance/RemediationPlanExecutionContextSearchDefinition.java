package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * Search fields for plan activities: serverId scopes them by endpoint, startTime is their default
 * sort.
 */
@Component
public class RemediationPlanExecutionContextSearchDefinition implements EntitySearchDefinition<RemediationPlanExecutionContext> {
    @Override
    public void define(EntitySearchDefBuilder builder) {
        builder
                .addLongField("id", "id")
                .addLongField("serverId", "agentTaskItem.vm")
                .addDateField("startTime", "agentTaskItem.startDate");
    }
}
