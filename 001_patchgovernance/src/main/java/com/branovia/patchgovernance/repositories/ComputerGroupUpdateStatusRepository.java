/*
 * Spring Data repository for per-group update approval status, with a bulk delete by patch ids and
 * the custom upsert merged in.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ComputerGroupUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ComputerGroupUpdateStatusRepository extends JpaRepository<ComputerGroupUpdateStatus, Long>, ComputerGroupUpdateStatusCustomRepository {
    List<ComputerGroupUpdateStatus> findByUpdatePatch(UpdatePatch updatePatch);

    /**
     * A bulk delete that returns the number of rows removed and needs an active transaction.
     */
    @Modifying
    @Query("DELETE FROM ComputerGroupUpdateStatus cgus WHERE cgus.updatePatch.id IN ?1")
    int deleteByUpdatePatchIdIn(List<Long> patchIdsHandled);
}
