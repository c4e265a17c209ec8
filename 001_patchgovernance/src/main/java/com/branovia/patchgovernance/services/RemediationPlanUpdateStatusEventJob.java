/*
 * Runs on a fixed-delay schedule and hands each remediation plan update-status change event, taken
 * from the single-thread handler base class, to the remediation service for processing.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.events.RemediationPlanUpdateStatusChangeEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RemediationPlanUpdateStatusEventJob extends SingleThreadApplicationEventHandlerJob<RemediationPlanUpdateStatusChangeEvent>{

  @Autowired
  @Lazy
  private RemediationService remediationService;

  @Override
  @Scheduled(initialDelayString = "${rp.update.status.event.job.initial.delay.sec:60}000", fixedDelayString = "${rp.update.status.event.job.interval.sec:15}000")
  public void run() {
    runJob();
  }

  @Override
  protected String getLogString() {
    return "RP update status event job";
  }

  @Override
  protected void processEvent(RemediationPlanUpdateStatusChangeEvent event) throws PermissionException {
    this.remediationService.processRPUpdateStatusEvent(event);
  }

  protected boolean isBulkProcessing() {
    return false;
  }
}
