/*
 * Declares the operations on per-computer compliance records. These cover query-based search,
 * lookups by computer and remediation plan, reactions to lists of computers that were added,
 * deleted or changed, recalculation of compliance, and applying a PatchExecutionResultDto to one
 * computer. Only signatures are declared here, so how the calls share state is left to the
 * implementation.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.ComputerManagement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ComputerComplianceService {

    SearchResult<ComputerCompliance> search(JsonQuery jsonQuery);
    /**
     * Takes a saved-filter query string in addition to the JsonQuery.
     */
    SearchResult<ComputerCompliance> searchInclUnmanaged(JsonQuery jsonQuery, String savedFilterQry);
    ComputerPatch findPatchByComputerIdAndRemediationPlan(Long serverId, Long remediationId, String patchStatus);
    ComputerCompliance findByComputerAndRemediationPlan(PgComputer computer, RemediationPlan plan);
    void onComputersAdd(List<PgComputer> added);
    void onComputersDelete(List<PgComputer> removed);
    void processComputersMaintenanceWindowChange(List<PgComputer> changed);
    void processComputersGroupChange(List<PgComputer> changed);
    /**
     * Overloaded: this form takes the computer's id, and the next one takes the PgComputer itself.
     */
    void calculateCompliance(Long computerId);
    void calculateCompliance(PgComputer computer);
    void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement);
    void forceComplianceCalcByProperty(List<PgComputer> changed);
    /**
     * Takes a map from each ComputerUpdateStatus to an ApprovalStatus, plus a single
     * EndpointUpdateFailureReason for the whole map.
     */
    void markStatusesAsFailure(Map<ComputerUpdateStatus, ApprovalStatus> statuses, EndpointUpdateFailureReason hint);
    /**
     * PatchExecutionResultParser.parse builds this result DTO from a script's output. The
     * supersession cache maps each UpdatePatch to a set of UpdatePatch, and the method returns a
     * boolean.
     */
    boolean updateComputerCompliance(PatchExecutionResultDto result, PgComputer comp, Collection<UpdatePatch> patchesApprovedToInstall, Map<UpdatePatch, Set<UpdatePatch>> supersededCache);
}
