/*
 * Spring Data derived queries that find and delete a plan's compliance report by plan id; the
 * finder returns null when none exists.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ComplianceReport;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RemediationPlanComplianceRepository extends JpaRepository<ComplianceReport, Long> {

    ComplianceReport findByRemediationPlanId(Long remediationPlanId);

    void deleteByRemediationPlanId(Long remediationPlanId);
}
