/*
 * Creates or updates an automatic remediation plan rule and returns a Result carrying the
 * persisted rule and a schedule-changed flag.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;

public interface AutoRPRuleHelperService {

    Result createAutoRPRule(AutoRPRule autoRPRule) throws PermissionException;
    Result updateAutoRPRule(AutoRPRule autoRPRule) throws PermissionException;

    /** A saved rule and whether its evaluation schedule changed. */
    @lombok.Getter
    @lombok.AllArgsConstructor
    class Result {
        private final boolean scheduleChanged;
        /**
         * Final, and set only through the all-arguments constructor.
         */
        private final AutoRPRule persisted;
    }

}
