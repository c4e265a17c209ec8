/*
 * Initialization hook that starts a compliance calculation through ComplianceExecutor, except when
 * init receives jetAgent true, in which case it returns without doing anything. name() returns a
 * fixed identifier string.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.PatchingComponentInitialization;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComputerComplianceInit implements PatchingComponentInitialization {

    private final ComplianceExecutor complianceExecutor;

    @Autowired
    public ComputerComplianceInit(ComplianceExecutor complianceExecutor) {
        this.complianceExecutor = complianceExecutor;
    }

    public void init(boolean jetAgent) {
        if (jetAgent) {
            return;
        }
        complianceExecutor.calculateCompliance();
    }

    public String name() {
        return "ComputerComplianceInit";
    }
}
