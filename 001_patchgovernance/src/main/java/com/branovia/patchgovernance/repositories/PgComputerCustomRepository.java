/*
 * Declares computer queries that a separate implementation must provide. Three of them build
 * compliance or update-status data records for computer groups: from the groups alone, from given
 * updates, or from a remediation plan. The fourth finds computers for a vulnerability parser using
 * a table name and id column that callers pass as strings.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.List;

public interface PgComputerCustomRepository {
    List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(Collection<Long> computerGroupIds);

    List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHolders(Collection<UpdatePatch> updateIds, Collection<ComputerGroup> computerGroups);

    List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHoldersByPlan(Long remediationPlanId, Collection<ComputerGroup> computerGroups);

    List<PgComputer> getByParserAndNotExistingFK(final PgVulnerabilityParser parser, final String tableName, final String idColumn);
}
