/*
 * Declares queries, saving and plan-deletion handling for the execution contexts of remediation
 * plans.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import java.time.LocalDateTime;
import java.util.List;

public interface RemediationPlanExecutionContextService {

    /**
     * Paged through pageNumber and recordCount; countTaskTypeNotNullAndEndDateGreaterThan takes
     * the same LocalDateTime without paging arguments, so it can supply the total.
     */
    List<RemediationPlanExecutionContext> findByTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime endDateTime, int pageNumber, int recordCount);
    int countTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime endDateTime);
    SearchResult<RemediationPlanExecutionContext> search(JsonQuery query);
    RemediationPlanExecutionContext save(RemediationPlanExecutionContext dto);
    /**
     * Receives the deleted plan together with a RemediationPlanSnapshot.
     */
    void onRemediationPlanDeletion(RemediationPlan remediationPlan, RemediationPlanSnapshot remediationPlanSnapshot);
}
