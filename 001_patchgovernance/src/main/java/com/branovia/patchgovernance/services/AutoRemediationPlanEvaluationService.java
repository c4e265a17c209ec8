/*
 * Builds a new remediation plan from an automatic rule and receives notice before a rule is
 * deleted.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.fasterxml.jackson.core.JsonProcessingException;

public interface AutoRemediationPlanEvaluationService {

    /**
     * The boolean marks whether a user requested the plan; three checked exceptions must be
     * handled by callers.
     */
    RemediationPlan createNewAutoRemediationPlan(AutoRPRule aurpRule, boolean createByUserRequest) throws BranoviaException, PermissionException, JsonProcessingException;
    void notifyBeforeRuleDeleted(AutoRPRule autoRPRule) throws PermissionException;
}
