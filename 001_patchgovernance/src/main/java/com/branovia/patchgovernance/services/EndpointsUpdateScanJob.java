/*
 * Periodically starts a scan of computers for updates, run as the system user. It does nothing for
 * the "JetAgent" product type or when update scanning is disabled, and it logs any failure instead
 * of letting it escape.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.AsyncContext;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class EndpointsUpdateScanJob {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private EndpointsUpdateScanService updateScanService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * The properties are in seconds, and appending "000" to the resolved text turns them into
     * milliseconds: the default 30 becomes "30000". Fixed delay counts from the end of the
     * previous run.
     */
    @Scheduled(initialDelayString = "${endpoint.updatescan.job.initial.delay.sec:30}000", fixedDelayString = "${endpoint.updatescan.job.interval.sec:30}000")
    public void run() {
        // A null product type throws here, before the try block.
        if (branoviaProperties.getProductType().equals("JetAgent"))
            return;

        if (!branoviaProperties.getUpdateScanEnabled())
            return;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("triggering updatescan job");
            }
            // The scan runs inside runAsSystemUser, so it executes under the system user identity
            // rather than the scheduler thread's.
            asyncContext.runAsSystemUser(() -> updateScanService.scanComputersForUpdates());
            if (logger.isDebugEnabled()) {
                logger.debug("updatescan job is done");
            }
        } catch (Exception ex) {
            // Any exception is logged at warn level with its stack trace and does not reach the
            // scheduler.
            logger.warn("updatescan job failed", ex);
        }
    }
}
