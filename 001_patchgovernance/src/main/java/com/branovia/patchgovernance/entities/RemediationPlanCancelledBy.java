package com.branovia.patchgovernance.entities;

import lombok.RequiredArgsConstructor;

/** Who cancelled a remediation plan; the text reads "Cancelled by " + value. */
@RequiredArgsConstructor
public enum RemediationPlanCancelledBy {
    USER("User"), ITSM("ITSM"), POLICY_MANAGER("Policy Manager");

    private final String prettyName;

    @Override
    public String toString() {
        return prettyName;
    }
}
