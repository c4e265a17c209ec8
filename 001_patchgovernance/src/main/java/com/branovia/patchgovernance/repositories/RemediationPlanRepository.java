/*
 * Spring Data repository for remediation plans, combining derived finders, JPQL and one native
 * query. Default methods adapt status arrays to lists for the derived Collection finders. They
 * also return an empty result for null or empty id collections without running a query. Other
 * queries select plans by cycle, SLA window, auto-rule, cancellation time or archive flag. One
 * returns rows of raw ids for the unprocessed patching activities of cancelled plans.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RemediationPlanRepository extends JpaRepository<RemediationPlan, Long> {

    /**
     * Null or empty ids return an empty list without a query; ids that match no plan are simply
     * absent from the result.
     */
    default List<RemediationPlan> findAllByIds(Collection<Long> ids) {
        return ids == null || ids.isEmpty() ? Collections.emptyList() : findAllById(ids);
    }

    /**
     * Takes an array and matches plans whose status is any of the listed values.
     */
    List<RemediationPlan> findByStatusIsIn(RemediationPlanStatus[] statuses);

    /** Plans whose SLA period has started by the date and has not ended before it. */
    @Query("select rp from RemediationPlan rp where rp.slaStartDate is not null and rp.slaStartDate <= ?1"
            + " and (rp.slaEndDate is null or rp.slaEndDate >= ?1)")
    List<RemediationPlan> findForSLAReports(Date date);

    /**
     * Arrays.asList wraps the statuses so the derived Collection query can bind them; the cycle
     * ids pass through unchanged.
     */
    default long countByRemediationCycleInAndStatusNotIn(List<Long> cycleIds, RemediationPlanStatus[] statuses) {
        return countByRemediationCycleIdInAndStatusNotIn(cycleIds, Arrays.asList(statuses));
    }

    long countByRemediationCycleIdInAndStatusNotIn(Collection<Long> cycleIds, Collection<RemediationPlanStatus> statuses);

    /**
     * Returns UsedByRemediationPlanDto rows of id and name through findUsedByRemediationPlan,
     * after wrapping the status array as a list.
     */
    default List<UsedByRemediationPlanDto> findIdsByRemediationCycleInAndStatusNotIn(List<Long> cycleIds, RemediationPlanStatus[] statuses) {
        return findUsedByRemediationPlan(cycleIds, Arrays.asList(statuses));
    }

    /**
     * Builds each DTO with a JPQL constructor expression from the plan's id and name, so no plan
     * entity is loaded.
     */
    @Query("select new com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto(rp.id, rp.name)"
            + " from RemediationPlan rp where rp.remediationCycle.id in ?1 and rp.status not in ?2")
    List<UsedByRemediationPlanDto> findUsedByRemediationPlan(Collection<Long> cycleIds, Collection<RemediationPlanStatus> statuses);

    default List<RemediationPlan> findByRemediationCycleInAndStatusIn(List<Long> cycleIds, RemediationPlanStatus[] statuses) {
        return findByRemediationCycleIdInAndStatusIn(cycleIds, Arrays.asList(statuses));
    }

    List<RemediationPlan> findByRemediationCycleIdInAndStatusIn(Collection<Long> cycleIds, Collection<RemediationPlanStatus> statuses);

    /**
     * Returns the plans of the given cycles whatever their status.
     */
    @Query("select rp from RemediationPlan rp where rp.remediationCycle.id in ?1")
    List<RemediationPlan> findByRemediationCycleIn(Collection<Long> cycleIds);

    /** Rows of (status name, plan id) for the plans having a cycle step on one of the groups. */
    default List<Object[]> getRemediationPlansStatuses(Collection<Long> groupIds) {
        // Null or empty group ids return an empty list without running the native query.
        return groupIds == null || groupIds.isEmpty() ? Collections.emptyList() : findStatusesAndIdsByGroupIds(groupIds);
    }

    /**
     * Native SQL, so status comes back as the stored column value. Distinct folds a plan with
     * several steps on the groups into one row per plan.
     */
    @Query(nativeQuery = true, value = "select distinct p.status, p.id from pg_remediation_plan p"
            + " join pg_cycle_step cs on cs.cycle_id = p.cycle_id where cs.computer_group_id in ?1")
    List<Object[]> findStatusesAndIdsByGroupIds(Collection<Long> groupIds);

    /** The given ids that belong to an existing plan. */
    default Set<Long> validateIdsExist(Collection<Long> ids) {
        // Null or empty ids give an empty set without a query; for example, ids [1, 2] with only
        // plan 1 stored give {1}.
        return ids == null || ids.isEmpty() ? Collections.emptySet() : findExistingIds(ids);
    }

    @Query("select rp.id from RemediationPlan rp where rp.id in ?1")
    Set<Long> findExistingIds(Collection<Long> ids);

    List<RemediationPlan> findByCreationTypeAndStatusAndAutoRPRule(RemediationPlanType creationType, RemediationPlanStatus status, AutoRPRule autoRPRule);

    /**
     * Same as the finder above, without the status condition.
     */
    List<RemediationPlan> findByCreationTypeAndAutoRPRule(RemediationPlanType creationType, AutoRPRule autoRPRule);

    /**
     * Rows of (plan id, computer id, automation task activity id, workflow execution state id) for
     * the patching activities of cancelled plans whose finished output was not processed yet.
     */
    @Query("select rpes.remediationPlan.id, wfes.computer.id, ata.id, wfes.id"
            + " from WorkFlowExecutionState wfes join wfes.remediationPlanExecutionState rpes"
            + " join wfes.activity act join act.tasks agt join agt.items ati, AutomationTaskActivity ata"
            + " where ata.agentTaskItem = ati and ata.outputProcessed = false and ata.exitCode is not null"
            + " and wfes.executionType in (com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType.APPLY_UPDATES,"
            + " com.branovia.patchgovernance.execution.entities.WorkFlowExecutionType.APPLY_UPDATES_PART)"
            + " and rpes.remediationPlan.status in (com.branovia.patchgovernance.entities.RemediationPlanStatus.CANCELLED,"
            + " com.branovia.patchgovernance.entities.RemediationPlanStatus.AUTO_CANCELLED)")
    List<Object[]> getUnprocessedActivitiesDataOfCancelledPlans();

    /**
     * The comparison is strictly before the date. Plans with a null cancellationTime never match,
     * since comparing with null is not true.
     */
    @Query("select rp from RemediationPlan rp where rp.cancellationTime < ?1 and rp.status in"
            + " (com.branovia.patchgovernance.entities.RemediationPlanStatus.CANCELLED, com.branovia.patchgovernance.entities.RemediationPlanStatus.AUTO_CANCELLED)")
    List<RemediationPlan> findAllByCancellationTimeBefore(Date date);

    @Query("select rp from RemediationPlan rp where rp.archived = true")
    List<RemediationPlan> findArchivedRemediationPlans();
}
