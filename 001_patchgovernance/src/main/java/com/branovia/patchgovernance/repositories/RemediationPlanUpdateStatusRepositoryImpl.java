package com.branovia.patchgovernance.repositories;

import com.branovia.annotations.performance.Measure;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.VLinkState;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.StatusCounter;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class RemediationPlanUpdateStatusRepositoryImpl implements RemediationPlanUpdateStatusCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private BranoviaProperties branoviaProperties;

    private boolean isMaintenanceWindowAMust;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @PostConstruct
    private void setUp() {
        boolean ignoreMw = branoviaProperties.getMaintenanceWindowsIgnore();
        boolean deployOnMissingMw = branoviaProperties.getMaintenanceWindowsDeployOnMissing();
        // The maintenance window is required only when neither the ignore nor the
        // deploy-on-missing property is set. If either one is true, computers without a window are
        // not skipped.
        isMaintenanceWindowAMust = !ignoreMw && !deployOnMissingMw;
    }

    /**
     * Returns the number of unique computers among the given ones that have a status record for at least one update approved
     * for install or removal in the given remediation plan.
     *
     * @param plan
     *            Remediation Plan
     * @param computers
     *            computers applicable for this plan
     * @param overallCompliance
     *            if false, updates in IGNORED_MISSING status are not taken into account
     * @return count of computers with at least one approved update of the plan, or 0 if the plan or computers are missing
     */
    @Override
    public Long countApplicableComputers(RemediationPlan plan, List<Long> computers, boolean overallCompliance) {
        if (plan == null || computers == null || computers.isEmpty()) {
            return 0L;
        }

        // Native query requires parentheses around each value given for the VALUES clause
        String compIds = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));

        // The 256 extra characters cover the fixed SQL text around the id list, so the builder
        // rarely has to grow.
        StringBuilder bld = new StringBuilder(compIds.length() + 256);
        // Computers are counted distinct, so a computer with several approved updates in the plan
        // still counts once.
        bld.append("select count(distinct cus.computer_id) from PG_UPDATE_RP_STATUS rpus, PG_COMPUTER_UPDATE_STATUS cus where ")
                .append("rpus.remediation_plan_id=").append(plan.getId())
                .append(" and cus.computer_id in (values ").append(compIds).append(") and rpus.update_id=cus.update_id and ")
                .append("(rpus.approval_status='").append(ApprovalStatus.APPROVED_INSTALL).append("' or rpus.approval_status='")
                .append(ApprovalStatus.APPROVED_REMOVE).append("')");

        // When overallCompliance is false, status records in IGNORED_MISSING are excluded
        // entirely, whatever the approval.
        if (!overallCompliance) {
            bld.append(" and cus.status <> '").append(EndpointUpdateStatus.IGNORED_MISSING).append('\'');
        }

        return JpaUtil
                .castToLong(entityManager.createNativeQuery(bld.toString()).getSingleResult());
    }

    /**
     * The query must return the update id in column 0 and the approval status in column 1. The
     * third DTO field is always left null here.
     */
    private List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdateComplianceDataHolders(String sql) {
        List<?> rows = entityManager.createNativeQuery(sql).getResultList();
        List<RemediationPlanUpdateComplianceDataDto> result = new ArrayList<>(rows.size());
        for (Object o: rows) {
            Object[] row = (Object[]) o;
            RemediationPlanUpdateComplianceDataDto holder = new RemediationPlanUpdateComplianceDataDto(JpaUtil.castToLong(row[0]),
                    (String) row[1], null);
            result.add(holder);
        }
        return result;

    }

    @Override
    public List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdates(Long remediationPlanId) {
        String sql = "select UPDATE_ID, APPROVAL_STATUS from PG_UPDATE_RP_STATUS where REMEDIATION_PLAN_ID=" + remediationPlanId;
        return getRemediationPlanUpdateComplianceDataHolders(sql);
    }

    @Override
    public List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesDependencies(List<Long> updateIds) {
        if (updateIds == null || updateIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Native query requires parentheses around each value given for the VALUES clause
        String idsFromRp = updateIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));

        // This is the anchor of the recursion. Because of the inner join with
        // pg_update_dependency, only requested updates that have at least one dependency appear,
        // so an update with no dependencies is not returned.
        String rt = "select id, approval_status, depends_on_id from pg_update" + " join pg_update_dependency on id = update_id"
                + " where id in (values " + idsFromRp + ")";
        // This walks depends_on links transitively. UNION (not UNION ALL) drops rows already
        // produced, so a dependency cycle stops once no new rows appear.
        String depFirstRecursiveRT = "union select t.id, t.approval_status, m.depends_on_id from pg_update t"
                + " join recpatches pt on pt.depends_on_id = t.id join pg_update_dependency m on pt.id = m.update_id";
        // depends_on_id is used only to drive the recursion. Only distinct id/approval pairs are
        // returned.
        String sql = "WITH RECURSIVE recpatches (id, approval_status, depends_on_id) AS (" + rt + " " + depFirstRecursiveRT + ")"
                + " SELECT distinct(id),approval_status from recpatches";
        return getRemediationPlanUpdateComplianceDataHolders(sql);
    }

    /**
     * This method returns the number of machines with at least one required update in status MISSING or FAILED depending on
     * includeFailed parameter value. This number is calculated differently (using another method) if the given plan is in NEW
     * status (not active already), unless the plan has a cycle with at least one step; In such case the counter is using the same
     * method as for plans besides the NEW one.
     *
     * @param plan
     *            Remediation Plan
     * @param includeFailed
     *            if true, status FAILED updates are taken into account as well
     * @param includeNotConnected
     *            if true, all machines are included, both connected and not connected
     * @param computers
     *            machines that need to be looked at; if null or empty, 0 is returned
     * @param overallCompliance
     *            true if ignored missing status should be considered as missing status, false otherwise
     * @return the number of machines with at least one required update in status MISSING or FAILED
     */
    @Override
    public Long countNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected,
            List<Long> computers, boolean overallCompliance) {
        if (plan == null || computers == null || computers.isEmpty()) {
            return 0L;
        }
        // A NEW plan counts only MISSING statuses, ignoring approval and includeFailed, unless its
        // cycle has at least one step. In that case it is counted like an active plan.
        if (plan.getStatus().equals(RemediationPlanStatus.NEW) && !isRemediationCycleIsSet(plan)) {
            return countNotUpdatedComputersByNewPlan(plan, includeNotConnected, computers, overallCompliance);
        } else {
            return countNotUpdatedDevicesForNonNewPlan(plan.getId(), includeFailed, includeNotConnected, computers,
                    overallCompliance);
        }
    }

    @Override
    @Measure
    public Long countNotUpdatedDevicesForNonNewPlan(Long planId, boolean includeFailed, boolean includeNotConnected,
            List<Long> computers, boolean overallCompliance) {
        if (includeFailed) {
            return countNotUpdatedComputersInclFailed(planId, includeNotConnected, computers, overallCompliance);
        }
        return countNotUpdatedComputers(planId, includeNotConnected, computers, overallCompliance);
    }

    /**
     * See countNotUpdatedDevices for details. This method differs only in the sense it excludes FAILED updates.
     *
     * @param planId
     *            Remediation Plan id
     * @param includeNotConnected
     *            if true, all machines are included, both connected and not connected
     * @param computers
     *            machines that need to be looked at; can not be empty
     * @param considerIgnoredAsMissing
     *            true if ignored missing status should be considered as missing status, false otherwise
     * @return the number of machines with at least one required update in MISSING status
     */
    private Long countNotUpdatedComputers(Long planId, boolean includeNotConnected, List<Long> computers,
            boolean considerIgnoredAsMissing) {
        StringBuilder bld = getCountCommon(includeNotConnected, computers);
        // Only the removal branch filters on FAILURE_REASON. MISSING install records count whether
        // or not they failed. The closing parenthesis ends the CTE opened in getCountCommon.
        bld.append(" and ").append("((rps.APPROVAL_STATUS='").append(ApprovalStatus.APPROVED_INSTALL).append("' and ")
                .append(getMissingStatusString(considerIgnoredAsMissing)).append(") or (rps.APPROVAL_STATUS='")
                .append(ApprovalStatus.APPROVED_REMOVE).append("' and cus.status='").append(EndpointUpdateStatus.INSTALLED)
                .append("' and cus.FAILURE_REASON is null))) select count(DISTINCT COMPUTER_ID) " + "from a where REMEDIATION_PLAN_ID=")
                .append(planId);
        return JpaUtil.castToLong(entityManager.createNativeQuery(bld.toString()).getSingleResult());
    }

    /**
     * See countNotUpdatedDevices for details. This method differs only in the sense it includes FAILED updates in the count.
     *
     * @param planId
     *            Remediation Plan id
     * @param includeNotConnected
     *            if true, all machines are included, both connected and not connected
     * @param computers
     *            machines that need to be looked at; can not be empty
     * @param considerIgnoredAsMissing
     *            true if ignored missing status should be considered as missing status, false otherwise
     * @return the number of machines with at least one required update in MISSING or FAILED status
     */
    private Long countNotUpdatedComputersInclFailed(Long planId, boolean includeNotConnected, List<Long> computers,
            boolean considerIgnoredAsMissing) {
        StringBuilder bld = getCountCommon(includeNotConnected, computers);
        // This is the same as countNotUpdatedComputers, but installed records approved for removal
        // count even when they carry a failure reason.
        bld.append(" and ").append("((rps.APPROVAL_STATUS='").append(ApprovalStatus.APPROVED_INSTALL).append("' and ")
                .append(getMissingStatusString(considerIgnoredAsMissing)).append(") or (rps.APPROVAL_STATUS='")
                .append(ApprovalStatus.APPROVED_REMOVE).append("' and cus.status='").append(EndpointUpdateStatus.INSTALLED)
                .append("'))) select count(DISTINCT COMPUTER_ID) from a where REMEDIATION_PLAN_ID=").append(planId);

        return JpaUtil.castToLong(entityManager.createNativeQuery(bld.toString()).getSingleResult());
    }

    private Long countNotUpdatedComputersByNewPlan(RemediationPlan plan, boolean includeNotConnected, List<Long> computers,
            boolean considerIgnoredAsMissing) {
        final StringBuilder bld = getCountCommon(includeNotConnected, computers);
        // The ')' closes the "with a as (" CTE that getCountCommon leaves open. No approval-status
        // condition is applied for a new plan.
        bld.append(" and ").append(getMissingStatusString(considerIgnoredAsMissing)).append(')')
                .append(" select count(DISTINCT COMPUTER_ID) from a where REMEDIATION_PLAN_ID=").append(plan.getId());
        return JpaUtil.castToLong(entityManager.createNativeQuery(bld.toString()).getSingleResult());
    }

    /**
     * With the flag set, IGNORED_MISSING counts as missing. Both statuses are wrapped in
     * parentheses so the OR stays inside the caller's AND.
     */
    private String getMissingStatusString(boolean includeIgnoredAsMissing) {
        String missingStatus;
        if (includeIgnoredAsMissing) {
            missingStatus = "(cus.status='" + EndpointUpdateStatus.MISSING + "' or cus.status='" + EndpointUpdateStatus.IGNORED_MISSING
                    + "')";
        } else {
            missingStatus = "cus.status='" + EndpointUpdateStatus.MISSING + "'";
        }
        return missingStatus;
    }

    /**
     * This returns an open CTE ending in a WHERE clause. Callers must append " and ..."
     * conditions, then ')', then the outer select on alias a. The computer list must not be empty.
     */
    private StringBuilder getCountCommon(boolean includeNotConnected, List<Long> computers) {
        String compIds = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
        final StringBuilder bld = new StringBuilder(compIds.length() + 256);
        bld.append("with a as (select cus.COMPUTER_ID,rps.REMEDIATION_PLAN_ID FROM PG_UPDATE_RP_STATUS rps, PG_COMPUTER_UPDATE_STATUS cus");
        // Checking connectivity only for applicable computers
        if (!includeNotConnected) {
            // The PG_COMPUTER and ENDPOINT_SERVER aliases are added only together with the
            // matching join conditions below. Adding one without the other gives a cross join or
            // an unknown alias.
            bld.append(", PG_COMPUTER comp, ENDPOINT_SERVER ep"); // comp used as alias for PG_COMPUTER
        }

        bld.append(" WHERE cus.COMPUTER_ID IN (VALUES ").append(compIds).append(") and rps.UPDATE_ID=cus.UPDATE_ID");
        if (!includeNotConnected) {
            bld.append(excludeNotConnected());
        }
        return bld;
    }

    private boolean isRemediationCycleIsSet(RemediationPlan remediationPlan) {
        RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
        if (remediationCycle == null) {
            return false;
        }

        // A cycle counts as set only if it exists and has at least one CycleStep.
        Long cycleStepCount = JpaUtil.castToLong(entityManager.createQuery("SELECT COUNT(cs) FROM CycleStep cs WHERE cs.cycle.id = :cycleId")
                .setParameter("cycleId", remediationCycle.getId()).getSingleResult());

        return cycleStepCount > 0L;
    }

    /**
     * @return part of the WHERE clause for filtering only machines that are connected
     */
    private String excludeNotConnected() {
        return " and cus.COMPUTER_ID=comp.ID and comp.ENDPOINT_SERVER_ID=ep.ID and ep.VLINK_STATE='" + VLinkState.CONNECTED + "'";
    }

    @Override
    public Long countRequiredUpdatesForComputersByNewPlan(RemediationPlan plan, List<Long> computers) {
        String idsFromComputers = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
        // This counts plan-update/computer pairs in MISSING, not distinct updates. One update
        // missing on 3 computers counts 3.
        String sql = "select count(rps.UPDATE_ID) from PG_UPDATE_RP_STATUS rps, PG_COMPUTER_UPDATE_STATUS cus where "
                + "rps.REMEDIATION_PLAN_ID=" + plan.getId() + " and cus.COMPUTER_ID in (values " + idsFromComputers + ")"
                + " and rps.UPDATE_ID=cus.UPDATE_ID and cus.STATUS='" + EndpointUpdateStatus.MISSING + "'";
        return JpaUtil.castToLong(entityManager.createNativeQuery(sql).getSingleResult());
    }

    @Override
    public boolean hasCriticalUpdateForPlan(RemediationPlan plan) {
        // LIMIT 1 makes this an existence check that fetches at most one row.
        String sql = "select pu.id from pg_update pu inner join pg_update_rp_status purs on purs.update_id = pu.id "
                + "where pu.severity ='CRITICAL' and purs.remediation_plan_id = " + plan.getId() + " limit 1";

        List<?> res = entityManager.createNativeQuery(sql).getResultList();
        return res != null && !res.isEmpty();
    }

    @Override
    public Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long planId, boolean includeFailed,
            List<Long> computers, boolean skipMwCheck, boolean forUI, boolean toLog) {
        if (computers == null || computers.isEmpty()) {
            return Pair.of(0, Collections.emptySet());
        }
        Set<Long> affectedComputers = new HashSet<>();
        // Logging happens only when the caller asks and the property also allows it. This flag
        // also adds UPDATE_ID and status to both selects.
        toLog = toLog && branoviaProperties.logCompUpdateStatusChange();

        String compIds = computers.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
        StringBuilder bld = new StringBuilder(1024 + compIds.length());
        bld.append(
                "with a as (select cus.ID,rps.APPROVAL_STATUS,cus.TRANSACTION_ID,comp.MAINTENANCE_WINDOW_ID,os.NAME,susp.FROM_DATE,susp.TO_DATE,") //
                        .append("rps.REMEDIATION_PLAN_ID,cus.COMPUTER_ID");

        if (toLog) {
            bld.append(",cus.UPDATE_ID,cus.status");
        }

        // The left join with PG_OS yields one row per OS name of the update, and the suspension
        // join can multiply rows further. A single status record (cus.ID) can therefore span
        // several consecutive rows.
        bld.append(" from PG_UPDATE_RP_STATUS rps join PG_COMPUTER_UPDATE_STATUS cus on rps.UPDATE_ID=cus.UPDATE_ID")
                .append(" join PG_COMPUTER comp on cus.COMPUTER_ID=comp.ID left join PG_OS os on cus.UPDATE_ID=os.UPDATE_ID")
                .append(" left join PG_COMPUTER_SUSPENSION susp on susp.COMPUTER_ID=comp.ID")
                .append(" where cus.COMPUTER_ID in (values ").append(compIds).append(')')
                .append(" and ((rps.APPROVAL_STATUS='").append(ApprovalStatus.APPROVED_INSTALL).append("' and ")
                .append("(cus.status='").append(EndpointUpdateStatus.MISSING).append('\'');

        if (!includeFailed) {
            bld.append(" and cus.FAILURE_REASON is null");
        }
        bld.append("))");

        bld.append(" or (rps.APPROVAL_STATUS='").append(ApprovalStatus.APPROVED_REMOVE).append("' and ")
                .append("(cus.status='").append(EndpointUpdateStatus.INSTALLED).append('\'');

        if (!includeFailed) {
            bld.append(" and cus.FAILURE_REASON is null");
        }
        bld.append("))))");

        bld.append(" select ID,APPROVAL_STATUS,TRANSACTION_ID,MAINTENANCE_WINDOW_ID,NAME,FROM_DATE,TO_DATE,COMPUTER_ID");
        if (toLog) {
            bld.append(",UPDATE_ID,status");
        }
        // Ordering by ID keeps all rows of one status record adjacent. The loop below relies on
        // this to detect record boundaries.
        bld.append(" from a where a.REMEDIATION_PLAN_ID=").append(planId).append(" order by a.ID");

        // Starting at 0, the first row always opens a new record unless its id is 0.
        long prevId = 0L;
        int result = 0;
        Long computerId = null;
        List<OsName> osList = null;
        boolean skip = false;
        final Date now = new Date();
        final List<?> rows = entityManager.createNativeQuery(bld.toString()).getResultList();

        for (Object res: rows) {
            final Object[] arr = (Object[]) res;
            final long id = JpaUtil.castToLong(arr[0]);

            // The first row of each record decides the record. Later rows of the same record only
            // add OS names, unless skip was set.
            if (prevId != id) {
                // We have a new id. Check remaining osList of the previous one
                prevId = id;

                // The OS list belongs to the previous record. It is counted only if it is
                // non-empty and contains none of the excluded Linux/Solaris types. A skipped
                // record leaves an empty list and is never counted here.
                if (checkOSList(osList)) {
                    result++;
                    affectedComputers.add(computerId);
                    if (toLog) {
                        logger.warn("Plan {} has actions to do, checkOSList first, bld='{}', arr={}, oslist={}", planId, bld,
                                Arrays.stream(arr).map(String::valueOf).collect(Collectors.joining(",")),
                                osList.stream().map(OsName::getName).collect(Collectors.joining(",")));
                    }
                }

                computerId = JpaUtil.castToLong(arr[7]);
                osList = new LinkedList<>();

                // UI callers see all pending actions. Maintenance-window and suspension checks
                // apply only to deployment callers.
                if (!forUI) {
                    // Skip computers without a maintenance window when one is required
                    if (!skipMwCheck && isMaintenanceWindowAMust && arr[3] == null) {
                        skip = true;
                        continue;
                    }

                    // Check if the computer is suspended now
                    Date fromDate = (Date) arr[5];
                    if (fromDate != null) {
                        Date toDate = (Date) arr[6];
                        // A computer is suspended only when both dates are set and now falls
                        // strictly between them. A missing end date means no suspension.
                        if (toDate != null && now.after(fromDate) && now.before(toDate)) {
                            skip = true;
                            continue;
                        }
                    }
                }

                // If the APPROVAL_STATUS is not APPROVED_REMOVE something needs to be done
                if (!ApprovalStatus.APPROVED_REMOVE.name().equals(arr[1])) {
                    result++;
                    affectedComputers.add(computerId);
                    if (toLog) {
                        logger.warn("Plan {} has actions to do, !ApprovalStatus.APPROVED_REMOVE, bld='{}', arr={}", planId, bld,
                                Arrays.stream(arr).map(String::valueOf).collect(Collectors.joining(",")));
                    }
                    skip = true;
                    continue;
                }

                // If TRANSACTION_ID is not empty something needs to be done.
                String transactionId = (String) arr[2];
                // A pending transaction counts the record regardless of OS.
                if (transactionId != null && !transactionId.isEmpty()) {
                    result++;
                    affectedComputers.add(computerId);
                    if (toLog) {
                        logger.warn("Plan {} has actions to do, transactionId!=null, bld='{}', arr={}", planId, bld,
                                Arrays.stream(arr).map(String::valueOf).collect(Collectors.joining(",")));
                    }
                    skip = true;
                    continue;
                }

                // Only APPROVED_REMOVE records without a transaction reach here. They are decided
                // by their OS names at the next boundary.
                skip = false;
            }

            if (skip) continue;

            // Parse OsName value
            try {
                // OS names that are null or not in OsName are dropped, so they never make a record
                // count.
                osList.add(OsName.valueOf((String) arr[4]));
            } catch (Exception e) {/* ignore */}
        }

        // check the remaining OS list in the last element
        if (checkOSList(osList)) {
            result++;
            if (computerId != null) {
                affectedComputers.add(computerId);
            }
            if (toLog) {
                logger.warn("Plan {} has actions to do, checkOSList remainder, bld='{}', oslist={}", planId, bld,
                        osList.stream().map(OsName::getName).collect(Collectors.joining(",")));
            }
        }

        // The result counts status records with actions; the set holds distinct computers. Two
        // records on one computer give (2, {id}).
        return Pair.of(result, affectedComputers);
    }

    private boolean checkOSList(List<OsName> osList) {
        // The result is true only for a non-empty list whose OS names are all outside these types.
        return osList != null && !osList.isEmpty() && osList.stream().noneMatch(os -> os.isOfOsType(OsName.LINUX_RED_HAT_ENTERPRISE)
                || os.isOfOsType(OsName.LINUX_CENTOS) || os.isOfOsType(OsName.LINUX_ORACLE) || os.isOfOsType(OsName.LINUX_AMAZON)
                || os.isOfOsType(OsName.LINUX_ALMA) || os.isOfOsType(OsName.LINUX_ROCKY) || os.isOfOsType(OsName.LINUX_SUSE)
                || os.isOfOsType(OsName.ALL_SOLARIS));
    }

    @Override
    public List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesFilterByOSName(Long remediationPlanId,
            Collection<OsName> osNames) {
        if (remediationPlanId == null) {
            return Collections.emptyList();
        }

        // DISTINCT collapses the duplicates that the optional OS join produces when an update has
        // several matching OS names.
        String sql = "select distinct(purs.update_id), purs.approval_status as purs_approval_status, pu.approval_status as pu_approval_status from pg_update_rp_status purs inner join pg_update pu on pu.id = purs.update_id";
        String where = " where purs.approval_status is not null and purs.remediation_plan_id = " + remediationPlanId;
        // With no OS names, updates are not filtered by OS at all. Names are quoted for the VALUES
        // list, e.g. ('NAME').
        if (osNames != null && !osNames.isEmpty()) {
            // Native query requires parentheses around each value given for the VALUES clause
            String names = osNames.stream().map(n -> "('" + n.name() + "')").collect(Collectors.joining(","));
            sql += " inner join pg_os os on os.update_id = pu.id";
            where += " and os.name in (values " + names + ")";
        }

        final List<?> rows = entityManager.createNativeQuery(sql + where).getResultList();
        List<RemediationPlanUpdateComplianceDataDto> result = new ArrayList<>(rows.size());
        for (Object o: rows) {
            Object[] row = (Object[]) o;
            RemediationPlanUpdateComplianceDataDto holder = new RemediationPlanUpdateComplianceDataDto(JpaUtil.castToLong(row[0]),
                    (String) row[1], (String) row[2]);
            result.add(holder);
        }
        return result;
    }

    @Override
    public boolean checkRPHasUnapprovedPatches(Long planId) {
        if (planId == null) {
            return false;
        }

        String sql = "select purs.id from pg_update_rp_status purs where purs.remediation_plan_id = " + planId
                + " and purs.approval_status is null limit 1";
        List<?> res = entityManager.createNativeQuery(sql).getResultList();
        return !res.isEmpty();
    }

    @Override
    public boolean checkRPHasApprovedPatches(Long planId) {
        if (planId == null) {
            return false;
        }

        String sql = "select purs.id from pg_update_rp_status purs where purs.remediation_plan_id = " + planId
                + " and purs.approval_status is not null limit 1";
        List<?> res = entityManager.createNativeQuery(sql).getResultList();
        return !res.isEmpty();
    }

    @Override
    public List<StatusCounter> countStatusCountersByUpdateAndComputersFromGroups(Long rpId, UpdatePatch update,
            Collection<ComputerGroup> groups) {
        if (update == null || groups == null || groups.isEmpty()) {
            return Collections.emptyList();
        }
        String groupIds = groups.stream().map(c -> "(" + c.getId() + ")").collect(Collectors.joining(","));

        // Records without a failure reason count in whatever status they have. Failed records
        // count only once they reached the target state. The count is not distinct, so a computer
        // in two of the groups counts twice.
        String sql = "select cus.status, count(cus.computer_id)" //
                + " from pg_update_rp_status urps" //
                + " join pg_computer_update_status cus on urps.update_id=cus.update_id" //
                + " join pg_computer pc on pc.id=cus.computer_id " //
                + " join pg_computer_to_group c2g on pc.id = c2g.computer_id " //
                + " where urps.remediation_plan_id=" + rpId //
                + " and cus.update_id = " + update.getId() //
                + " and c2g.group_id in (values " + groupIds + ")" //
                + " and (cus.failure_reason is null " //
                + "  or (cus.failure_reason is not null " //
                // For failed records, only count installed for approved_install updates and missing for approved_remove
                + "      and ((urps.approval_status='APPROVED_INSTALL' and cus.status='INSTALLED') " //
                + "          or (urps.approval_status='APPROVED_REMOVE' and cus.status='MISSING'))" //
                + ")) group by cus.status";

        final List<?> rows = entityManager.createNativeQuery(sql).getResultList();
        List<StatusCounter> result = new ArrayList<>(rows.size());
        for (Object o: rows) {
            Object[] row = (Object[]) o;
            StatusCounter holder = new StatusCounter(EndpointUpdateStatus.valueOf((String) row[0]), JpaUtil.castToLong(row[1]));
            result.add(holder);
        }
        return result;
    }

    @Override
    public int countByUpdatesAndComputersInGroupsAndFailureReasonNotNull(Long rpId, UpdatePatch update,
            Collection<ComputerGroup> groups) {
        if (update == null || groups == null || groups.isEmpty()) {
            return 0;
        }
        String groupIds = groups.stream().map(c -> "(" + c.getId() + ")").collect(Collectors.joining(","));

        // This counts failed records still in the undesired state: missing for install, installed
        // for removal. It is the complement of the failed records counted by
        // countStatusCountersByUpdateAndComputersFromGroups.
        String sql = "select count(*)" + " from pg_update_rp_status urps" + " join pg_computer_update_status cus on urps.update_id=cus.update_id" + " join pg_computer pc on pc.id=cus.computer_id "
                + " join pg_computer_to_group c2g on pc.id = c2g.computer_id " + " where urps.remediation_plan_id=" + rpId
                + " and cus.update_id = " + update.getId() + " and c2g.group_id in (values " + groupIds + ")"
                + " and ((urps.approval_status='APPROVED_INSTALL' and cus.status='MISSING') "
                + "  or (urps.approval_status='APPROVED_REMOVE' and cus.status='INSTALLED')) "
                + "and cus.failure_reason is not null";

        return JpaUtil.castToInteger(entityManager.createNativeQuery(sql).getSingleResult());
    }

    @Override
    public List<RemediationPlanUpdateStatus> findByUpdateAndComputerGroups(UpdatePatch updatePatch,
            Collection<ComputerGroup> groups) {
        // Spring's Assert.notNull throws IllegalArgumentException when the update has no id.
        Assert.notNull(updatePatch.getId());
        if (groups.isEmpty()) {
            return Collections.emptyList();
        }

        // Null groups are dropped. The ids go into a plain IN list, so no VALUES parentheses are
        // needed here.
        String groupIds = groups.stream().filter(Objects::nonNull).map(ComputerGroup::getId).map(Objects::toString).collect(Collectors.joining(","));
        // Plans reach groups only through their cycle's steps. Plans without a cycle never match.
        String sql = "SELECT rpus.* FROM PG_UPDATE_RP_STATUS rpus JOIN pg_remediation_plan rp ON rpus.remediation_plan_id=rp.id JOIN pg_cycle c ON rp.cycle_id=c.id JOIN pg_cycle_step cs ON cs.cycle_id=c.id WHERE rpus.update_id="
                + updatePatch.getId() + " AND cs.computer_group_id IN (" + groupIds + ")";

        return entityManager.createNativeQuery(sql, RemediationPlanUpdateStatus.class).getResultList();
    }
}
