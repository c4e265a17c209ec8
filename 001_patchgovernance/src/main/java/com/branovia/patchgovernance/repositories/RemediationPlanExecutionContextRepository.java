/*
 * Spring Data queries over remediation plan execution contexts: paged and counted reads of
 * recently finished task items, and lookup by agent task items and task type. A bulk update
 * re-points contexts from a deleted plan to its snapshot.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.AgentTaskItem;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface RemediationPlanExecutionContextRepository extends JpaRepository<RemediationPlanExecutionContext, Long> {

    /**
     * Keeps contexts that have a task type and whose item ended after the date. They are ordered
     * by end date, then VM name, then start date, each descending;
     * countByTaskTypeNotNullAndAgentTaskItem_EndDateAfter applies the same filter.
     */
    Page<RemediationPlanExecutionContext> findAllByTaskTypeNotNullAndAgentTaskItem_EndDateAfterOrderByAgentTaskItem_EndDateDescAgentTaskItem_Vm_NameDescAgentTaskItem_StartDateDesc(
            Date endDate, Pageable pageable);

    int countByTaskTypeNotNullAndAgentTaskItem_EndDateAfter(Date endDate);

    List<RemediationPlanExecutionContext> findAllByAgentTaskItemInAndTaskType(Collection<AgentTaskItem> items, PgTaskType taskType);

    /** The plan is going away: its contexts keep pointing at the plan's snapshot instead. */
    @Modifying(flushAutomatically = true)
    @Query("update RemediationPlanExecutionContext c set c.remediationPlanSnapshot = ?2, c.remediationPlan = null where c.remediationPlan = ?1")
    void onRemediationPlanDeletion(RemediationPlan remediationPlan, RemediationPlanSnapshot remediationPlanSnapshot);
}
