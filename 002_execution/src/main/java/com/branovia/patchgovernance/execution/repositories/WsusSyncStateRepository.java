/*
 * Looks up the single sync state tied to a plan or an activity. Spring Data returns null when none
 * matches and fails when several do.
 */
package com.branovia.patchgovernance.execution.repositories;

import com.branovia.model.Activity;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.execution.entities.WsusSyncState;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WsusSyncStateRepository extends JpaRepository<WsusSyncState, Long> {

    WsusSyncState findByRemediationPlan(RemediationPlan remediationPlan);

    WsusSyncState findByActivity(Activity activity);

}
