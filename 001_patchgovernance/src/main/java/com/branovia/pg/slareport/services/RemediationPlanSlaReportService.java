/*
 * Keeps one SLA report per remediation plan: find, save and delete pass straight to the
 * repository, and checkAndSaveSlaState refreshes the reports of the given plans from the
 * compliance service's count of updates still to apply.
 */
package com.branovia.pg.slareport.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;
import com.branovia.pg.slareport.repositories.RemediationPlanSlaReportRepository;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RemediationPlanSlaReportService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private RemediationPlanSlaReportRepository repository;
    @Autowired
    @Lazy
    private ComplianceReportService complianceReportService;
    @Autowired
    private TimeService timeService;

    @Transactional(readOnly = true)
    public RemediationPlanSlaReport findByRemediationPlan(RemediationPlan plan) {
        return repository.findByRemediationPlan(plan);
    }

    @Transactional
    public RemediationPlanSlaReport save(RemediationPlanSlaReport report) {
        return repository.save(report);
    }

    @Transactional
    public void delete(RemediationPlanSlaReport report) {
        repository.delete(report);
    }

    /**
     * Records the SLA state of the plans whose SLA period runs: the updates still to apply, and
     * when none are left the SLA is met (the first time this is seen is kept as the met date).
     */
    @Transactional
    public void checkAndSaveSlaState(List<RemediationPlan> plans) {
        // Read once, so all reports of one call share the same check time and met date.
        final Date now = timeService.readCurrentDate();
        for (RemediationPlan plan : plans) {
            RemediationPlanSlaReport report = repository.findByRemediationPlan(plan);
            if (report == null) {
                report = new RemediationPlanSlaReport().setRemediationPlan(plan);
            }
            final int notApplied = complianceReportService.countNotAppliedUpdates(plan, true, true, false);
            final boolean met = notApplied == 0;
            // Set only when the report turns met, so later checks that stay met keep the first
            // date: met at checks 2 and 3 keeps the time of check 2.
            if (met && !report.isSlaMet()) {
                report.setMetDate(now);
                logger.info("SLA of plan {} met", plan.getId());
            }
            // Plan dates are copied on every check; if updates are left again the met date is
            // cleared, so a later return to zero records a new one.
            repository.save(report.setSlaStartDate(plan.getSlaStartDate())
                    .setSlaEndDate(plan.getSlaEndDate())
                    .setLastCheckTime(now)
                    .setNotAppliedUpdates(notApplied)
                    .setSlaMet(met)
                    .setMetDate(met ? report.getMetDate() : null));
        }
    }
}
