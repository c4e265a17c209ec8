/*
 * Declares the bulk upsert of one approval status for many groups on one update.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ApprovalStatus;

import java.util.Collection;

public interface ComputerGroupUpdateStatusCustomRepository {

    void updatePatchApprovalStatusForGroups(Collection<Long> groupIds, Long umId, ApprovalStatus approvalStatus);
}
