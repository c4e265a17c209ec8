/*
 * Reads the ComputerCompliance rows tied to one remediation plan.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.RemediationPlan;
import java.util.List;

public interface ComputerComplianceReaderService {

    List<ComputerCompliance> readByRemediationPlan(RemediationPlan plan);
}
