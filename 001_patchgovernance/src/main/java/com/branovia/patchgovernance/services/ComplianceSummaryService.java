/*
 * Builds one ComplianceSummary for a collection of OS families and a list of group ids, and may
 * throw PermissionException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.compliance.ComplianceSummary;
import java.util.Collection;
import java.util.List;

public interface ComplianceSummaryService {

    ComplianceSummary getComplianceSummary(Collection<OsFamily> osFamilies, List<Long> groupIds) throws PermissionException;
}
