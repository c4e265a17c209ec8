/*
 * Runs native SQL against the computer tables through an injected EntityManager and maps the rows
 * to DTOs or PgComputer entities. The two update-status finders share one base select, which joins
 * update statuses to non-deleted computers and their group links. statusDataQuery appends an
 * optional group filter and the caller's condition to that select. toStatusData then turns each
 * five-column row into a ComputerUpdateStatusDataDto. Null or empty inputs return an empty list
 * before any query runs.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/** Native queries of PgComputerRepository (Spring Data picks this class up by its Impl suffix). */
public class PgComputerRepositoryImpl implements PgComputerCustomRepository {

    /**
     * Allows only a letter or underscore followed by letters, digits or underscores, so a dotted,
     * quoted or spaced name such as pg_x t is refused.
     */
    private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * toStatusData reads the columns by index in this order. A computer in two groups gives one
     * row per group. The trailing where clause lets each condition be appended as " and ...".
     */
    private static final String STATUS_DATA_SELECT = "select cus.computer_id, cus.update_id, cg.group_id, cus.status, cus.failure_reason"
            + " from pg_computer_update_status cus"
            + " join pg_computer c on c.id = cus.computer_id"
            + " join pg_computer_to_group cg on cg.computer_id = c.id"
            + " where c.deleted = false";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(Collection<Long> computerGroupIds) {
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Distinct, because a computer linked to several of the groups would otherwise come back
        // once per group.
        List<?> rows = entityManager.createNativeQuery("select distinct c.id, c.endpoint_server_id from pg_computer c"
                        + " join pg_computer_to_group cg on cg.computer_id = c.id"
                        + " where c.deleted = false and cg.group_id in (:groupIds)")
                .setParameter("groupIds", computerGroupIds)
                .getResultList();
        return rows.stream().map(r -> (Object[]) r)
                .map(r -> new RemediationPlanComputerComplianceDataDto(JpaUtil.castToLong(r[0]), JpaUtil.castToLong(r[1])))
                .collect(Collectors.toList());
    }

    @Override
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHolders(Collection<UpdatePatch> updateIds, Collection<ComputerGroup> computerGroups) {
        // A null group collection means no group filter, while an empty one returns an empty list:
        // groups=null queries every group, but groups=[] queries nothing.
        if (updateIds == null || updateIds.isEmpty() || (computerGroups != null && computerGroups.isEmpty())) {
            return Collections.emptyList();
        }
        // The patches are reduced to a set of ids, so duplicates collapse before binding.
        return toStatusData(statusDataQuery(" and cus.update_id in (:updateIds)", computerGroups)
                .setParameter("updateIds", updateIds.stream().map(UpdatePatch::getId).collect(Collectors.toSet()))
                .getResultList());
    }

    @Override
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHoldersByPlan(Long remediationPlanId, Collection<ComputerGroup> computerGroups) {
        if (remediationPlanId == null || (computerGroups != null && computerGroups.isEmpty())) {
            return Collections.emptyList();
        }
        // The sub-select limits the statuses to updates linked to this plan in
        // pg_update_rp_status.
        return toStatusData(statusDataQuery(
                        " and cus.update_id in (select urps.update_id from pg_update_rp_status urps where urps.remediation_plan_id = :planId)",
                        computerGroups)
                .setParameter("planId", remediationPlanId)
                .getResultList());
    }

    /**
     * The parser's computers that have no row in tableName whose idColumn holds the computer id.
     * Table and column are names given by the code, never user input; anything else is refused.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<PgComputer> getByParserAndNotExistingFK(final PgVulnerabilityParser parser, final String tableName, final String idColumn) {
        // Table and column names cannot be bound as parameters, so both are checked against
        // SQL_NAME before being concatenated into the query.
        if (!SQL_NAME.matcher(tableName).matches() || !SQL_NAME.matcher(idColumn).matches()) {
            throw new IllegalArgumentException("Invalid table or column name: " + tableName + "." + idColumn);
        }
        return entityManager.createNativeQuery("select c.* from pg_computer c"
                        + " join pg_computer_to_vuln_parser cp on cp.comp_id = c.id"
                        + " where cp.parser_id = :parserId"
                        + " and not exists (select 1 from " + tableName + " t where t." + idColumn + " = c.id)", PgComputer.class)
                .setParameter("parserId", parser.getId())
                .getResultList();
    }

    /** The status rows with the condition, of the computers in the groups; a null collection means every group. */
    private Query statusDataQuery(String condition, Collection<ComputerGroup> groups) {
        if (groups == null) {
            return entityManager.createNativeQuery(STATUS_DATA_SELECT + condition);
        }
        // The group filter is placed before the caller's condition, which itself starts with "
        // and"; groups are bound as a set of ids.
        return entityManager.createNativeQuery(STATUS_DATA_SELECT + " and cg.group_id in (:groupIds)" + condition)
                .setParameter("groupIds", groups.stream().map(ComputerGroup::getId).collect(Collectors.toSet()));
    }

    private static List<ComputerUpdateStatusDataDto> toStatusData(List<?> rows) {
        List<ComputerUpdateStatusDataDto> result = new ArrayList<>(rows.size());
        for (Object o : rows) {
            Object[] row = (Object[]) o;
            // valueOf throws IllegalArgumentException when a stored string names no enum constant;
            // a null status or failure reason stays null.
            result.add(new ComputerUpdateStatusDataDto(JpaUtil.castToLong(row[0]), JpaUtil.castToLong(row[1]), JpaUtil.castToLong(row[2]),
                    row[3] == null ? null : EndpointUpdateStatus.valueOf((String) row[3]),
                    row[4] == null ? null : EndpointUpdateFailureReason.valueOf((String) row[4])));
        }
        return result;
    }
}
