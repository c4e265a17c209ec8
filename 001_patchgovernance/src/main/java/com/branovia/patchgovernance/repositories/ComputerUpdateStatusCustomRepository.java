/*
 * Declares custom counting queries over computer update statuses, filtered by account, computers,
 * updates, groups, OS family and status.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import java.util.Collection;
import java.util.List;

public interface ComputerUpdateStatusCustomRepository {
    List<Object> countByComputersAndUpdatesAndNotFailedAndStatuses(Long accountId, List<Long> computerIds, List<Long> updateIds, boolean onlyLatest, EndpointUpdateStatus... statuses);
    
    /**
     * Statuses are passed as an array, and group and computer ids narrow the count.
     */
    long countManagedPatchesByOsFamilyGroupsAndEndpointUpdateStatuses(
        OsFamily osFamily,
        Collection<Long> groupIds,
        Collection<Long> computerIds,
        EndpointUpdateStatus[] statuses
    );

    int countByRpAndComputerInAndFailureReasonNotNull(Long accountId, List<Long> computerIds);
}
