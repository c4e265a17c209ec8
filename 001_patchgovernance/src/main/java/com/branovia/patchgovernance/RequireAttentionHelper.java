/*
 * Declares the checks over a PgComputer and a RemediationPlan: suitability reported as text,
 * maintenance-window and suspension checks, the emergency maintenance window, and filling a
 * RequireAttentionComplianceDto. The methods that use a MaintenanceWindowCalculator take it from
 * the caller.
 */
package com.branovia.patchgovernance;

import com.branovia.management.maintenancewindow.MaintenanceWindowCalculator;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;

public interface RequireAttentionHelper {

    /**
     * This overload adds a flag for skipping the maintenance-window and suspension checks. The
     * two-argument overload below omits that flag.
     */
    String isComputerSuitableForRP(PgComputer computer, RemediationPlan remediationPlan, boolean skipMWAndSuspension);
    MaintenanceWindow getEmergencyMaintenanceWindow(PgComputer computer, RemediationPlan remediationPlan);
    /**
     * Writes into the DTO that the caller passes in and returns a boolean. Whether suspension is
     * filled is chosen per call.
     */
    boolean fillRequireAttentionDto(PgComputer computer, RequireAttentionComplianceDto requireAttentionCompliance, RemediationPlan remediationPlan, boolean fillSuspension, MaintenanceWindowCalculator mwCalculator);
    String buildRequireAttentionQuery(String orig);
    String isComputerSuitableForRP(PgComputer computer, RemediationPlan remediationPlan);
    MaintenanceWindowsCheckResponse getMaintenanceWindowsCheckResponse(PgComputer computer, RemediationPlan remediationPlan);
    String isInMW(PgComputer computer, RequireAttentionComplianceDto requireAttentionCompliance, RemediationPlan remediationPlan, MaintenanceWindowCalculator mwCalculator);
    boolean isComputerSuspended(PgComputer computer, RemediationPlan remediationPlan);
}
