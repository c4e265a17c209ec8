package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.StatusCounter;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Queries that are hand-written rather than derived from method names. These are mixed into
 * RemediationPlanUpdateStatusRepository.
 */
public interface RemediationPlanUpdateStatusCustomRepository {

	/**
	 * Counts the applicable computers according to the computer groups and the
	 * failed status.
	 * 
	 * @param remediationPlan the Remediation Plan
	 * @param computerGroupIds the computer groups ids
	 * @param includeFailed true if we want to include the computers that failed to
	 *                      update
	 * @return total of applicable computers
	 */
	Long countApplicableComputers(RemediationPlan remediationPlan, List<Long> computerGroupIds, boolean includeFailed);
    List <RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdates(Long remediationPlanId);
    /**
     * Same rows as getRemediationPlanUpdates, kept only for the given OS names.
     */
    List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesFilterByOSName(Long remediationPlanId, Collection<OsName> osNames);
    /**
     * Takes ids instead of a single plan id. The results are meant as dependency data for those
     * ids.
     */
    List <RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesDependencies(List<Long> ids);
	/**
	 * Count how many not updated devices exists for this plan
	 */
	Long countNotUpdatedDevices(RemediationPlan remediationPlan, boolean hideFailedComputers, boolean onlyIncludeCritical, List<Long> computerGroupsIds, boolean isAutoComputerGroupsFilter);

	/**
	 * Count how many not updated devices exists for this non-new plan
	 */
	Long countNotUpdatedDevicesForNonNewPlan(Long remediationPlanId, boolean hideFailedComputers, boolean onlyIncludeCritical, List<Long> computerGroupsIds, boolean isAutoComputerGroupsFilter);

	/**
	 * Count the updates required by the computers of the given groups for a new plan
	 */
	Long countRequiredUpdatesForComputersByNewPlan(RemediationPlan remediationPlan, List<Long> computerGroupsIds);

	    /**
     * We are interested in 2 things:
     * 1. What is the number of required actions.
     * 2. How many computers are affected by these actions.
     *
     * @param includeFailed - include computers that failed to be update.
     */
    Pair<Integer, Set<Long>> getCountRequiredActionsAndAffectedComputers(Long remediationPlanId, boolean includeFailed, List<Long> computerGroupsIds,
                                                                         boolean patchesCvssFilter, boolean isAutoComputerGroupsFilter, boolean isRollback);

	/**
	 * Check if the remediation plan has a critical approved update.
	 */
	boolean hasCriticalUpdateForPlan(RemediationPlan remediationPlan);

	/**
     * Check if a remediation plan has any unapproved actions for its computers.
     */
    boolean checkRPHasUnapprovedPatches(Long remediationPlanId);

    /**
     * Counterpart of checkRPHasUnapprovedPatches for the plan's approved patches.
     */
    boolean checkRPHasApprovedPatches(Long remediationPlanId);

	/**
	 * Counts the {@link StatusCounter}s of this {@code update} grouped by status
	 * for all the PgComputers which are in the {@code ComputerGroup}s
	 *
	 * @param update          the {@link UpdatePatch} identifying the update
	 * @return A list of {@link StatusCounter} containing the counts of each
	 *         {@code EndpointUpdateStatus} for the {@code update}
	 */
	List<StatusCounter> countStatusCountersByUpdateAndComputersFromGroups(Long remediationPlanId, UpdatePatch update, Collection<ComputerGroup> computerGroups);


	/**
	 * Counts only status rows that carry a failureReason. These are the rows that the
	 * includeFailed and hideFailedComputers flags decide about.
	 */
	int countByUpdatesAndComputersInGroupsAndFailureReasonNotNull(Long remediationPlanId, UpdatePatch update, Collection<ComputerGroup> computerGroups);

	/**
	 * Takes no plan, so the matches can come from any remediation plan that holds the update.
	 */
	List<RemediationPlanUpdateStatus> findByUpdateAndComputerGroups(UpdatePatch update, Collection<ComputerGroup> computerGroups);
	
}
