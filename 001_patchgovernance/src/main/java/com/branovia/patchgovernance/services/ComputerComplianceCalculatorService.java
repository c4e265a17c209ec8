/*
 * Works on computer compliance rows: picks one from a list, resolves an int for a computer, and
 * calculates and persists compliance for a computer id.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import java.util.List;

public interface ComputerComplianceCalculatorService {

    ComputerCompliance getFirstAndRemoveDuplicates(List<ComputerCompliance> compliances);
    int resolveSuspensionNum(PgComputer computer);
    void calculateAndPersistComplianceForComputer(Long computerId) throws PermissionException;
}
