/*
 * Queries the steps of patch cycles. Each step ties a cycle to a computer group, workflow and
 * maintenance window, with an order number. The methods go from a step's workflow, cycle id or
 * group ids to the related cycles, groups, windows or active remediation plans. All of them are
 * declared JPQL or native queries.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.CycleStep;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CycleStepRepository extends JpaRepository<CycleStep, Long> {

	@Query("select rc.id from CycleStep cs join cs.cycle as rc where cs.workFlow = ?1")
    List<Long> findCycleIdsByWorkFlow(WorkFlow bean);

	@Query ("select distinct cs.group from CycleStep cs where cs.cycle.id = ?1")
	List<ComputerGroup> findComputerGroupsByCycleId(Long cycleId);

	@Query("SELECT COUNT(cs) FROM CycleStep cs WHERE cs.cycle.id = ?1")
	int countStepsByCycleId(Long cycleId);

	/**
	 * Each Object[] holds plan id, plan name and group id, and cancelled or auto-cancelled plans
	 * are left out. A plan appears once for each requested group it has a step in.
	 */
	@Query(nativeQuery = true, value = "Select distinct p.id, p.name, cs.computer_group_id from pg_cycle_step cs join pg_remediation_plan p on cs.cycle_id = p.cycle_id where cs.computer_group_id in ?1 and p.status not in ('CANCELLED', 'AUTO_CANCELLED')")
	List<Object[]>  getActiveRemediationPlanIdsByComputerGroupIds(List<Long> computerGroupIds);

	@Query("SELECT cs.maintenanceWindow FROM CycleStep cs WHERE cs.cycle.id = ?1 AND cs.group.id in ?2")
	List<MaintenanceWindow> findMaintenanceWindowByCycleAndCycleStepGroupIdIn(Long cycleId, Collection<Long> id);

	/**
	 * Rows are sorted by orderNumber, so the group and workflow pairs come back in step sequence.
	 */
	@Query("select cs.group, cs.workFlow from CycleStep cs where cs.cycle.id = ?1 order by cs.orderNumber")
    List<Object[]> findStepGroupAndWorkflowByCycleId(Long cycleId);

}
