/*
 * Reads server OS compliance summaries, evaluates computer compliance report data, reports the
 * last sync time, and counts device compliance states for a remediation plan.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ComputerComplianceReportDataService {

    List<ServerOsComplianceSummary> readServerOsComplianceSummaries(OsFamily osFamily, Collection<Long> groupIds);
    void evaluateComputerComplianceReportData();
    Date getLastSyncTime();
    /**
     * Takes the relevant and in-progress computers from the caller. The plan-id overload instead
     * takes an applyScope flag and declares PermissionException.
     */
    DevicesComplianceDto getComputerStatusQty(RemediationPlan remediationPlan, List<PgComputer> relevantComputers, List<PgComputer> inProgressComputers);
    DevicesComplianceDto getLightweightComputerStatusQty(RemediationPlan plan);
    DevicesComplianceDto getComputerStatusQty(Long remediationPlanId, boolean applyScope) throws PermissionException;
}
