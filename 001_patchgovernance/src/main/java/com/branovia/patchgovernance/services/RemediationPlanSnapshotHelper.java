/*
 * Builds a snapshot of a remediation plan and fills in its resolved compliance status, who took it
 * and when.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class RemediationPlanSnapshotHelper {

  /**
   * Lazy injection defers resolving the compliance report service until its first use here.
   */
  @Autowired
  @Lazy
  private ComplianceReportService complianceReportService;

  @Autowired
  private TimeService timeService;

  @Autowired
  private AuthorizationService authorizationService;

  @Autowired
  private SystemUserService systemUserService;

  public RemediationPlanSnapshot createFrom(RemediationPlan remediationPlan, final boolean byUser ) {
    RemediationPlanSnapshot remediationPlanSnapshot = RemediationPlanSnapshot.createFrom(remediationPlan);
    remediationPlanSnapshot.setStatus(complianceReportService.resolveStatus(remediationPlan));
    // When byUser is true the snapshot is attributed to the logged-in user from the authorization
    // service; otherwise it goes to the system user.
    remediationPlanSnapshot.setSnapshotBy(byUser ? authorizationService.readLoggedInUser() : systemUserService.readSystemUser());
    // The time comes from TimeService rather than straight from the system clock.
    remediationPlanSnapshot.setSnapshotTime(timeService.readCurrentDate());
    return remediationPlanSnapshot;
  }

}
