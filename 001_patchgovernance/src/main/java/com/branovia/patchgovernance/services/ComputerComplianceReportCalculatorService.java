/*
 * Builds ComputerComplianceReportData for one computer as of the given date, and may throw
 * PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import java.util.Date;

public interface ComputerComplianceReportCalculatorService {

    ComputerComplianceReportData getComputerComplianceReportData(PgComputer computer, Date now) throws PermissionException;
}
