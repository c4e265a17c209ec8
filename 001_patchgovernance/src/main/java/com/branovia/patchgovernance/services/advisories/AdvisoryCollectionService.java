/*
 * Declares saving one AdvisoryDto under an UpdateOrigin. Two of its flags carry the names of
 * AdvisorySupplier's defaults hasToReinitPackages and isAdvisoryVisible.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;

public interface AdvisoryCollectionService {

    void saveAdvisoryFromDto(AdvisoryDto advisoryDto, UpdateOrigin origin, boolean hasToReinitPackages,
                             boolean isAdvisoryVisible, boolean forceReloadData);
}
