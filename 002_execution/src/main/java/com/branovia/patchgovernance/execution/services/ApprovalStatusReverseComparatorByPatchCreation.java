package com.branovia.patchgovernance.execution.services;

import com.branovia.patchgovernance.execution.dtos.ApprovalStatusWithTransaction;

import java.util.Comparator;
import java.util.Date;

/**
 * Compare 2 {@link ApprovalStatusWithTransaction}s by creation time of the related Patches in the <b>reverse</b> order
 * (more recent dates first).
 */
public class ApprovalStatusReverseComparatorByPatchCreation implements Comparator<ApprovalStatusWithTransaction> {

    @Override
    public int compare(ApprovalStatusWithTransaction approvalStatusA, ApprovalStatusWithTransaction approvalStatusB) {
        Date creationTimeA = approvalStatusA.getPatch().getCreationTime();
        Date creationTimeB = approvalStatusB.getPatch().getCreationTime();
        // A missing creation time sorts after any present one; two missing times compare as equal.
        if (creationTimeA == null || creationTimeB == null) {
            return creationTimeA == creationTimeB ? 0 : (creationTimeA == null ? 1 : -1);
        }
        // An earlier time returns 1, so newer patches sort first. For example, A at 2000 ms
        // against B at 1000 ms gives -1, placing A before B.
        return creationTimeA.equals(creationTimeB) ? 0 //
                : (creationTimeA.getTime() < creationTimeB.getTime() ? 1 : -1);
    }

}
