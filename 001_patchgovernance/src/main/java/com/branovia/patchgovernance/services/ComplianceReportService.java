/*
 * Reads, calculates and deletes remediation plan compliance reports. It also counts or lists a
 * plan's updates and devices that are not yet applied. Several operations come as overloads: one
 * covers the plan's computers, and the other is narrowed to given computer ids or computers.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.compliance.RPComplianceReportPartitionedDto;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.utils.Pair;
import java.util.List;
import java.util.Set;

public interface ComplianceReportService {

    ComplianceReport getComplianceReport(Long remediationPlanId, boolean overallCompliance) throws PermissionException;
    RPComplianceReportPartitionedDto getComplianceReportPartitioned(Long remediationPlanId, boolean overallCompliance) throws PermissionException;
    void calculateRemediationPlanCompliance(RemediationPlan rp);
    /**
     * Returns a Pair of an int count and a set of Long ids. This overload takes a plan entity and
     * one computer; the next takes a plan id and a list of computer ids.
     */
    Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(RemediationPlan plan, PgComputer computer, boolean skipMwCheck);
    Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long planId, List<Long> computers, boolean skipMwCheck);
    /**
     * The shorter overload takes no computer-id list or UI flag; the longer one adds both.
     */
    int countNotAppliedUpdates(RemediationPlan plan, boolean includeFailed, boolean skipMwCheck, boolean toLog);
    int countNotAppliedUpdates(RemediationPlan plan, boolean includeFailed, boolean skipMwCheck, List<Long> compIds, boolean forUI, boolean toLog);
    int countNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected);
    int countNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected, List<Long> compIds);
    List<Long> readNotUpdatedDevicesIds(RemediationPlan plan);
    PatchingStatusDto createPatchingStatusDto(ComplianceReport complianceReport);
    RemediationPlanStatus resolveStatus(RemediationPlan remediationPlan);
    void deleteByRemediationPlan(RemediationPlan plan);
    /**
     * Returns PgComputer entities, while readNotUpdatedDevicesIds returns only ids.
     */
    List<PgComputer> readNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected);
    List<PgComputer> readNotUpdatedDevices(RemediationPlan plan, boolean includeFailed, boolean includeNotConnected, List<PgComputer> computers);
    List<ComputerUpdateStatus> readRequiredUpdateStatusesForComputers(RemediationPlan plan, boolean includeFailed, List<PgComputer> computers);
}
