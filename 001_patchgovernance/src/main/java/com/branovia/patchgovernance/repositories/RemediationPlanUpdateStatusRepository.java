/*
 * Spring Data JPA repository for remediation-plan update status rows. It combines derived finders,
 * JPQL and native queries with the custom query methods it inherits. Most queries join plan status
 * rows to per-computer update status through the shared update. A computer needs work when an
 * approved install meets a MISSING status, or an approved removal meets an INSTALLED status.
 * Variants differ in whether failed rows are excluded, how computers are selected, and whether
 * approval status is checked.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RemediationPlanUpdateStatusRepository
		extends JpaRepository<RemediationPlanUpdateStatus, Long>, RemediationPlanUpdateStatusCustomRepository {

	List<RemediationPlanUpdateStatus> findByRemediationPlan(RemediationPlan remediationPlan);
	
	/**
	 * Despite the method name, this takes UpdatePatch entities, not ids, and matches each row
	 * whose update patch is in the list, across every plan.
	 */
	@Query("SELECT rps FROM RemediationPlanUpdateStatus rps WHERE rps.updatePatch in ?1") 
	List<RemediationPlanUpdateStatus> findByUpdateIds(List<UpdatePatch> updates);
	
	@Query("SELECT rps FROM RemediationPlanUpdateStatus rps WHERE rps.remediationPlan = ?1 AND rps.updatePatch in ?2") 
	List<RemediationPlanUpdateStatus> findByRemediationPlanAndUpdatePatchList(RemediationPlan remediationPlan, List<UpdatePatch> updates);

	@Query("DELETE FROM RemediationPlanUpdateStatus rps WHERE rps.remediationPlan = ?1 AND rps.updatePatch in ?2") 
	@Modifying
	int deleteByRemediationPlanAndUpdatePatchList(RemediationPlan remediationPlan, List<UpdatePatch> updates);
	
	List<RemediationPlanUpdateStatus> findByRemediationPlanAndApprovalStatus(RemediationPlan remediationPlan, ApprovalStatus approvalStatus);
	
	/**
	 * The subquery yields the plan id once when any compliance row of the plan has a cvss in the
	 * inclusive range, and the join then matches every status row of that plan. So the count is
	 * all or nothing: a plan with 5 status rows and one compliance row at 7.5 gives 5 for range 7
	 * to 9 and 0 for range 9 to 10.
	 */
	@Query(nativeQuery = true, value = "SELECT count(id) FROM pg_update_rp_status AS rs " +
			"JOIN (SELECT DISTINCT remediation_plan_id FROM pg_computer_compliance WHERE remediation_plan_id = ?1 AND cvss BETWEEN ?2 AND ?3) AS gc " +
			"ON rs.remediation_plan_id=gc.remediation_plan_id")
	int findByCvss(Long remediationPlanId, float min, float max);

	/**
	 * Both branches require a null failureReason, so updates that already failed on a computer are
	 * not returned as still required.
	 */
	@Query(" SELECT comp "
			+ " FROM RemediationPlanUpdateStatus rps, com.branovia.patchgovernance.entities.ComputerUpdateStatus comp "
			+ " WHERE rps.remediationPlan = ?1 and comp.computer IN ?2 and rps.updatePatch=comp.update "
			+ " and ((rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_INSTALL and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING and comp.failureReason is null) "
			+ " or (rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED and comp.failureReason is null))"
	)
    List<ComputerUpdateStatus> findRequiredUpdatesForComputers(RemediationPlan remediationPlan, List<PgComputer> computer);

    /**
     * Same join as the query above, without the failureReason checks, so previously failed updates
     * count as still required.
     */
    @Query(" SELECT comp "
			+ " FROM RemediationPlanUpdateStatus rps, com.branovia.patchgovernance.entities.ComputerUpdateStatus comp "
			+ " WHERE rps.remediationPlan = ?1 and comp.computer IN ?2 and rps.updatePatch=comp.update "
			+ " and ((rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_INSTALL and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING) "
			+ " or (rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED))"
	)
    List<ComputerUpdateStatus> findRequiredUpdatesForComputersInclFailed(RemediationPlan remediationPlan, List<PgComputer> computer);

    /**
     * Returns each matching computer once, however many required updates it has; failed rows are
     * excluded as above.
     */
    @Query(" SELECT DISTINCT comp.computer "
			+ " FROM RemediationPlanUpdateStatus rps, com.branovia.patchgovernance.entities.ComputerUpdateStatus comp "
			+ " WHERE rps.remediationPlan = ?1 and comp.computer IN ?2 and rps.updatePatch=comp.update "
			+ " and ((rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_INSTALL and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING and comp.failureReason is null) "
			+ " or (rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED and comp.failureReason is null))"
	)
    List<PgComputer> findNotUpdatedComputers(RemediationPlan remediationPlan, List<PgComputer> computer);

	@Query(" SELECT DISTINCT comp.computer "
			+ " FROM RemediationPlanUpdateStatus rps, com.branovia.patchgovernance.entities.ComputerUpdateStatus comp "
			+ " WHERE rps.remediationPlan = ?1 and comp.computer IN ?2 and rps.updatePatch=comp.update "
			+ " and ((rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_INSTALL and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING) "
			+ " or (rps.approvalStatus=com.branovia.patchgovernance.entities.ApprovalStatus.APPROVED_REMOVE and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED))"
	)
	List<PgComputer> findNotUpdatedComputersInclFailed(RemediationPlan remediationPlan, List<PgComputer> computer);

	/**
	 * Unlike the entity variants, computers are not passed in: any computer with a non-null
	 * endpoint_server_id qualifies. The status literals are compared as stored strings and must
	 * match the persisted enum names.
	 */
	@Query(nativeQuery = true, value = " select distinct pcus.computer_id from pg_update_rp_status purs"
			+ " inner join pg_computer_update_status pcus on pcus.update_id = purs.update_id"
			+ " inner join pg_computer pc on pc.id = pcus.computer_id"
			+ " where pc.endpoint_server_id is not null"
			+ " and purs.remediation_plan_id = ?1"
			+ " and ((purs.approval_status = 'APPROVED_INSTALL' and pcus.status = 'MISSING') "
			+ " or (purs.approval_status = 'APPROVED_REMOVE' and pcus.status = 'INSTALLED'))"
	)
	List<Long> findNotUpdatedComputersIdsInclFailed(Long remediationPlanId);

	/**
	 * Approval status is not checked here, so any MISSING update of the plan marks the computer.
	 * INSTALLED updates never match, so removals are ignored.
	 */
	@Query(" SELECT DISTINCT comp.computer "
			+ " FROM RemediationPlanUpdateStatus rps, com.branovia.patchgovernance.entities.ComputerUpdateStatus comp "
			+ " WHERE rps.remediationPlan = ?1 and comp.computer IN ?2 and rps.updatePatch=comp.update "
			+ " and comp.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING"
	)
	List<PgComputer> findNotUpdatedComputersByNewPlan(RemediationPlan remediationPlan, List<PgComputer> computer);

	/**
	 * Native counterpart of the query above, limited to computers with an endpoint server and
	 * returning only ids.
	 */
	@Query(nativeQuery = true, value = " select distinct pcus.computer_id from pg_update_rp_status purs"
			+ " inner join pg_computer_update_status pcus on pcus.update_id = purs.update_id"
			+ " inner join pg_computer pc on pc.id = pcus.computer_id"
			+ " where pc.endpoint_server_id is not null"
			+ " and purs.remediation_plan_id = ?1"
			+ " and pcus.status = 'MISSING'"
	)
	List<Long> findNotUpdatedComputersIdsByNewPlan(Long remediationPlanId);

	/**
	 * Both WSUS conditions sit in the join clauses: the status row must come from WSUS, and the
	 * computer's discovery source must have a WSUS endpoint type. exists returns true when at
	 * least one such row is found for the plan's updates.
	 */
	@Query(nativeQuery = true, value = """
    select exists(
        select 1 
        from pg_update_rp_status rpus 
        inner join pg_computer_update_status cus on rpus.update_id = cus.update_id 
            and cus.source = 'WSUS' 
        inner join pg_computer c on cus.computer_id = c.id 
        inner join discovery_source ds on c.discovery_source_id = ds.id 
            and ds.endpoint_type = 'WSUS' 
        where rpus.remediation_plan_id = :remediationPlanId
    )
""")
	Boolean findRemediationPlanUpdatesForWsusComputers(@Param("remediationPlanId") Long remediationPlanId);

}
