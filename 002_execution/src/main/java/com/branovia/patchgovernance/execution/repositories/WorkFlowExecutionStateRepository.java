/*
 * Spring Data repository over workflow execution states, each tied to a computer and a plan
 * execution. It mixes derived finders, JPQL cleanup queries and native SQL that joins computers to
 * groups to count pending runs and find the latest finished ones.
 */
package com.branovia.patchgovernance.execution.repositories;

import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.execution.dtos.ComputerTimeResult;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.ResultStatus;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface WorkFlowExecutionStateRepository extends JpaRepository<WorkFlowExecutionState, Long> {

		List<WorkFlowExecutionState> findByComputerOrderByStartTimeDesc(PgComputer computer);

		List<WorkFlowExecutionState> findByRemediationPlanExecutionStateOrderByStartTimeDesc(RemediationPlanExecutionState remediationPlanExecutionState);

		List<WorkFlowExecutionState> findByRemediationPlanExecutionStateAndResultStatus(RemediationPlanExecutionState remediationPlanExecutionState, ResultStatus resultStatus);

		List<WorkFlowExecutionState> getAllByRemediationPlanExecutionStateAndEndTimeIsNull(RemediationPlanExecutionState remediationPlanExecutionState);

		/**
		 * This is a bulk JPQL delete that bypasses the persistence context, so entities that are
		 * already loaded are not updated.
		 */
		@Modifying
		@Query("DELETE FROM WorkFlowExecutionState wfes WHERE wfes.id IN ?1")
		void deleteByIds(Collection<Long> statesIdsToDelete);

		/**
		 * Counts rows that have no result yet. The join yields one row per matching group
		 * membership, so a computer in two of the listed groups is counted twice. The uids
		 * parameter carries group ids.
		 */
		@Query(
				nativeQuery = true,
				value = "Select count(wes.ID) from PG_WORKFLOW_EXECUTION_STATE wes "
						+ "INNER JOIN pg_computer_to_group ctg ON wes.computer_id = ctg.computer_id "
						+ "WHERE wes.rp_execution_id = ?1 AND ctg.group_id IN (?2) "
						+ "AND wes.RESULT_STATUS IS NULL "
						+ "AND wes.EXECUTION_TYPE = ?3"
		)
		long countByRemediationPlanExecutionStateAndComputerGroupIdInAndExecutionTypeAndResultStatusIsNull(Long remediationPlanExecutionStateId, List<Long> uids, String executionType);

		/**
		 * Grouping the finished rows by computer collapses duplicates from the group join. The
		 * aliases computer and maxtime feed the ComputerTimeResult getters.
		 */
		@Query(
				nativeQuery = true,
				value = "SELECT wes.computer_id as computer, MAX(wes.start_time) as maxtime "
						+ "FROM PG_WORKFLOW_EXECUTION_STATE wes "
						+ "INNER JOIN pg_computer_to_group ctg ON wes.computer_id = ctg.computer_id "
						+ "WHERE wes.rp_execution_id = ?1 AND wes.RESULT_STATUS IS NOT NULL "
						+ "AND ctg.group_id IN (?2) "
						+ "AND wes.EXECUTION_TYPE = ?3 "
						+ "GROUP BY wes.computer_id"
		)
		List<ComputerTimeResult> getComputerAndMaxStartTimeByRpExecutionStateAndExecutionTypeAndComputerGroupIdAndResultStatusIsNotNull(Long remediationPlanExecutionStateId, List<Long> uids, String executionType);

		/**
		 * Selects ids of workflow states whose plan execution has an end time, limited by the
		 * Pageable.
		 */
		@Query(
				"SELECT wfes.id FROM WorkFlowExecutionState wfes join wfes.remediationPlanExecutionState rpes where rpes.endTime is not null"
		)
		List<Long> findAllNotActivePageable(Pageable pageable);

		@Query(
				"select wfes.id from WorkFlowExecutionState wfes join wfes.remediationPlanExecutionState rpes where rpes.id in ?1"
		)
		List<Long> getIdsByRemediationPlanExecutionStateIds(Collection<Long> remediationPlanExecutionStateIds);

		/**
		 * Uses PostgreSQL DISTINCT ON: rows are sorted by computer and then by newest start time,
		 * and only the first row per computer is kept. Each listed computer therefore yields its
		 * most recent state.
		 */
		@Query(nativeQuery = true,
				value = "SELECT DISTINCT ON (wfes.computer_id) wfes.* "
				+ "FROM PG_WORKFLOW_EXECUTION_STATE wfes "
				+ "WHERE wfes.computer_id IN (?1) "
				+ "ORDER BY wfes.computer_id, wfes.start_time DESC")
		List<WorkFlowExecutionState> findLatestPerComputer(Collection<Long> computerIds);
		}
