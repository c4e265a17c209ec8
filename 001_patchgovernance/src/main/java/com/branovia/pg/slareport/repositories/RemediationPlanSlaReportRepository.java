/*
 * Stores SLA reports through Spring Data JPA, with one lookup by plan.
 */
package com.branovia.pg.slareport.repositories;

import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RemediationPlanSlaReportRepository extends JpaRepository<RemediationPlanSlaReport, Long> {

    /**
     * Derived query; returns null when the plan has no report yet.
     */
    RemediationPlanSlaReport findByRemediationPlan(RemediationPlan plan);
}
