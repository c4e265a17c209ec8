/*
 * Implements the custom counting queries by building native SQL strings at run time. Computer,
 * update, group and plan ids are written inline as VALUES row lists, and optional filters add
 * joins and conditions only when their inputs are present. Each method then runs its statement
 * through the injected EntityManager and returns raw rows or a single number.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ComputerUpdateStatusRepositoryImpl implements ComputerUpdateStatusCustomRepository{

	/**
	 * The container injects a shared, transaction-bound EntityManager.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<Object> countByComputersAndUpdatesAndNotFailedAndStatuses(Long remediationPlanId, List<Long> computers, List<Long> updates, boolean notFailed, EndpointUpdateStatus... statuses) {
		// Returns early so the SQL never ends up with an empty "IN (VALUES )".
		if (computers == null || computers.isEmpty() || updates == null || updates.isEmpty()) {
			return Collections.emptyList();
		}

		// Each id becomes a one-column row, so [3, 7] gives "(3),(7)".
		String compIds = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
		String updatesIds = updates.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));

		StringBuilder bld = new StringBuilder(compIds.length() + updatesIds.length() + 256);

		boolean hasStatuses = statuses != null && statuses.length > 0;

		bld.append("select count(*)");
		if (hasStatuses) {
			bld.append(", status");
		}

		// The plan-status join is added only when notFailed is set, because only the failure
		// filter reads approval_status.
		String rpStates = notFailed? "join PG_UPDATE_RP_STATUS urps on urps.update_id=cus.update_id" : "";
		String rpCondition = notFailed? " and urps.remediation_plan_id=" + remediationPlanId : "";

		bld.append(" from PG_COMPUTER_UPDATE_STATUS cus ")
				.append(rpStates)
				.append(" WHERE cus.COMPUTER_ID IN (VALUES ")
				.append(compIds).append(") AND cus.UPDATE_ID IN (VALUES ").append(updatesIds).append(")");
		// Keeps rows with no failure reason. It also keeps failed rows whose status already
		// matches what the plan approved: INSTALLED for an approved install, MISSING for an
		// approved removal.
		if (notFailed) {
			bld.append(rpCondition)
					.append(" and (cus.failure_reason is null " +
							"  or (cus.failure_reason is not null " +
							"      and ((urps.approval_status='APPROVED_INSTALL' and cus.status='INSTALLED') " +
							"          or (urps.approval_status='APPROVED_REMOVE' and cus.status='MISSING'))))");
		}
		if (hasStatuses) {
			bld.append(" AND STATUS IN (");
			List<EndpointUpdateStatus> statusList = Arrays.asList(statuses);
			bld.append(statusList.stream().map(s -> "'" + s.name() + "'").collect(Collectors.joining(",")));
			bld.append(")");
			bld.append(" GROUP BY STATUS");
		}

		return entityManager.createNativeQuery(bld.toString()).getResultList();
	}

	@Override
	public long countManagedPatchesByOsFamilyGroupsAndEndpointUpdateStatuses(OsFamily osFamily, Collection<Long> groupsIds, Collection<Long> rpIds, EndpointUpdateStatus[] statuses) {
		StringBuilder bld = new StringBuilder(1024);
		bld.append("select count(distinct pu.id) from pg_update pu ");
		bld.append("inner join pg_computer_update_status pcus on pu.id=pcus.update_id ");
		StringBuilder where = new StringBuilder(512);

		// ilike makes this a case-insensitive substring match of the family name against os.name.
		if (osFamily != null) {
			bld.append("inner join pg_os os on pu.id=os.update_id ");
			where.append("and os.name ilike '%").append(osFamily.name()).append("%' ");
		}

		boolean groupsIdsNotEmpty = groupsIds != null && !groupsIds.isEmpty();
		boolean statusesIsNotEmpty = statuses != null && statuses.length > 0;
		boolean rpIdsIsNotEmpty = rpIds != null && !rpIds.isEmpty();

		if (groupsIdsNotEmpty) {
			bld.append("inner join pg_computer pc on pcus.computer_id=pc.id ");
			bld.append("join pg_computer_to_group c2g on pc.id=c2g.computer_id ");

			String grIds = groupsIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
			where.append("and c2g.group_id in (values ").append(grIds).append(") ");
		}
		// Null entries are skipped. Each status is added as a quoted one-column row followed by a
		// comma.
		if (statusesIsNotEmpty) {
			where.append("and pcus.status in (values ");
			for (EndpointUpdateStatus status : statuses) {
				if (status != null) {
					where.append("('").append(status).append("'),");
				}
			}

			// drop the trailing comma
			where.deleteCharAt(where.length() - 1).append(") ");
		}
		// Keeps only updates approved for install or removal in one of the given plans.
		if (rpIdsIsNotEmpty) {
			bld.append("inner join pg_update_rp_status rpus on rpus.update_id=pu.id ");
			String grIds = rpIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
			where.append("and rpus.approval_status in ('")
					.append(ApprovalStatus.APPROVED_INSTALL)
					.append("','")
					.append(ApprovalStatus.APPROVED_REMOVE).append("') ")
					.append("and rpus.remediation_plan_id in (values ").append(grIds).append(") ");
		}

		// replace the leading "and" of the first condition
		if (where.length() > 0) {
			where.replace(0, 3, "where");
		}

		// Every clause starts with "and ", so the first three characters become "where". With no
		// filters, where stays empty and all updates that have status rows are counted.
		return JpaUtil.castToLong(entityManager.createNativeQuery(bld.append(where).toString()).getSingleResult());
	}

	@Override
	public int countByRpAndComputerInAndFailureReasonNotNull(Long rpId, List<Long> computers) {
		if (rpId == null || computers == null || computers.isEmpty()) {
			return 0;
		}
		String compIds = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
		String sql = "select count(*) from pg_update_rp_status urps " +
				"join pg_computer_update_status cus on urps.update_id=cus.update_id " +
				"where urps.remediation_plan_id=" + rpId + " and ((urps.approval_status='APPROVED_INSTALL' and cus.status='MISSING') or (urps.approval_status='APPROVED_REMOVE' and cus.status='INSTALLED')) " +
				"and cus.computer_id in (values " + compIds + ") and cus.failure_reason is not null";
		return JpaUtil.castToInteger(entityManager.createNativeQuery(sql).getSingleResult());
	}
}
