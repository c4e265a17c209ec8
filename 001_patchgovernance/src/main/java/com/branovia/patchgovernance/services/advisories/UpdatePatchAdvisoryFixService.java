/*
 * Declares the operations on UpdatePatchAdvisoryFix entities: reading unprocessed ones or those
 * matched by an update id, saving and fixing lists of them, and building an AdvisoryDto from one.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;

import java.util.List;

public interface UpdatePatchAdvisoryFixService {

    List<UpdatePatchAdvisoryFix> getAllNotProcessed();

    List<UpdatePatchAdvisoryFix> getByWrongAdvisoryId(String updateId);

    UpdatePatchAdvisoryFix getByUpdateId(String updateId);

    void save(List<UpdatePatchAdvisoryFix> fixes);

    void fix(List<UpdatePatchAdvisoryFix> fixes);

    AdvisoryDto extractAdvisoryDto(UpdatePatchAdvisoryFix updatePatchAdvisoryFix);
}
