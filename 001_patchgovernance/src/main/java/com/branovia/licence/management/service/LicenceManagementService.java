package com.branovia.licence.management.service;

import com.branovia.licence.management.model.TrialRestrictionDto;

import org.springframework.stereotype.Service;

/**
 * The licence check. This server has no licence store and no way to install a licence, so the
 * installation is always reported as restricted to trial use.
 */
@Service
public class LicenceManagementService {

    public TrialRestrictionDto checkIfActionsRestrictedWithTrial() {
        return new TrialRestrictionDto(true, "No licence is installed: actions are restricted");
    }
}
