/*
 * Refreshes the cached properties of every PgComputer not marked deleted on a fixed delay, passing
 * each one to PgComputerService.updateCachedProperties. Any exception stops the rest of that run
 * and is logged, and the next scheduled run starts again.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PgComputerCachedPropertiesUpdaterJob {

  @Autowired
  private PgComputerService computerService;

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Appending "000" turns the seconds value into milliseconds: the default 30 becomes "30000", a
   * 30 second start delay, and 900 becomes a 15 minute gap measured from the end of one run to the
   * start of the next.
   */
  @Scheduled(
      initialDelayString = "${pgcomp.props.cached.initial.delay.sec:30}000",
      fixedDelayString = "${pgcomp.props.cached.delay.sec:900}000")
  private void updateCachedProperties() {
    if (logger.isDebugEnabled()) {
      logger.debug("PGComputer cached properties job started");
    }

    try {
      final List<PgComputer> pgComputers = computerService.readAllNotDeleted();
      pgComputers.forEach(computerService::updateCachedProperties);
      if (logger.isDebugEnabled()) {
        logger.debug("PGComputer cached properties job finished");
      }
    } catch (Exception e) {
      logger.error("PGComputer cached properties job failed", e);
    }
  }
}
