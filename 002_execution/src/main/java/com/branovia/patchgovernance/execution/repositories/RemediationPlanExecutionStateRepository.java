/*
 * Spring Data repository for plan execution states. It finds a plan's unfinished runs and supports
 * cleanup by age, by id list, and by finding states that no workflow state references.
 */
package com.branovia.patchgovernance.execution.repositories;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface RemediationPlanExecutionStateRepository extends JpaRepository<RemediationPlanExecutionState, Long> {

	List<RemediationPlanExecutionState> findByRemediationPlanAndEndTimeIsNull(RemediationPlan remediationPlan);

	/**
	 * Finished rows are judged by end time against the first date, and unfinished rows by start
	 * time against the second; the method returns how many rows were removed.
	 */
	@Query("DELETE FROM RemediationPlanExecutionState rpes WHERE (rpes.endTime IS NOT NULL AND rpes.endTime < ?1) or (rpes.endTime IS NULL AND rpes.startTime < ?2)")
	@Modifying
	int deleteByEndTimeOrStartTimeOlder(Date earlierDateEndTime, Date earlierDateStartTime);

	/**
	 * The left outer join keeps states that have no sync state, whose second column is then null.
	 * Each element is an Object[] holding the two ids.
	 */
	@Query("select rpes.id,wsuss.id from RemediationPlanExecutionState rpes left outer join " + "WsusSyncState wsuss on rpes.wsusSyncState=wsuss where rpes.remediationPlan = ?1")
	List<Object> getIdsWithWsusIdsByRemediationPlan(RemediationPlan remediationPlan);

	@Modifying
	@Query("DELETE FROM RemediationPlanExecutionState rpes WHERE rpes.id IN ?1")
	void deleteByIds(Collection<Long> rpesStateIdsToDelete);

	/**
	 * The Pageable caps how many orphaned ids come back per call.
	 */
	@Query("Select rp.id from RemediationPlanExecutionState rp where not exists (select 1 from WorkFlowExecutionState wfes where wfes.remediationPlanExecutionState = rp)")
	List<Long> findAllWithoutWorkFlowExStatePageable(Pageable pageable);

}
