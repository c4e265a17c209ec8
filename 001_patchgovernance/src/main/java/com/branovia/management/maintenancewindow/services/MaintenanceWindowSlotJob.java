/*
 * Runs the refresh as the system user and passes the time of the previous successful run as the
 * cut-off, so windows whose stored slot opened since then are reported along with those whose slot
 * changed.
 */
package com.branovia.management.maintenancewindow.services;

import com.branovia.event.AsyncContext;
import com.branovia.event.ChangeEvent;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Once a minute brings the maintenance windows' next slots up to date and announces the windows
 * that changed or opened (ChangeEvent of their ids), so their computers' window state is recomputed.
 */
@Component
public class MaintenanceWindowSlotJob {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AsyncContext asyncContext;

    /**
     * Null until the first run completes; with a null cut-off the service reports only changed
     * slots, not opened ones.
     */
    private Date lastRun;

    /**
     * Fixed delay counts from the end of the previous run, so two refreshes never overlap on
     * lastRun.
     */
    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    public void refresh() {
        try {
            asyncContext.runAsSystemUser(() -> {
                // Read before the refresh, so a slot opening while the refresh runs falls after
                // the next cut-off and is reported next time.
                Date now = maintenanceWindowService.now();
                List<Long> changed = maintenanceWindowService.refreshNextTimeSlots(lastRun);
                // Not reached when the refresh throws, so the next run's cut-off still covers the
                // missed minute.
                lastRun = now;
                if (!changed.isEmpty()) {
                    logger.info("Maintenance windows with a new or opened slot: {}", changed);
                    // Published only when some window changed; listeners receive the window ids.
                    eventPublisher.publishEvent(new ChangeEvent<Long>(this).setChanged(changed));
                }
            });
        } catch (Exception e) {
            // Caught and logged so a failure ends only this run; the schedule continues.
            logger.error("Maintenance window slot refresh failed", e);
        }
    }
}
