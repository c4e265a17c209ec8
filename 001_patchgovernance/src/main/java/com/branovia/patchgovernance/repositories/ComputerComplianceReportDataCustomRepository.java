/*
 * Declares the hand-written compliance report lookups that the Spring Data repository merges in.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.utils.ComputerComplianceReportDataDto;

import java.util.Collection;
import java.util.List;

public interface ComputerComplianceReportDataCustomRepository {
    /**
     * Narrows by group membership and, optionally, by specific computers.
     */
    List<ComputerComplianceReportDataDto> findByComputerInGroups(List<ComputerGroup> groups, Collection<PgComputer> computers);

    List<ComputerComplianceReportDataDto> findByComputerIdIn(Collection<Long> ids);
}
