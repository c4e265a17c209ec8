/*
 * Spring Data repository for ComputerCompliance rows, queried by computer, remediation plan and
 * type. It also removes rows by computer or in bulk through native SQL.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ComputerComplianceRepository extends JpaRepository<ComputerCompliance, Long> {
    List<ComputerCompliance> findByComputerAndRemediationPlan(PgComputer computer, RemediationPlan remediationPlan);

    List<ComputerCompliance> findByRemediationPlan(RemediationPlan remediationPlan);
    
    List<ComputerCompliance> findByComputer(PgComputer computer);

    /**
     * Returns how many rows were removed; a derived delete loads the matching entities and removes
     * them one by one.
     */
    int deleteByComputerIn(Collection<PgComputer> computers);

    List<ComputerCompliance> findByComputerAndType(PgComputer c, ComputerComplianceType type);

    /**
     * Keeps the computer's rows whose ids are listed and removes the rest.
     */
    int deleteByComputerAndIdNotIn(PgComputer computer, List<Long> sourceIds);

    /**
     * Uses PostgreSQL DELETE ... USING. It removes compliance status rows of computers with the
     * given MANAGED_BY value that have no row in PG_COMPUTER_TO_VULN_PARSER.
     */
    @Modifying
    @Query(value = "delete from PG_COMPLIANCE_UPDATE_STATUS compliance using PG_COMPUTER computer where compliance.compliance_id = computer.id and computer.MANAGED_BY = ?1 and not exists (select vuln_parser.comp_id from PG_COMPUTER_TO_VULN_PARSER vuln_parser where vuln_parser.comp_id = computer.id)", nativeQuery = true)
    void deleteAllByComputerManagementAndEmptyParsers(String computerManaged);
}
