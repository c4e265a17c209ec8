/*
 * Plain Spring Data CRUD for remediation plan snapshots, with no query methods of its own.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RemediationPlanSnapshotRepository extends JpaRepository<RemediationPlanSnapshot, Long> {
}
