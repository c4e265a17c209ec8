/*
 * Runs PgComputer cleanup on a fixed delay as the system user. Each run first marks computers for
 * deletion, then permanently removes those already deleted whose last sync is older than the
 * configured retention window. Failures are logged as warnings and the job runs again next time.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.properties.BranoviaProperties;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PgComputerDeletionManagementJob {

  private final Logger log = LoggerFactory.getLogger(getClass());

  @Autowired
  private AsyncContext asyncContext;

  @Autowired
  private PgComputerService computerService;

  @Autowired
  private TimeService timeService;

  @Autowired
  private BranoviaProperties branoviaProperties;

  /**
   * The "000" suffix turns seconds into milliseconds: the defaults give a 600000 ms (10 minute)
   * initial delay and a 30000 ms gap between runs.
   */
  @Scheduled(
      initialDelayString = "${pg.computer.deletion.initial-delay.sec:600}000",
      fixedDelayString = "${pg.computer.deletion.delay.sec:30}000")
  public void processJob() {
    try {
      asyncContext.runAsSystemUser(() -> {
        // Marking runs before the permanent delete, so the retention window below is applied to
        // the deleted set after this run's marking.
        computerService.markAppropriateComputersForDelete();

        float permanentDeleteAfterHours = branoviaProperties.getPermanentDeleteAfterHours();
        // Hours become whole minutes, with the fraction dropped by the int cast. Example: 1.5
        // hours gives 90 minutes, so the limit is the current time minus 90 minutes.
        int deleteAfterMinutes = (int) (permanentDeleteAfterHours * 60);
        Date deleteDateLimit = DateUtils.addMinutes(timeService.readCurrentDate(), -deleteAfterMinutes);
        computerService.permanentlyDeleteDeletedWithLastSyncTimeOlderThen(deleteDateLimit);
      });
      log.debug("computer deletion job done");
    } catch (Exception ex) {
      log.warn("computer deletion job failed", ex);
    }
  }
}
