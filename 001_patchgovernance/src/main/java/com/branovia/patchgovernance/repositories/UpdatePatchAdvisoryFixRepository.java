/*
 * Spring Data repository for UpdatePatchAdvisoryFix records keyed by Short, with derived lookups
 * for unprocessed records, by wrong advisory id and by update id.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UpdatePatchAdvisoryFixRepository extends JpaRepository<UpdatePatchAdvisoryFix, Short> {

    List<UpdatePatchAdvisoryFix> getAllByProcessedFalse();

    List<UpdatePatchAdvisoryFix> getByWrongAdvisoryId(String wrongAdvisoryId);

    UpdatePatchAdvisoryFix getByUpdateId(String updateId);
}
